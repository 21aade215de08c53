/*
 * An immutable run of sectors, given by its first LBA and a count, from which the exclusive end is
 * derived.
 */
package Common;

/**
 * A run of sectors: first LBA and count.
 */
public class Block {
    private final long __LBA;
    private final long __Count;

    public Block(long lba, long count) {
        __LBA = lba;
        __Count = count;
    }

    public long LBA() {
        return __LBA;
    }

    public long Count() {
        return __Count;
    }

    /**
     * This is the exclusive end: LBA 100 with count 8 gives 108, the first sector past the run.
     */
    public long NextAfterLastLBA() {
        return __LBA + __Count;
    }

    @Override
    public String toString() {
        return String.format("LBA %d, count %d", __LBA, __Count);
    }
}
