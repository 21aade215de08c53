package MeltaNix.Imaging.Artifacts;

import Common.AtolaLogger;
import Common.Block;
import Common.HelperCharset;
import Common.Pair;
import Common.Regex.HyperscanCallback;
import Common.Regex.HyperscanException;
import Common.Regex.HyperscanExpressionExtensions;
import Common.Regex.HyperscanRegex;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;

/**
 * The artifact search of one run: the searchers that have something to search, over one deque of
 * records. Blocks of up to 4096 sectors (the searchers' match tables) are fed in disk order.
 */
public class ArtifactsFacade implements AutoCloseable {
    private final ArtifactsDeque __Deque = new ArtifactsDeque();
    private final ArrayList<IArtifactsSearcher> __Searchers = new ArrayList<>();

    /**
     * Searchers are made only for what was asked; with nothing asked, Feed does nothing.
     */
    public ArtifactsFacade(ArrayList<String> regexes, ArrayList<String> somRegexes, ArrayList<String> keywords,
                           HelperCharset keywordsCharset, boolean exif)
            throws HyperscanException, CharacterCodingException {
        try {
            if (!regexes.isEmpty() || !keywords.isEmpty()) {
                __Searchers.add(new HyperscanSearcher(regexes, keywords, keywordsCharset, __Deque));
            }
            if (!somRegexes.isEmpty()) {
                __Searchers.add(new HyperscanSOMSearcher(somRegexes, __Deque));
            }
        } catch (Exception e) {
            close();
            throw e;
        }
        if (exif) {
            __Searchers.add(new ExifGpsSearcher());
        }
    }

    /**
     * The index and Hyperscan's message of each expression that does not compile.
     */
    @SuppressWarnings("unchecked")
    public static Pair<Integer, String>[] ValidateExpressions(String[] expressions) {
        ArrayList<Pair<Integer, String>> errors = new ArrayList<>();
        for (int i = 0; i < expressions.length; i++) {
            // Each expression is compiled alone, so one bad expression does not hide the others'
            // errors.
            try (HyperscanRegex regex = HyperscanRegex.Create(new String[]{expressions[i]},
                    new HyperscanCallback[1], HyperscanExpressionExtensions.Empty(1), new int[1])) {
                regex.Compile();
            } catch (HyperscanException e) {
                errors.add(new Pair<>(i, e.getMessage()));
            }
        }
        // Empty when every expression compiles.
        return errors.toArray(new Pair[0]);
    }

    /**
     * Header of 14 bytes (type, offset, charset, length), then the match's bytes.
     */
    static void SerializeMatch(ByteBuffer dest, Common.ArtifactType type, long globalMatchByteOffset,
                               HelperCharset charset, ByteBuffer match) {
        // 1 + 8 + 1 + 4 = 14 header bytes; type and charset go as ordinals, so reordering either
        // enum changes the records.
        dest.put((byte) type.ordinal()).putLong(globalMatchByteOffset).put((byte) charset.ordinal())
                .putInt(match.remaining()).put(match);
    }

    /**
     * Every searcher sees the data as it came; searchers move its position and limit.
     */
    public void Feed(ByteBuffer data, Block range, boolean isLastBlock) {
        int position = data.position();
        int limit = data.limit();
        for (IArtifactsSearcher searcher : __Searchers) {
            try {
                searcher.Feed(data, range, isLastBlock, __Deque);
            } catch (HyperscanException e) {
                // A failing searcher is logged, and the others still get the block.
                AtolaLogger.WriteError(e);
            } finally {
                // Restored after every searcher, also after one that throws.
                data.limit(limit).position(position);
            }
        }
    }

    public ByteBuffer Flush() {
        return __Deque.Flush();
    }

    public void Stop() {
        __Deque.Stop();
    }

    @Override
    public void close() {
        // Only closable searchers are closed; one failing close does not keep the others open.
        for (IArtifactsSearcher searcher : __Searchers) {
            try {
                if (searcher instanceof AutoCloseable) {
                    ((AutoCloseable) searcher).close();
                }
            } catch (Exception e) {
                AtolaLogger.WriteError(e);
            }
        }
    }
}
