/*
 * Result a worker reports for a block, carried by IntermediateResult and DiskResultWithData.
 */
package Common.Enums;

public enum DiskResult {
    Ok, ReadError, WriteError, Timeout
}
