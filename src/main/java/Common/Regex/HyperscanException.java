/*
 * Thrown by HyperscanRegex when a pattern fails to compile or a Hyperscan call fails.
 */
package Common.Regex;

public class HyperscanException extends Exception {
    public HyperscanException(String message) {
        super(message);
    }
}
