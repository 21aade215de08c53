/*
 * Immutable log record of one worker step. The constructor sets every field once, and each getter
 * returns the value as it was passed. The record ties a kind and a DiskResult to the block it
 * covers, which is a first LBA and a sector count, and to the device registers read after the
 * command.
 */
package ATADevices;

import ATADevices.Enums.IntermediateType;
import Common.ATAStatus;
import Common.Enums.DiskResult;

/**
 * One log record of a worker: what happened to a block of sectors.
 */
public class IntermediateResult {
    private final IntermediateType __Type;
    private final DiskResult __Result;
    private final long __LBA;
    private final int __SectorCount;
    /**
     * Holds the status and error registers that the creator passes, stored as given.
     */
    private final ATAStatus __Status;

    public IntermediateResult(IntermediateType type, DiskResult result, long lba, int sectorCount, ATAStatus status) {
        __Type = type;
        __Result = result;
        __LBA = lba;
        __SectorCount = sectorCount;
        __Status = status;
    }

    public IntermediateType Type() {
        return __Type;
    }

    public DiskResult Result() {
        return __Result;
    }

    public long LBA() {
        return __LBA;
    }

    public int SectorCount() {
        return __SectorCount;
    }

    public ATAStatus Status() {
        return __Status;
    }
}
