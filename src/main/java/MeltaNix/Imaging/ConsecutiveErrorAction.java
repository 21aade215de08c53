package MeltaNix.Imaging;

/**
 * What to do after ErrorCount blocks in a row could not be read.
 */
public class ConsecutiveErrorAction {
    /**
     * Counted again from zero after each read block, each trigger and each pass.
     */
    public int ErrorCount;
    public Action Action;
    /**
     * Sectors passed over after the last failed block, left to the next pass.
     */
    public long JumpSize;
}
