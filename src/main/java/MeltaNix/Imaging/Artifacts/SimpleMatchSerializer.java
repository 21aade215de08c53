package MeltaNix.Imaging.Artifacts;

import Common.HelperCharset;

import java.nio.ByteBuffer;

class SimpleMatchSerializer extends ArtifactsDeque.MatchSerializer {
    SimpleMatchSerializer(HelperCharset charset, Common.ArtifactType type) {
        super(charset, type);
    }

    /**
     * General serializer for blobs. On demand used by Artifacts deque as callback function.
     *
     * @param dest Destination buffer of the artifacts deque.
     */
    void Do(ByteBuffer dest) {
        ArtifactsFacade.SerializeMatch(
                dest,
                Type,
                GlobalMatchByteOffset,
                Charset,
                Match);
    }

    /**
     * Serializer before applied on Do
     *
     * @return Real size of match (14 header bytes plus the match bytes)
     */
    @Override
    int MatchSize() {
        // The header is 14 bytes, so a 30-byte match needs 44 bytes in the deque.
        return 14 + Match.remaining();
    }

    /**
     * Not used
     */
    protected void Serialize(ByteBuffer dest) {
        // Output is written by Do, so this path throws if reached.
        throw new AbstractMethodError();
    }
}
