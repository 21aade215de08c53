package MeltaNix.Imaging.Artifacts;

import java.nio.ByteBuffer;
import java.util.ArrayList;

interface IRegexSearcher {

    ArrayList<String> Patterns();

    /**
     * Serialize MatchSer.
     *
     * @param overlappedMatch         Overlapped byte-stream
     * @param matchOverlap            Bytes to reduced (same on back side) from match which includes bytes before matched
     *                                pattern. Match is considered -matchOverlap to position of blob and
     *                                +matchOverlap after position of blob.
     */
    void Match(
            ByteBuffer overlappedMatch,
            long globalMatchByteOffset,
            int matchOverlap,
            int patternNumber,
            boolean lastBlock,
            ArtifactsDeque artifactsDeque);
}
