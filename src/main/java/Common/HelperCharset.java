/*
 * Maps each keyword charset choice to its standard java.nio Charset, which
 * Helper.ConvertStringToByteBuffer uses for encoding.
 */
package Common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Charsets the PC can choose for keywords.
 */
public enum HelperCharset {
    ASCII(StandardCharsets.US_ASCII),
    UTF8(StandardCharsets.UTF_8),
    /**
     * The fixed-order UTF-16 charsets write no byte order mark.
     */
    UTF16LE(StandardCharsets.UTF_16LE),
    UTF16BE(StandardCharsets.UTF_16BE);

    private final Charset __Charset;

    HelperCharset(Charset charset) {
        __Charset = charset;
    }

    public Charset Charset() {
        return __Charset;
    }
}
