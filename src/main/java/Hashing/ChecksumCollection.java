package Hashing;

/**
 * The checksums of a finished hash, one a hash type, with the PC's hash calculator indexes.
 */
public class ChecksumCollection {
    private final int[] __CalculatorIndexes;
    private final DigestState[] __Checksums;

    public ChecksumCollection(int[] calculatorIndexes, DigestState[] checksums) {
        // Both arrays are kept without copying.
        __CalculatorIndexes = calculatorIndexes;
        __Checksums = checksums;
    }

    public int[] CalculatorIndexes() {
        return __CalculatorIndexes;
    }

    public DigestState[] Checksums() {
        return __Checksums;
    }
}
