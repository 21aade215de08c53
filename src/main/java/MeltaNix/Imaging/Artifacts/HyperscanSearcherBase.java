/*
 * Streams consecutive disk block ranges into a Hyperscan regex and tracks byte offsets across
 * calls. Feed checks that the buffer holds exactly Count sectors of 512 bytes, runs the BeforeFeed
 * hook, feeds the regex, then runs AfterFeed. By default BeforeFeed detects LBA gaps; on a gap it
 * clears PreviousData, resets the regex stream and restarts the continuous offset at the new
 * block. Whether feeding succeeds, is skipped or fails, Feed records the next expected LBA and
 * pushes the buffer into PreviousData.
 */
package MeltaNix.Imaging.Artifacts;

import Common.AtolaLogger;
import Common.Block;
import Common.Regex.HyperscanException;
import Common.Regex.HyperscanRegex;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

abstract class HyperscanSearcherBase implements IArtifactsSearcher, AutoCloseable {

    public static final int MATCH_OVERLAP = 20;

    public static final int MATCH_MAX_LENGTH = 60;

    /**
     * A 100-byte window (20 + 60 + 20): the longest match with overlap on both sides.
     */
    public static final int MATCH_ACTUAL_LENGTH = MATCH_OVERLAP + MATCH_MAX_LENGTH + MATCH_OVERLAP;

    protected long __ContinuousDataBaseOffset = 0;
    protected long __CurrentDataBaseOffset = 0;

    /**
     * A negative value means nothing has been fed yet; ProcessDataGap treats that as the first
     * call.
     */
    protected long __ExpectedNextLba = -1;

    protected final PreviousData __PreviousData;

    protected String[] __Patterns;

    protected final ArtifactsDeque __Deque;

    protected HyperscanRegex __Regex;

    protected HyperscanSearcherBase(ArtifactsDeque artifacts, int previousDataLength) {
        __Deque = artifacts;
        __PreviousData = new PreviousData(previousDataLength);
    }

    private void ProcessDataGap(Block dataRange) throws HyperscanException {
        // Converts LBA to a byte offset with 512-byte sectors, e.g. LBA 8 gives 4096.
        __CurrentDataBaseOffset = dataRange.LBA() * 512L;

        if (__ExpectedNextLba < 0) {
            /// Starting first

            __ContinuousDataBaseOffset = __CurrentDataBaseOffset;
        } else if (dataRange.LBA() != __ExpectedNextLba) {
            // If last valid block was not consumed start over

            // Clear previous data on data gap
            __PreviousData.Clear();

            // Clear expression consumed data
            __Regex.Reset();

            // Use new base
            __ContinuousDataBaseOffset = __CurrentDataBaseOffset;
        }
    }

    protected boolean BeforeFeed(ByteBuffer data, Block dataRange, boolean isLastBlock, ArtifactsDeque artifacts) throws HyperscanException {
        ProcessDataGap(dataRange);
        return true;
    }

    protected void AfterFeed(ByteBuffer data, Block dataRange, boolean isLastBlock, ArtifactsDeque artifacts) throws HyperscanException {
    }

    @Override
    public final void Feed(ByteBuffer data, Block dataRange, boolean isLastBlock, ArtifactsDeque artifacts) throws HyperscanException {
        Preconditions.checkNotNull(data);
        Preconditions.checkNotNull(dataRange);
        Preconditions.checkNotNull(artifacts);
        // For example, a range of 8 sectors must come with exactly 4096 remaining bytes.
        Preconditions.checkArgument(data.remaining() == dataRange.Count() * 512L);

        try {
            // An override must call super.BeforeFeed, because ProcessDataGap is private and gap
            // detection runs only through it; returning false skips the regex feed.
            if (!BeforeFeed(data, dataRange, isLastBlock, artifacts)) {
                return;
            }

            __Regex.Feed(data, isLastBlock);
            AfterFeed(data, dataRange, isLastBlock, artifacts);
        } catch (Throwable ex) {
            AtolaLogger.Write(String.format("Hyperscan feed failed. %s", dataRange));
            AtolaLogger.WriteError(ex);
        } finally {
            // Runs even when feeding was skipped or failed, so the next call compares against this
            // range.
            __ExpectedNextLba = dataRange.NextAfterLastLBA();

            // Remember previous data for futures calls.
            __PreviousData.PushData(data);
        }
    }

    @Override
    public void close() throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
