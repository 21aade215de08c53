package Hashing;

/**
 * A hash type and the hex digest of what was hashed so far.
 */
public class DigestState {
    private final HashType __Type;
    private final String __Digest;

    /**
     * Holds the values as given; the digest is not checked or recomputed here.
     */
    public DigestState(HashType type, String digest) {
        __Type = type;
        __Digest = digest;
    }

    public String Digest() {
        return __Digest;
    }
}
