package MeltaNix;

/**
 * Called when the PC connects, to drop what an earlier connection left running.
 */
public interface IConnectionCleaner {
    /**
     * Runs on the new connection's reader thread, before any command is read.
     */
    void CleanUpOnConnection();
}
