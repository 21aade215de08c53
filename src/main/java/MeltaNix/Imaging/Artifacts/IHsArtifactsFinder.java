/*
 * A finder that supplies regex patterns and turns one match, given the current and previous
 * buffers and their offsets, into a MatchedArtifact.
 */
package MeltaNix.Imaging.Artifacts;

import Common.Block;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public interface IHsArtifactsFinder {

    ArrayList<String> Patterns();

    /**
     * Match artifact.
     */
    MatchedArtifact Match(
            ByteBuffer data,
            ByteBuffer previousData,
            long globalOffset,
            Block currentOffset,
            int matchId,
            boolean matchTo);

}
