package Common.Regex;

/**
 * Called for each match of one pattern with stream offsets; answering true stops the scan.
 */
public interface HyperscanCallback {
    /**
     * Offsets count from the stream's opening or last Reset, not from the current block.
     */
    boolean OnMatch(long from, long to);
}
