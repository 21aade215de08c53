/*
 * Contract for consuming a data buffer and its block range while collecting artifacts into a
 * deque.
 */
package MeltaNix.Imaging.Artifacts;

import Common.Block;
import Common.Regex.HyperscanException;

import java.nio.ByteBuffer;

interface IArtifactsSearcher {

    void Feed(ByteBuffer data, Block dataRange, boolean isLastBlock, ArtifactsDeque artifacts) throws HyperscanException;
}
