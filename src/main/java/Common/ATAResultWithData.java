package Common;

import Common.Enums.ATAResult;

/**
 * Result of one command on a block: the result, where and how many sectors, and the time it took.
 */
public class ATAResultWithData {
    private final ATAResult __Result;
    private long __Time;
    private long __LBA;
    private int __SectorCount;

    /**
     * LBA and sector count stay 0 until SetSectorInfo and SetSectorCount set them.
     */
    public ATAResultWithData(ATAResult result, long timeNs) {
        __Result = result;
        __Time = timeNs;
    }

    public ATAResult Result() {
        return __Result;
    }

    public long Time() {
        return __Time;
    }

    public void SetTime(long time) {
        __Time = time;
    }

    public long LBA() {
        return __LBA;
    }

    /**
     * Sets only the LBA; the count has its own setter.
     */
    public void SetSectorInfo(long lba) {
        __LBA = lba;
    }

    public int SectorCount() {
        return __SectorCount;
    }

    public void SetSectorCount(int count) {
        __SectorCount = count;
    }
}
