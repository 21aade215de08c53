/*
 * ProcessedFile picks Ok when its bad sector count is zero, and BadSectors otherwise.
 */
package Common.Enums;

public enum ProcessedFileResultType {
    Ok, BadSectors
}
