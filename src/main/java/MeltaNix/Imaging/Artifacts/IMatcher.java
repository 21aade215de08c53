/*
 * Feeds one data buffer with its block range and returns the matches as nested lists.
 */
package MeltaNix.Imaging.Artifacts;

import Common.Block;
import Common.Regex.HyperscanException;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public interface IMatcher {
    ArrayList<ArrayList<MatchedArtifact>> Feed(ByteBuffer data, Block currentDataRange, boolean lastBlock) throws HyperscanException;
}
