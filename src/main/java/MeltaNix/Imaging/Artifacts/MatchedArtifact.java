/*
 * Immutable record of one match: its artifact type, starting byte offset, length in bytes, charset
 * and matched text. All fields are set only in the constructor. The accessors are package-private,
 * so code outside this package can create instances but cannot read them back.
 */
package MeltaNix.Imaging.Artifacts;

import Common.HelperCharset;

public class MatchedArtifact {

    private final ArtifactType __Type;
    private final long __FromByte;
    private final int __ByteLength;
    private final HelperCharset __Charset;
    private final String __Match;

    public MatchedArtifact(ArtifactType type, long fromByte, int byteLength, HelperCharset charset, String match) {
        __Type = type;
        __FromByte = fromByte;
        __ByteLength = byteLength;
        __Charset = charset;
        __Match = match;
    }

    ArtifactType Type() {
        return __Type;
    }

    long FromByte() {
        return __FromByte;
    }

    int ByteLength() {
        return __ByteLength;
    }

    HelperCharset Charset() {
        return __Charset;
    }

    String Match() {
        return __Match;
    }
}
