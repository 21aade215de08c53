package MeltaNix.Imaging.Artifacts;

import Common.HelperCharset;
import Common.Pair;

import java.nio.ByteBuffer;

public class ArtifactsFacade {
    public static Pair<Integer, String>[] ValidateExpressions(String[] expressions) {
        throw new UnsupportedOperationException();
    }

    static void SerializeMatch(ByteBuffer dest, Common.ArtifactType type, long globalMatchByteOffset,
                               HelperCharset charset, ByteBuffer match) {
    }
}
