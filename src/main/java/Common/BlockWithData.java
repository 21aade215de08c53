package Common;

/**
 * A block of sectors with their bytes.
 */
public class BlockWithData extends Block {
    private final byte[] __Data;

    /**
     * Count and data length are not checked against each other.
     */
    public BlockWithData(long lba, long count, byte[] data) {
        super(lba, count);
        __Data = data;
    }

    public byte[] Data() {
        return __Data;
    }
}
