/*
 * Searches blocks for regexes and charset-encoded keywords in one Hyperscan database compiled
 * without start-of-match flags, and queues each hit to an artifacts deque from inside the match
 * callback. Keywords become byte-literal patterns, with word boundaries where their end bytes are
 * word characters, and are numbered after the regexes. Since only end offsets are reported, each
 * callback derives the match length (the keyword's byte count, or MATCH_MAX_LENGTH for regexes)
 * and cuts a window with MATCH_OVERLAP margins from __CurrentData or the previous data. It then
 * writes a Regex record keyed by end offset or a Keyword record keyed by start offset. BeforeFeed
 * must set __CurrentData before the block is fed.
 */
package MeltaNix.Imaging.Artifacts;

import Common.AtolaLogger;
import Common.Block;
import Common.Helper;
import Common.HelperCharset;
import Common.Regex.HyperscanCallback;
import Common.Regex.HyperscanException;
import Common.Regex.HyperscanExpressionExtensions;
import Common.Regex.HyperscanRegex;

import MeltaNix.Scripts.HyperscanHelpers;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;

class HyperscanSearcher extends HyperscanSearcherBase
{
    /**
     * Block being fed, set by BeforeFeed; callbacks read it and move its position and limit while
     * the feed runs.
     */
    private ByteBuffer __CurrentData;

    /**
     * Patterns hold the regexes first and the keywords after them, so a pattern number at or above
     * this index is a keyword.
     */
    private final int __KeywordsStartIndex;

    private final RegexSerializer __RegexSerializer = new RegexSerializer();

    private final KeywordSerializer __KeywordsSerializer = new KeywordSerializer();

    /**
     * Instantiates HyperscanSearcher
     * @param regexes - list of regex patterns. Must be Hyperscan compatible
     * @param keywords - list of unicode keywords.
     * @param keywordsCharset - keyword charset (UTF-16, UTF-8...)
     * @param artifacts - Deque for sending matches
     * @throws HyperscanException
     */
    HyperscanSearcher(ArrayList<String> regexes, ArrayList<String> keywords, HelperCharset keywordsCharset,
                      ArtifactsDeque artifacts) throws HyperscanException, CharacterCodingException
    {
        super(artifacts, MATCH_ACTUAL_LENGTH);
        Preconditions.checkNotNull(regexes);
        Preconditions.checkNotNull(keywords);
        Preconditions.checkNotNull(keywordsCharset);
        Preconditions.checkNotNull(artifacts);
        // Regex numbers are written as shorts in records, so the count must stay below
        // Short.MAX_VALUE.
        Preconditions.checkArgument(regexes.size() < Short.MAX_VALUE);
        Preconditions.checkArgument(keywords.size() < Short.MAX_VALUE);

        this.__Patterns = CreatePatterns(regexes, keywords, keywordsCharset);
        this.__KeywordsStartIndex = regexes.size();
        final int size = this.__Patterns.length;
        this.__Regex = HyperscanRegex.Create(this.__Patterns, this.CreateCallbacks(size),
                HyperscanExpressionExtensions.Empty(size), GetRegexFlags(size));
        this.__Regex.Compile();
    }

    /**
     * Record layout: type byte, 2-byte regex number, 8-byte end offset, then the window bytes with
     * no length field; the end is stored because the start is not reported.
     */
    private class RegexSerializer extends ArtifactsDeque.AbstractMatchSerializer
    {
        short RegexNumber;
        long ToByte;
        ByteBuffer Match;

        @Override
        void Serialize(ByteBuffer dest)
        {
            dest.put((byte)ArtifactType.Regex.ordinal());
            dest.putShort(this.RegexNumber);
            dest.putLong(this.ToByte);
            dest.put(this.Match);
        }

        @Override
        int MatchSize() {
            return 11 + this.Match.remaining();
        }
    }

    /**
     * Record layout: type byte, 8-byte start offset, 2-byte window length, then the bytes, 11
     * header bytes in all.
     */
    private class KeywordSerializer extends ArtifactsDeque.AbstractMatchSerializer
    {
        long FromByte;
        ByteBuffer Match;

        @Override
        void Serialize(ByteBuffer dest)
        {
            dest.put((byte)ArtifactType.Keyword.ordinal());
            dest.putLong(this.FromByte);
            dest.putShort((short)this.Match.remaining());
            dest.put(this.Match);
        }

        @Override
        int MatchSize() {
            return 11 + this.Match.remaining();
        }
    }

    /**
     * Without start offsets the length must be derived. For a keyword it is the pattern without
     * its \b markers divided by 4, each byte filling four pattern characters: a 16-character
     * pattern with both markers gives (16 - 4) / 4 = 3. Regexes get MATCH_MAX_LENGTH.
     */
    private int GetMatchLength(int patternNumber)
    {
        if (patternNumber >= this.__KeywordsStartIndex)
            return this.__Patterns[patternNumber].replace("\\b", "").length() / 4;
        else
            return MATCH_MAX_LENGTH;
    }

    private String[] CreatePatterns(ArrayList<String> regexes, ArrayList<String> keywords, HelperCharset keywordsCharset)
            throws CharacterCodingException
    {
        ArrayList<String> result = new ArrayList<>();
        result.addAll(regexes);
        for (String word : keywords)
        {
            Preconditions.checkNotNull(word);
            Preconditions.checkArgument(word.length() > 0);

            // The keyword is encoded in the given charset and turned into a byte-literal pattern,
            // so it matches exactly those bytes.
            ByteBuffer bytes = Helper.ConvertStringToByteBuffer(word, keywordsCharset);
            String hexWord = Helper.ConvertByteBufferToHexStringWithSpaces(bytes);
            String regex = HyperscanHelpers.HexStringToRegexLiteralsString(hexWord);
            // Word boundaries keep keywords from matching inside longer words. Hyperscan tests them
            // on bytes, so one stands only beside an end byte that is a word character: a keyword
            // such as "#tag", or one in UTF-16 whose zero bytes are none, is not missed.
            regex = (IsWordByte(bytes.get(0)) ? "\\b" : "") + regex
                    + (IsWordByte(bytes.get(bytes.limit() - 1)) ? "\\b" : "");
            result.add(regex);
        }
        return result.toArray(new String[result.size()]);
    }

