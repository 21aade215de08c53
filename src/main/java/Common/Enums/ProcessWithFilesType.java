/*
 * Whether files are checked or copied; a ProcessedFile from a check carries no data.
 */
package Common.Enums;

public enum ProcessWithFilesType {
    Check, Copy
}
