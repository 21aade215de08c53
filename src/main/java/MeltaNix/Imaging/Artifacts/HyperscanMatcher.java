/*
 * Runs the patterns of several artifact finders together as one Hyperscan stream over consecutive
 * disk blocks and hands each match to the finder that owns its pattern. The constructor flattens
 * every finder's patterns into one array and builds two tables that map a global pattern number to
 * its finder and to its index inside that finder. For each block, Feed resets the stream when the
 * LBAs are not contiguous and feeds the bytes, and the callbacks record the longest match at each
 * start offset in __Matches. Feed then walks that array, builds each match buffer (joined with the
 * saved tail of the previous block when the match starts there) and calls the finder's Match. The
 * last 65536 bytes and the block itself are kept for the next call.
 */
package MeltaNix.Imaging.Artifacts;

import Common.AtolaLogger;
import Common.Block;
import Common.Regex.HyperscanCallback;
import Common.Regex.HyperscanException;
import Common.Regex.HyperscanExpressionExtensions;
import Common.Regex.HyperscanRegex;

import MeltaNix.Scripts.HyperscanHelpers;

import com.google.common.collect.Lists;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

class HyperscanMatcher implements IMatcher
{
    /**
     * All finders' patterns concatenated in finder order; an index here is both the Hyperscan
     * pattern number and the callback number stored in __Matches.
     */
    private final String[] __Patterns;

    private final IHsArtifactsFinder[] __Finders;

    /**
     * For each global pattern number, its index inside its own finder's Patterns() list; finders
     * with 2 and 3 patterns give 0,1,0,1,2.
     */
    private final int[] __PatternNumberToFinderPatternNumber;

    /**
     * For each global pattern number, the index of the finder that owns it; the same example gives
     * 0,0,1,1,1.
     */
    private final int[] __PatternNumberToFinderNumber;

    // Buffer for storing matches from current REGEX.Feed call
    // Format: <Int32(4)>
    // High         Low
    // +------------+------------+
    // | Pat No (2) | Len (2)    |
    // +------------+------------+
    private final int[] __Matches = new int[2162688];
    /**
     * Set by any callback that records a match, so Feed can skip walking all 2162688 slots when
     * nothing matched.
     */
    private boolean __AtLeastOneMatch = false;

    private final HyperscanRegex __Regex;

    // 65536 bytes from previous block
    private ByteBuffer __Previous65Kb;

    // Previous block obj which was fed to REGEX
    private Block __PreviousBlock;

    public HyperscanMatcher(IHsArtifactsFinder[] finders) throws HyperscanException
    {
        // Patterns are gathered first because both maps are sized by __Patterns.length and follow
        // the same finder order.
        this.__Patterns = this.GetPatternsArray(finders);
        this.__PatternNumberToFinderPatternNumber = this.MapPatternsToFinderPatternNumbers(finders);
        this.__PatternNumberToFinderNumber = this.MapPatternsToFinderNumbers(finders);
        this.__Finders = finders;
        final int size = this.__Patterns.length;
        // One callback per pattern, no expression extensions, and SOM flags on every pattern,
        // which the callbacks rely on for their from offset.
        this.__Regex = HyperscanRegex.Create(this.__Patterns, this.CreateCallbacks(size), HyperscanExpressionExtensions.Empty(size), GetFlags(size));
        this.__Regex.Compile();
    }

    /**
     * Counts first so the array is sized exactly, then copies in finder order.
     */
    private String[] GetPatternsArray(IHsArtifactsFinder[] finders)
    {
        int sum = 0;
        for (IHsArtifactsFinder f : finders)
            sum += f.Patterns().size();

        String[] arr = new String[sum];
        int i = 0;
        for (IHsArtifactsFinder f : finders)
            for (String p : f.Patterns())
            {
                arr[i] = p;
                i++;
            }

        return arr;
    }

    private int[] MapPatternsToFinderPatternNumbers(IHsArtifactsFinder[] finders)
    {
        int[] map = new int[this.__Patterns.length];
        int i = 0;
        for (IHsArtifactsFinder f : finders)
            for (int j = 0; j < f.Patterns().size(); j++)
            {
                map[i] = j;
                i++;
            }
        return map;
    }

    private int[] MapPatternsToFinderNumbers(IHsArtifactsFinder[] finders)
    {
        int[] map = new int[this.__Patterns.length];
        int i = 0;
        int k = 0;
        for (IHsArtifactsFinder f : finders)
        {
            for (String p : f.Patterns())
            {
                map[i] = k;
                i++;
            }
            k++;
        }
        return map;
    }

    private int[] GetFlags(int size)
    {
        int[] flags = new int[size];
        HyperscanHelpers.SetSOMFlags(flags);
        return flags;
    }

