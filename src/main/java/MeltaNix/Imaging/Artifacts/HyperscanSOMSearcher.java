/*
 * Searches blocks for a list of regexes with start-of-match reporting and sends each match,
 * widened by MATCH_OVERLAP bytes on both sides, to an artifacts deque as a SOMRegex record. During
 * the feed, the per-pattern callbacks only note the longest match at each block-relative start in
 * __Matches. BeforeFeed, which must run first, clears the flag and saves the block's window.
 * AfterFeed then walks the array, cuts each window from the block or from the inherited previous
 * data, and queues it through one reused SomSerializer. The compiled stream, its base offsets, the
 * retained previous data and the deque come from the base class.
 */
package MeltaNix.Imaging.Artifacts;

import Common.AtolaLogger;
import Common.Block;
import Common.Regex.HyperscanCallback;
import Common.Regex.HyperscanException;
import Common.Regex.HyperscanExpressionExtensions;
import Common.Regex.HyperscanRegex;

import MeltaNix.Scripts.HyperscanHelpers;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.ArrayList;

class HyperscanSOMSearcher extends HyperscanSearcherBase
{
    /**
     * Same layout as in the matcher: slot relativeFrom + 65536 holds the length in the low 16 bits
     * and the pattern number in the high 16, and zero means empty; here AfterFeed zeroes each slot
     * it visits instead of clearing the whole array.
     */
    private final int[] __Matches = new int[2162688];

    private boolean __AtLeastOneMatch = false;

    /**
     * Block window saved by BeforeFeed; AfterFeed restores data to it before each match and at the
     * end.
     */
    private int __Pos;

    private int __Lim;

    /**
     * One instance is refilled and handed to the deque for every match.
     */
    private final SomSerializer __Serializer;

    /**
     * Instantiates HyperscanSOMSearcher
     * @param regexes - list of regex patterns
     * @param artifacts - Deque for sending matches
     * @throws HyperscanException
     */
    HyperscanSOMSearcher(ArrayList<String> regexes, ArtifactsDeque artifacts)
            throws HyperscanException
    {
        // The 65536 given to the base matches the fixed 65536-byte bias used for __Matches slots
        // and previous-data offsets below.
        super(artifacts, 65536);
        Preconditions.checkNotNull(regexes);
        Preconditions.checkNotNull(artifacts);
        // Regex numbers are written as shorts in each record, so the count must stay below
        // Short.MAX_VALUE.
        Preconditions.checkArgument(regexes.size() < Short.MAX_VALUE);

        this.__Patterns = regexes.toArray(new String[regexes.size()]);

        final int size = this.__Patterns.length;
        this.__Regex = HyperscanRegex.Create(this.__Patterns, this.CreateCallbacks(size),
                HyperscanExpressionExtensions.Empty(size), GetRegexFlags(size));
        this.__Regex.Compile();

        this.__Serializer = new SomSerializer();
    }

    private class Serializer extends ArtifactsDeque.MatchSerializer
    {
        short RegexNumber;
        long FromByte;
        ByteBuffer Match;

        @Override
        void Serialize(ByteBuffer dest)
        {
            dest.put((byte) ArtifactType.SOMRegex.ordinal());
            dest.putShort(this.RegexNumber);
            dest.putLong(this.FromByte);
            dest.putInt(this.Match.remaining());
            dest.put(this.Match);
        }

        @Override
        int MatchSize()
        {
            return 11 + this.Match.remaining();
        }
    }

    /**
     * Record layout: type byte, 2-byte regex number, 8-byte start offset, 4-byte window length,
     * then the bytes, hence 15 header bytes in MatchSize; a 50-byte window makes a 65-byte record.
     */
    private class SomSerializer extends ArtifactsDeque.AbstractMatchSerializer
    {
        short RegexNumber;
        long FromByte;
        ByteBuffer Match;

        @Override
        void Serialize(ByteBuffer dest)
        {
            dest.put((byte) ArtifactType.SOMRegex.ordinal());
            dest.putShort(this.RegexNumber);
            dest.putLong(this.FromByte);
            dest.putInt(this.Match.remaining());
            dest.put(this.Match);
        }

        @Override
        int MatchSize()
        {
            return 15 + this.Match.remaining();
        }
    }

    static int[] GetRegexFlags(int size)
    {
        int[] flags = new int[size];
        HyperscanHelpers.SetSOMFlags(flags);
        return flags;
    }

