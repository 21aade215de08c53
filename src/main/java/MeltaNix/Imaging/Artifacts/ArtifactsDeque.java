package MeltaNix.Imaging.Artifacts;

import Common.HelperCharset;

import java.nio.ByteBuffer;

class ArtifactsDeque {
    static abstract class AbstractMatchSerializer {
        abstract void Serialize(ByteBuffer dest);

        abstract int MatchSize();
    }

    static class MatchSerializer extends AbstractMatchSerializer {
        ByteBuffer Match;
        long GlobalMatchByteOffset;
        Common.ArtifactType Type;
        HelperCharset Charset;

        MatchSerializer() {
        }

        MatchSerializer(HelperCharset charset, Common.ArtifactType type) {
            Charset = charset;
            Type = type;
        }

        void Serialize(ByteBuffer dest) {
        }

        int MatchSize() {
            return 0;
        }
    }

    void AddOne(AbstractMatchSerializer serializer) {
    }
}
