/*
 * Compiles the patterns of several regex searchers into one Hyperscan database and streams
 * consecutive blocks through it. Each match, padded with context on both sides, goes back to the
 * searcher owning its pattern. Callbacks record matches in __Matches by start offset relative to
 * the current block. Feed then builds each context window, partly from the previous data when it
 * starts before the block, and clears the slot. A gap in LBAs restarts the stream and drops the
 * kept data, so offsets always belong to one contiguous run.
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
import com.google.common.primitives.Ints;

import java.nio.ByteBuffer;
import java.util.ArrayList;

class HyperscanArtifactsSearcher
        implements IArtifactsSearcher, AutoCloseable
{
    /**
     * Number of context bytes added on each side of a match.
     */
    private static final int MATCH_OVERLAP = 20;

    private final String[] __Patterns;
    private final ArrayList<IRegexSearcher> __Finders;
    /**
     * Both maps are built in the same searcher and pattern order as __Patterns, so index i in each
     * refers to global pattern i.
     */
    private final int[] __PatternNumberToFinderPatternNumber;
    private final int[] __PatternNumberToFinderNumber;
    private final HyperscanRegex __Regex;
    /**
     * Slot i holds the match starting at i - 65536 relative to the block, covering 65536 bytes
     * before it and 2097152 from it (65536 + 2097152 = 2162688). 0 means empty, and each slot
     * handled is cleared again.
     */
    private final int[] __Matches = new int[2162688];
    private boolean __AtLeastOneMatch = false;
    /**
     * Absolute byte at which the current Hyperscan stream began; the callbacks' stream offsets
     * count from it.
     */
    private long __ContinuousDataBaseOffset;
    private long __CurrentDataBaseOffset;
    /**
     * -1 until the first block has been fed.
     */
    private long __ExpectedNextLba = -1;
    /**
     * Built with the same 65536 that bounds how far before the block a match start is accepted.
     */
    private final PreviousData __PreviousData = new PreviousData(65536);

    HyperscanArtifactsSearcher(ArrayList<IRegexSearcher> finders)
            throws HyperscanException
    {
        Preconditions.checkNotNull(finders);
        Preconditions.checkArgument(finders.size() > 0);

        __Patterns = GetPatternsArray(finders);
        __PatternNumberToFinderPatternNumber = MapPatternsToSearcherPatternNumbers(finders);
        __PatternNumberToFinderNumber = MapPatternsToSearcherNumbers(finders);
        __Finders = finders;

        int size = __Patterns.length;
        // Callbacks are indexed like __Patterns, so callback i reports matches of global pattern
        // i; Compile must run before any Feed.
        __Regex = HyperscanRegex.Create(__Patterns,
                CreateCallbacks(size),
                HyperscanExpressionExtensions.Empty(size),
                GetRegexFlags(size));
        __Regex.Compile();
    }

    private String[] GetPatternsArray(ArrayList<IRegexSearcher> searchers)
    {
        ArrayList<String> patterns = new ArrayList<>();

        for(IRegexSearcher searcher : searchers)
            for(String pattern : searcher.Patterns())
                patterns.add(pattern);

        return patterns.toArray(new String[patterns.size()]);
    }

    /**
     * Mapping array. Indexes === Pattern numbers. Returned values === Patterns indexes in Pattern
     * owner.
     */
    private int[] MapPatternsToSearcherPatternNumbers(ArrayList<IRegexSearcher> searchers)
    {
        ArrayList<Integer> map = new ArrayList<>();
        for(IRegexSearcher searcher : searchers)
            for(int i = 0; i < searcher.Patterns().size(); ++i)
                map.add(i);

        return Ints.toArray(map);
    }

    /**
     * Mapping array. Indexes === Pattern numbers. Returned values === Pattern owner number.
     */
    private int[] MapPatternsToSearcherNumbers(ArrayList<IRegexSearcher> searchers)
    {
        ArrayList<Integer> map = new ArrayList<>();
        for(int i = 0; i < searchers.size(); ++i)
            for(String p : searchers.get(i).Patterns())
                map.add(i);

        return Ints.toArray(map);
    }

    /**
     * One flag per pattern; the callbacks rely on each match's start offset, as they store matches
     * by start.
     */
    static int[] GetRegexFlags(int size)
    {
        int[] flags = new int[size];
        HyperscanHelpers.SetSOMFlags(flags);
        return flags;
    }

    private HyperscanCallback[] CreateCallbacks(int count)
    {
        HyperscanCallback[] callbacks = new HyperscanCallback[count];
        for(int i = 0; i < callbacks.length; ++i)
        {
            final int callbackNum = i;
            callbacks[i] = new HyperscanCallback()
            {
                public boolean OnMatch(long from, long to)
                {
                    // A start of -1 is ignored, since no slot can be computed without it.
                    if(-1 == from)
                        return false;

                    __AtLeastOneMatch = true;

                    // Converts stream offsets to block-relative ones. Example: the stream began at
                    // byte 0 and this block at 1048576. A match from 1048570 to 1048600 gives
                    // relativeTo 24 and relativeFrom -6, stored in slot 65530 with length 30.
                    int relativeTo = (int) (to - (__CurrentDataBaseOffset - __ContinuousDataBaseOffset));
                    int relativeFrom = relativeTo - (int) (to - from);

                    if (relativeFrom + 65536 < 0)
                    {
                        AtolaLogger.WriteError(String.format(
                                "Hyperscan past horizon. from: %d, to:%d, __CurrentDataBaseOffset: %d, __ContinuousDataBaseOffset: %d"
                                , from, to, __CurrentDataBaseOffset, __ContinuousDataBaseOffset));
                        return false;
                    }

                    // Lengths are stored unsigned in 16 bits, so matches of 65536 bytes or more
                    // wrap.
                    int length = (int) (to - from) & 0xFFFF;

                    // Keep the longest match per start offset; pattern number goes into the high 16 bits
                    int previousValue = __Matches[relativeFrom + 65536];
                    // A zero-length match never beats an empty slot, so it is never stored; on
                    // equal lengths the pattern reported first keeps the slot.
                    int previousLength = previousValue & 0xFFFF;
                    if(length > previousLength)
                        __Matches[relativeFrom + 65536] = length | (callbackNum << 16);

                    return false;
                }
            };
        }

        return callbacks;
    }

    private void ProcessDataGap(Block dataRange)
            throws HyperscanException
    {
        //gap handling
        if(__ExpectedNextLba < 0)
        {
            // First block: the stream starts here and there is nothing to reset.
            __ContinuousDataBaseOffset = __CurrentDataBaseOffset;
        }
        else if(dataRange.LBA() != __ExpectedNextLba)
        {
            // After a gap the stream and the kept tail restart from this block, so stream offsets
            // and previous data match the new base.
            __ContinuousDataBaseOffset = __CurrentDataBaseOffset;
            __Regex.Reset();
            __PreviousData.Clear();
        }
    }

    @Override
    public void Feed(ByteBuffer data, Block dataRange, boolean isLastBlock,
                     ArtifactsDeque artifacts)
            throws HyperscanException
    {
        Preconditions.checkNotNull(data);
        Preconditions.checkNotNull(dataRange);
        Preconditions.checkNotNull(artifacts);

        Preconditions.checkArgument(data.remaining() == dataRange.Count() * 512L);

        //reset
        __AtLeastOneMatch = false;
        final int originalPosition = data.position();
        final int originalLimit = data.limit();
        __CurrentDataBaseOffset = dataRange.LBA() * 512L;

        ProcessDataGap(dataRange);

        try
        {
            __Regex.Feed(data, isLastBlock);
        }
        catch(Throwable ex)
        {
            // A failed feed is only logged; matches recorded before the failure are still handed
            // on below.
            AtolaLogger.Write(ex);
        }

        try
        {
            if (__AtLeastOneMatch)
            {
                for (int i = 0; i < __Matches.length; ++i)
                {
                    if (0 == __Matches[i])
                        continue;

                    // An earlier iteration may have moved position and limit, so both are reset
                    // for each slot.
                    data.position(originalPosition).limit(originalLimit);

                    int fromOffset = i - 65536;

                    int length = (__Matches[i] & 0xFFFF);

                    //add context around the match
                    fromOffset -= MATCH_OVERLAP;
                    // Example for slot 65530 with length 30: fromOffset becomes -26 and length 70,
                    // so 26 bytes come from previous data at 65510 and 44 from this block.
                    length += MATCH_OVERLAP * 2;

                    // Matches whose context would start before the kept previous data, or would reach
                    // the block end, are not reported, and their slot is cleared; a context that
                    // starts before the block takes its head from the previous data below.
                    if (fromOffset + __PreviousData.Size() < 0 ||
                            //it's the last match, and match extends behind data block
                            originalPosition + length + fromOffset >= data.limit())
                    {
                        __Matches[i] = 0;
                    } else
                    {
                        int patternNumber = (__Matches[i] >> 16) & 0xFFFF;
                        int finderNumber = __PatternNumberToFinderNumber[patternNumber];
                        int finderPatternNumber = __PatternNumberToFinderPatternNumber[patternNumber];
                        ByteBuffer match;
                        // Absolute byte of the window start, passed with MATCH_OVERLAP so the
                        // searcher can locate the match inside it.
                        long realOffset = fromOffset + __CurrentDataBaseOffset;

                        if (fromOffset < 0)
                        {
                            if (__PreviousData.IsEmpty() || __CurrentDataBaseOffset <= 0)
                                throw new HyperscanException("Negative offset on first block or after reset!");

                            // The limit is set to the bytes before the block while CopyToMatch
                            // fills that head, then widened so the block part is appended; clear
                            // makes all length bytes visible.
                            final int prevDataOffset = 65536 + fromOffset;
                            match = ByteBuffer.allocateDirect(length);
                            match.limit(Math.abs(fromOffset));
                            __PreviousData.CopyToMatch(match, prevDataOffset);
                            data.position(originalPosition)
                                    .limit(originalPosition +
                                            length + fromOffset);
                            match.limit(length);
                            match.put(data);
                            match.clear();
                        } else
                        {
                            data.position(originalPosition + fromOffset)
                                    .limit(data.position() + length);
                            // The slice shares the block's memory, so the searcher gets the window
                            // without a copy.
                            match = data.slice();
                        }

                        try
                        {
                            __Finders.get(finderNumber).Match(match, realOffset, MATCH_OVERLAP,
                                    finderPatternNumber, isLastBlock, artifacts);
                        } catch (Throwable e)
                        {
                            // Example: realOffset 51210 is logged as LBA 100, offset 10.
                            AtolaLogger.Write(String.format(
                                    "Match handler failed. Type: %s, LBA: %d, offset: %d",
                                    __Finders.get(finderNumber).getClass().getName(),
                                    realOffset / 512L,
                                    realOffset % 512L
                            ));

                            AtolaLogger.WriteError(e);
                        }

                        __Matches[i] = 0;
                    }
                }
            }

            data.position(originalPosition).limit(originalLimit);
        }
        finally
        {
            // Runs even when an exception escapes, so the kept tail and the expected LBA always
            // follow the block just fed.
            __PreviousData.PushData(data);
            __ExpectedNextLba = dataRange.NextAfterLastLBA();
        }
    }

    @Override
    public void close() throws Exception {
        __Regex.close();
    }
}