    private static boolean IsWordByte(byte b)
    {
        // A negative byte casts to a char from 0xFF80 up, which \w does not match without Unicode
        // classes, so only ASCII letters, digits and underscore count.
        return String.valueOf((char) b).matches("\\w");
    }

    static int[] GetRegexFlags(int size)
    {
        // All-zero flags, so no start of match; callbacks expect from to be 0 and work from the
        // end offset alone.
        return new int[size];
    }

    private HyperscanCallback[] CreateCallbacks(int count)
    {
        HyperscanCallback[] callbacks = new HyperscanCallback[count];
        for (int i = 0; i < callbacks.length; i++)
        {
            final int patternNumber = i;
            callbacks[i] = new HyperscanCallback()
            {
                @Override
                public boolean OnMatch(long from, long toExclusive)
                {
                    if (from != 0)
                    {
                        AtolaLogger.Write(String.format("Hyperscan callback: from offset not equals zero. %d", from));
                        // The only path that returns true; every other path returns false.
                        return true;
                    }

                    long realTo = -1;
                    int pos = __CurrentData.position();
                    int lim = __CurrentData.limit();
                    int length = GetMatchLength(patternNumber);
                    try
                    {
                        // The block-relative end is moved out by one overlap, and the start is put
                        // length plus both margins before it: end 100, length 3 and overlap 20
                        // give the window 77..120.
                        int relativeToOverlapped = (int) ((toExclusive
                                - (__CurrentDataBaseOffset - __ContinuousDataBaseOffset))) + MATCH_OVERLAP;
                        int relativeFromOverlapped = relativeToOverlapped - (length + 2 * MATCH_OVERLAP);
                        // The window must end within the block's limit and start no further back
                        // than the retained previous data reaches.
                        if (relativeToOverlapped > __CurrentData.limit()
                                || (relativeFromOverlapped + __PreviousData.Size() < 0))
                        {
                            // only the overlap margin is out of reach: skip silently
                            if (!((relativeToOverlapped - MATCH_OVERLAP <= __CurrentData.limit())
                                    && (relativeFromOverlapped + __PreviousData.Size() + MATCH_OVERLAP >= 0)))
                            {
                                AtolaLogger.WriteError(String.format(
                                        "Unexpected to-offset. Pattern number: %d, to:%d, __CurrentDataBaseOffset: %d, __ContinuousDataBaseOffset: %d",
                                        patternNumber, toExclusive, __CurrentDataBaseOffset, __ContinuousDataBaseOffset));
                            }
                            return false;
                        }

                        ByteBuffer match;
                        if (relativeFromOverlapped < 0)
                        {
                            // On the first block nothing precedes offset 0, so such a match is
                            // dropped.
                            if (__CurrentDataBaseOffset == 0)
                                return false;

                            if (__PreviousData.IsEmpty())
                                throw new HyperscanException("Negative offset  after reset.");

                            // The window's first -relativeFromOverlapped bytes come from the
                            // previous data and the rest from the start of the block.
                            match = ByteBuffer.allocateDirect(length + 2 * MATCH_OVERLAP);
                            match.limit(-relativeFromOverlapped);
                            __PreviousData.CopyToMatch(match, relativeFromOverlapped);
                            __CurrentData.position(pos).limit(pos + length + 2 * MATCH_OVERLAP + relativeFromOverlapped);
                            match.limit(length + 2 * MATCH_OVERLAP);
                            match.put(__CurrentData);
                            match.clear();
                        }
                        else
                        {
                            __CurrentData.position(relativeFromOverlapped).limit(relativeToOverlapped);
                            match = __CurrentData.slice();
                        }

                        // Absolute end of the match itself, without the trailing margin.
                        realTo = relativeToOverlapped + __CurrentDataBaseOffset - MATCH_OVERLAP;
                        if (patternNumber >= __KeywordsStartIndex)
                        {
                            // The keyword length goes into a short field, so longer keywords are
                            // dropped.
                            if (length > Short.MAX_VALUE) return false;

                            long realFrom = realTo - length;
                            __KeywordsSerializer.FromByte = realFrom;
                            __KeywordsSerializer.Match = match;
                            __Deque.AddOne(__KeywordsSerializer);
                        }
                        else
                        {
                            // The shared regex serializer is refilled for this match just before
                            // AddOne.
                            __RegexSerializer.RegexNumber = (short) patternNumber;
                            __RegexSerializer.ToByte = realTo;
                            __RegexSerializer.Match = match;
                            __Deque.AddOne(__RegexSerializer);
                        }
                    }
                    catch (Throwable ex)
                    {
                        // realTo is still -1 here if the failure came before it was computed.
                        AtolaLogger.Write(String.format("Match handler failed. Pattern: %d, LBA: %d, offset: %d",
                                patternNumber, realTo / 512, realTo & 511));
                        AtolaLogger.WriteError(ex);

                    }
                    finally
                    {
                        // Restores the window on every exit, since the next callback reads
                        // position and limit again.
                        __CurrentData.position(pos).limit(lim);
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
        // Callbacks run during the feed and read the block from here, so it must be set before the
        // block is fed.
        this.__CurrentData = data;
        return true;
    }

    @Override
    public void close()
            throws Exception
    {
        this.__Regex.close();
    }
}
