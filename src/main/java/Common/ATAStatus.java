package Common;

/**
 * The status and error registers of a device after a command.
 */
public class ATAStatus {
    /**
     * Both registers are kept as raw bytes.
     */
    private final byte __Status;
    private final byte __Error;

    public ATAStatus(byte status, byte error) {
        __Status = status;
        __Error = error;
    }
}