    private void ResetMatches()
    {
        // Each Feed clears every slot, because a zero slot means no match at that start and values
        // left from the previous block would otherwise be reported again.
        Arrays.fill(this.__Matches, 0);
        this.__AtLeastOneMatch = false;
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
                public boolean OnMatch(long from, long to)
                {
                    // A start of -1 means no start of match is available; such a match is
                    // ignored and the scan goes on.
                    if (from == -1)
                        return false;

                    __AtLeastOneMatch = true;
                    // Stream end offsets are folded into one block: to = 2097252 gives (2097251 %
                    // 2097152) + 1 = 100; an end exactly on a block boundary maps to 2097152, not
                    // 0.
                    int relativeTo = (int) ((to - 1) % 2097152L) + 1;
                    // Negative when the match began in the previous block; the +65536 below shifts
                    // starts -65536..2097151 into the array's 2162688 slots.
                    int relativeFrom = relativeTo - (int) (to - from);
                    // Lengths are stored unsigned in 16 bits, so only matches shorter than 65536
                    // bytes compare and store correctly.
                    int length = (int) (to - from) & 0xFFFF;
                    int previousValue = __Matches[relativeFrom + 65536];
                    int previousLength = previousValue & 0xFFFF;
                    // Only the longest match per start offset is kept, whichever pattern produced
                    // it; on equal length the first one recorded stays.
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

    /**
     * A block is discontinuous when it starts past the LBA right after the previous block, or, for
     * the first block, when it does not start at LBA 0; Feed then resets the stream so matches
     * cannot join unrelated data.
     */
    private boolean IsDataGap(Block dataRange)
    {
        if (__PreviousBlock != null)
            return __PreviousBlock.NextAfterLastLBA() < dataRange.LBA();

        return dataRange.LBA() > 0;
    }

    @Override
    public ArrayList<ArrayList<MatchedArtifact>> Feed(ByteBuffer data, Block dataRange, boolean isLastBlock)
            throws HyperscanException
    {
        this.ResetMatches();

        // Saved because building each match moves data's position and limit, and every iteration
        // restarts from this original window.
        int pos = data.position();
        int lim = data.limit();

        if (this.IsDataGap(dataRange))
            this.__Regex.Reset();

        // On failure the error is logged and null is returned; this happens before the
        // try/finally, so the saved tail and block are left unchanged.
        try { this.__Regex.Feed(data, isLastBlock); }
        catch (Throwable t)
        {
            AtolaLogger.Write(t);
            return null;
        }

        ArrayList<ArrayList<MatchedArtifact>> matches = new ArrayList<>(this.__Finders.length);

        // One slot per finder, null until that finder yields its first artifact, so results are
        // indexed by finder number.
        for (IHsArtifactsFinder f : this.__Finders) matches.add(null);

        try
        {
            if (this.__AtLeastOneMatch)
            {
                for (int i = 0; i < this.__Matches.length; i++)
                {
                    if (__Matches[i] == 0) continue;

                    data.position(pos).limit(lim);

                    // Slot i holds the match starting at i - 65536 within this block; slot 65546
                    // is offset 10.
                    int fromOffset = i - 65536;
                    int length = __Matches[i] & 0xFFFF;
                    int patternNumber = (__Matches[i] >> 16) & 0xFFFF;
                    int finderNumber = this.__PatternNumberToFinderNumber[patternNumber];
                    int finderPatternNumber = this.__PatternNumberToFinderPatternNumber[patternNumber];
                    // Absolute byte offset counting 512 bytes per LBA: LBA 100 with fromOffset 10
                    // gives 51210.
                    long realOffset = fromOffset + dataRange.LBA() * 512;
                    ByteBuffer match;

                    // The match began in the previous block: fromOffset -10 with length 30 copies
                    // bytes 65526..65535 of the saved tail, then the first 20 bytes of data, into
                    // a new 30-byte buffer.
                    if (fromOffset < 0)
                    {
                        if (this.__Previous65Kb == null)
                            throw new HyperscanException("Negative offset on first block or after reset!");

                        int prevOffset = 65536 + fromOffset;
                        match = ByteBuffer.allocateDirect(length);
                        match.limit(Math.abs(fromOffset));
                        this.__Previous65Kb.position(prevOffset).limit(65536);
                        match.put(this.__Previous65Kb);
                        data.position(pos).limit(pos + length + fromOffset);
                        match.limit(length);
                        match.put(data);
                        match.clear();
                    }
                    else
                    {
                        data.position(pos + fromOffset).limit(data.position() + length);
                        // A match wholly inside this block is a slice of data without copying.
                        match = data.slice();
                    }

                    // The finder receives the whole block, reset to its original window, as well
                    // as the match bytes and its own pattern number.
                    MatchedArtifact artifact = this.__Finders[finderNumber].Match(data, match, realOffset, dataRange,
                            finderPatternNumber, isLastBlock);

                    if (artifact != null)
                    {
                        if (matches.get(finderNumber) == null)
                        {
                            matches.set(finderNumber, new ArrayList<>());
                        }
                        matches.get(finderNumber).add(artifact);
                    }
                }

                return matches;
            }
            else
            {
                data.position(pos).limit(lim);
                // With no matches an empty list is returned rather than one null per finder.
                return Lists.newArrayList();
            }
        }
        finally
        {
            // Runs after the match loop, even when it throws: the last 65536 bytes of the block
            // are kept so the next block can rebuild matches that start here.
            if (this.__Previous65Kb == null)
            {
                this.__Previous65Kb = ByteBuffer.allocateDirect(65536);
            }

            this.__Previous65Kb.clear();
            // Needs at least 65536 bytes before the limit; the put leaves data's position at its
            // limit.
            this.__Previous65Kb.put(data.position(lim - 65536).limit(lim));

            // Compared by IsDataGap on the next call.
            this.__PreviousBlock = dataRange;
        }
    }
}
