/*
 * The kinds that an IntermediateResult record can report for a block.
 */
package ATADevices.Enums;

public enum IntermediateType {
    Ok, Error, HashingStoppedOnFirstBad, TooManyErrors
}
