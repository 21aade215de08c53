package Hashing.Calculators;

import Hashing.DigestState;
import Hashing.HashType;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One hash over java.security.MessageDigest.
 */
public class ChecksumCalculator {
    private final HashType __Type;
    private final MessageDigest __Digest;

    public ChecksumCalculator(HashType type) {
        __Type = type;
        try {
            __Digest = MessageDigest.getInstance(type.Algorithm());
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm fails at construction, not at the first update.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Hashes the remaining bytes; the buffer's position is left where it was.
     */
    public synchronized void Update(ByteBuffer data) {
        // duplicate keeps the caller's position, since update moves the position to the limit.
        __Digest.update(data.duplicate());
    }

    /**
     * The hex digest of what was hashed so far; hashing can go on.
     */
    public synchronized String GetChecksum() {
        try {
            StringBuilder result = new StringBuilder();
            // Digests a clone because digest() resets the digest; the running state stays for more
            // updates. The output is lowercase hex, two digits a byte.
            for (byte b : ((MessageDigest) __Digest.clone()).digest()) {
                result.append(String.format("%02x", b));
            }
            return result.toString();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Not synchronized itself; GetChecksum takes the lock.
     */
    public DigestState State() {
        return new DigestState(__Type, GetChecksum());
    }

    public synchronized void Reset() {
        __Digest.reset();
    }
}
