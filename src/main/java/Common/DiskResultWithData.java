package Common;

import Common.Enums.DiskResult;

/**
 * Result of a worker on a block: the result, where and how many sectors.
 */
public class DiskResultWithData extends Block {
    private final DiskResult __Result;

    /**
     * Being a Block, it also gives NextAfterLastLBA for the covered run.
     */
    public DiskResultWithData(DiskResult result, long lba, long count) {
        super(lba, count);
        __Result = result;
    }

    public DiskResult Result() {
        return __Result;
    }
}
