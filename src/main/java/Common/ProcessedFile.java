package Common;

import Common.Enums.ProcessedFileResultType;

/**
 * What processing one file gave: its number, Ok or BadSectors with how many sectors could not be
 * read, and for a copy its bytes (unreadable sectors as zeros; none for a check).
 */
public class ProcessedFile {
    private final int __Number;
    private final ProcessedFileResultType __Result;
    private final long __BadSectorCount;
    private final byte[] __Data;

    public ProcessedFile(int number, long badSectorCount, byte[] data) {
        __Number = number;
        // The count alone decides the result: 0 gives Ok, any other value gives BadSectors.
        __Result = badSectorCount == 0 ? ProcessedFileResultType.Ok : ProcessedFileResultType.BadSectors;
        __BadSectorCount = badSectorCount;
        // The array is kept without copying.
        __Data = data;
    }

    public int Number() {
        return __Number;
    }

    public ProcessedFileResultType Result() {
        return __Result;
    }

    public long BadSectorCount() {
        return __BadSectorCount;
    }

    public byte[] Data() {
        return __Data;
    }
}
