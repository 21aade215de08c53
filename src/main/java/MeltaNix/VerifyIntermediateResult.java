/*
 * Builds verification results from the same fields as IntermediateResult and passes each one on to
 * its constructor; the last constructor rebuilds a result from another result's accessors.
 */
package MeltaNix;

import ATADevices.Enums.IntermediateType;
import ATADevices.IntermediateResult;
import Common.ATAStatus;
import Common.Enums.DiskResult;

/**
 * A result of the segmented hash verification.
 */
public class VerifyIntermediateResult extends IntermediateResult {
    public VerifyIntermediateResult(IntermediateType type, long lba, int sectorCount) {
        // The disk result and the ATA status are both passed as null.
        super(type, null, lba, sectorCount, null);
    }

    public VerifyIntermediateResult(IntermediateType type, DiskResult result, long lba, int sectorCount, ATAStatus status) {
        super(type, result, lba, sectorCount, status);
    }

    public VerifyIntermediateResult(IntermediateResult result) {
        super(result.Type(), result.Result(), result.LBA(), result.SectorCount(), result.Status());
    }
}
