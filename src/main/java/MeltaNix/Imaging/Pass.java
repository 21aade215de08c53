package MeltaNix.Imaging;

/**
 * One pass of an imaging, as an element of Settings.Passes.
 */
public class Pass {
    /**
     * Sectors a read, at most 4096 (a copy buffer).
     */
    public int BlockSize;
}
