/*
 * Lists the four hash types; each constant carries its algorithm string, spelled with a hyphen for
 * the SHA ones.
 */
package Hashing;

public enum HashType {
    MD5("MD5"), SHA1("SHA-1"), SHA256("SHA-256"), SHA512("SHA-512");

    private final String __Algorithm;

    HashType(String algorithm) {
        __Algorithm = algorithm;
    }

    /**
     * The java.security.MessageDigest name.
     */
    public String Algorithm() {
        return __Algorithm;
    }
}