    private HyperscanCallback[] CreateCallbacks(int count)
    {
        HyperscanCallback[] callbacks = new HyperscanCallback[count];
        for (int i = 0; i < callbacks.length; i++)
        {
            final int callbackNum = i;
            callbacks[i] = new HyperscanCallback()
            {
                @Override
                public boolean OnMatch(long from, long toExclusive)
                {
                    if (from == -1)
                        return false;

                    __AtLeastOneMatch = true;
                    // Converts the stream end offset to one relative to this block by subtracting
                    // how far the block's base lies past the stream's base: with bases 2097152 and
                    // 0, toExclusive 2097252 and from 2097232 give relativeTo 100, relativeFrom 80
                    // and slot 65616.
                    int relativeTo = (int) (toExclusive - (__CurrentDataBaseOffset - __ContinuousDataBaseOffset));
                    int relativeFrom = relativeTo - (int) (toExclusive - from);
                    if ((relativeFrom + 65536) < 0)
                    {
                        // match starts before the retained previous data, it can not be stored
                        AtolaLogger.WriteError(String.format(
                                "HyperscanSOM past horizon. from: %d, to:%d, __CurrentDataBaseOffset: %d, __ContinuousDataBaseOffset: %d",
                                from, toExclusive, __CurrentDataBaseOffset, __ContinuousDataBaseOffset));
                        return false;
                    }
                    // Stored unsigned in the low 16 bits.
                    int length = (int) (toExclusive - from) & 0xFFFF;
                    int previousValue = __Matches[relativeFrom + 65536];
                    int previousLength = previousValue & 0xFFFF;
                    // Only the longest match per start offset survives, whichever pattern found
                    // it.
                    if (length > previousLength)
                    {
                        __Matches[relativeFrom + 65536] = length | (callbackNum << 16);
                    }

                    return false;
                }
            };
        }
        return callbacks;
    }

    @Override
    protected boolean BeforeFeed(ByteBuffer data, Block dataRange, boolean isLastBlock, ArtifactsDeque artifacts)
            throws HyperscanException
    {
        super.BeforeFeed(data, dataRange, isLastBlock, artifacts);
        this.__AtLeastOneMatch = false;
        // AfterFeed depends on __Pos and __Lim being set here for the same block.
        this.__Pos = data.position();
        this.__Lim = data.limit();

        return true;
    }

    @Override
    protected void AfterFeed(ByteBuffer data, Block dataRange, boolean isLastBlock, ArtifactsDeque artifacts)
            throws HyperscanException
    {
        if (this.__AtLeastOneMatch)
        {
            for (int i = 0; i < this.__Matches.length; i++)
            {
                if (__Matches[i] == 0) continue;

                data.position(__Pos).limit(__Lim);

                int fromOffset = i - 65536;
                int length = __Matches[i] & 0xFFFF;
                // widen the match by 20 bytes on each side
                int fromOffsetOverlapped = fromOffset - MATCH_OVERLAP;
                int lengthOverlapped = length + 2 * MATCH_OVERLAP;
                // Matches whose widened window would run before the retained previous data or reach
                // this block's limit are skipped; a window starting before this block takes its head
                // from the previous data below.
                if (fromOffsetOverlapped + __PreviousData.Size() < 0 || (__Pos + lengthOverlapped + fromOffsetOverlapped) >= data.limit())
                {
                    // Skipped slots are zeroed too, so the array is empty again for the next
                    // block.
                    __Matches[i] = 0;
                    continue;
                }
                int patternNumber = (__Matches[i] >> 16) & 0xFFFF;
                ByteBuffer match;
                // fromOffset 5, length 10 and an overlap of 20 give a 50-byte window from -15: 15
                // bytes of previous data starting at 65521, then the first 35 bytes of data.
                if (fromOffsetOverlapped < 0)
                {
                    // A window can reach back only when there is an earlier block whose data was
                    // retained.
                    if (__PreviousData.IsEmpty() || __CurrentDataBaseOffset <= 0)
                        throw new HyperscanException("Negative offset on first block or after reset!");

                    int prevDataOffset = 65536 + fromOffsetOverlapped;
                    match = ByteBuffer.allocateDirect(lengthOverlapped);
                    match.limit(Math.abs(fromOffsetOverlapped));
                    __PreviousData.CopyToMatch(match, prevDataOffset);
                    data.position(__Pos).limit(__Pos + lengthOverlapped + fromOffsetOverlapped);
                    match.limit(lengthOverlapped);
                    match.put(data);
                    match.clear();
                }
                else
                {
                    data.position(__Pos + fromOffsetOverlapped).limit(data.position() + lengthOverlapped);
                    match = data.slice();
                }

                // The start recorded is that of the match itself, not of the widened window, so
                // FromByte points at the first matched byte while Match carries margins on both
                // sides.
                long realOffset = fromOffset + __CurrentDataBaseOffset;
                try
                {
                    this.__Serializer.FromByte = realOffset;
                    this.__Serializer.RegexNumber = (short) patternNumber;
                    this.__Serializer.Match = match;
                    // The shared serializer holds this match's values when AddOne is called.
                    this.__Deque.AddOne(this.__Serializer);
                }
                catch (Throwable ex)
                {
                    // Logs the sector and the offset inside it: realOffset 1050 gives LBA 2,
                    // offset 26.
                    AtolaLogger.Write(String.format("Match handler failed. PatternNumber: %s, LBA: %d, offset: %d",
                            patternNumber, realOffset / 512, realOffset & 511));
                    AtolaLogger.WriteError(ex);
                }
                // zero out current match after handling
                __Matches[i] = 0;
            }
        }
        // Leaves data with the window it had on entry.
        data.position(__Pos).limit(__Lim);
    }

    @Override
    public void close()
            throws Exception
    {
        // Closes the compiled regex held through the base class.
        this.__Regex.close();
    }
}
