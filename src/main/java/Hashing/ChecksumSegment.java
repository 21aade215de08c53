package Hashing;

/**
 * The checksums of one segment, first and last LBA inclusive.
 */
public class ChecksumSegment {
    private final long __StartLBA;
    private final long __EndLBA;
    private final DigestState[] __Checksums;

    public ChecksumSegment(long startLBA, long endLBA, DigestState[] checksums) {
        __StartLBA = startLBA;
        __EndLBA = endLBA;
        __Checksums = checksums;
    }

    /**
     * Each segment as {first LBA, last LBA, hex digests in hash type order}.
     */
    public static Object[] Pack(ChecksumSegment[] segments) {
        Object[] result = new Object[segments.length];
        for (int i = 0; i < segments.length; i++) {
            // Digests keep the order of each segment's own array.
            String[] digests = new String[segments[i].__Checksums.length];
            for (int j = 0; j < digests.length; j++) {
                digests[j] = segments[i].__Checksums[j].Digest();
            }
            // A segment 0 to 2047 with two hash types packs as {0L, 2047L, {hex1, hex2}}, with the
            // LBAs boxed as Long.
            result[i] = new Object[]{segments[i].__StartLBA, segments[i].__EndLBA, digests};
        }
        return result;
    }
}
