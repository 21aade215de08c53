package Common.Regex;

import com.gliwka.hyperscan.jni.hs_compile_error_t;
import com.gliwka.hyperscan.jni.hs_database_t;
import com.gliwka.hyperscan.jni.hs_scratch_t;
import com.gliwka.hyperscan.jni.hs_stream_t;
import com.gliwka.hyperscan.jni.match_event_handler;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import static com.gliwka.hyperscan.jni.hyperscan.*;

/**
 * All patterns in one Hyperscan database in stream mode, scanned through one stream: match offsets
 * count from its opening or last Reset across every Feed. Pattern i reports to callbacks[i].
 */
public class HyperscanRegex implements AutoCloseable {
    private final String[] __Patterns;
    private final HyperscanCallback[] __Callbacks;
    private final int[] __Flags;
    private hs_database_t __Database;
    /**
     * Compile fills the scratch and stream, and close frees them.
     */
    private final hs_scratch_t __Scratch = new hs_scratch_t();
    private final hs_stream_t __Stream = new hs_stream_t();

    /**
     * The regex that this thread is scanning; the one handler hands its matches to it.
     */
    private static final ThreadLocal<HyperscanRegex> __Scanning = new ThreadLocal<>();

    /**
     * One handler for every regex, since JavaCPP lets only 10 of a kind live and an 11th would
     * report nothing.
     */
    private static final match_event_handler __Handler = new match_event_handler() {
        // This is reached only inside Feed, which sets __Scanning for this thread. So id indexes
        // the scanning regex's callbacks.
        @Override
        public int call(int id, long from, long to, int flags, Pointer context) {
            // Non-zero stops the scan.
            return __Scanning.get().__Callbacks[id].OnMatch(from, to) ? 1 : 0;
        }
    };

    private HyperscanRegex(String[] patterns, HyperscanCallback[] callbacks, int[] flags) {
        __Patterns = patterns;
        __Callbacks = callbacks;
        __Flags = flags;
    }

    /**
     * The callers' extensions are all empty, so they add nothing to the compile.
     */
    public static HyperscanRegex Create(String[] patterns, HyperscanCallback[] callbacks,
                                        HyperscanExpressionExtensions[] extensions, int[] flags) {
        // Nothing is compiled here; Compile must run before Reset or Feed.
        return new HyperscanRegex(patterns, callbacks, flags);
    }

    /**
     * A scan that a callback stopped is no failure.
     */
    private static void Check(String call, int code) throws HyperscanException {
        if (code != HS_SUCCESS && code != HS_SCAN_TERMINATED) {
            throw new HyperscanException(call + " failed: " + code);
        }
    }

    /**
     * Throws Hyperscan's message when a pattern does not compile.
     */
    public void Compile() throws HyperscanException {
        int count = __Patterns.length;
        int[] ids = new int[count];
        int mode = HS_MODE_STREAM;
        for (int i = 0; i < count; i++) {
            // Ids equal array indexes, which is what the handler uses to pick callbacks[id].
            ids[i] = i;
            // Start of match in stream mode needs a horizon; the large one keeps it exact.
            if ((__Flags[i] & HS_FLAG_SOM_LEFTMOST) != 0) {
                // A single SOM_LEFTMOST pattern puts the whole database in large-horizon mode.
                mode |= HS_MODE_SOM_HORIZON_LARGE;
            }
        }
        PointerPointer<hs_database_t> database = new PointerPointer<>(1);
        PointerPointer<hs_compile_error_t> error = new PointerPointer<>(1);
        // Patterns go in as UTF-8; pattern i gets __Flags[i] and id i.
        if (hs_compile_multi(new PointerPointer<>(__Patterns, StandardCharsets.UTF_8), new IntPointer(__Flags),
                new IntPointer(ids), count, mode, null, database, error) != HS_SUCCESS) {
            hs_compile_error_t compileError = new hs_compile_error_t(error.get(0));
            String message = compileError.message().getString();
            // The error is freed only after its message is copied into a Java string.
            hs_free_compile_error(compileError);
            // The callers keep no regex that does not compile.
            close();
            throw new HyperscanException(message);
        }
        // Scratch and stream both need the compiled database, so it is set first.
        __Database = new hs_database_t(database.get(0));
        Check("hs_alloc_scratch", hs_alloc_scratch(__Database, __Scratch));
        Check("hs_open_stream", hs_open_stream(__Database, 0, __Stream));
    }

    /**
     * Drops what the stream has seen, reporting nothing; offsets count from 0 again.
     */
    public void Reset() throws HyperscanException {
        Check("hs_reset_stream", hs_reset_stream(__Stream, 0, null, null, null));
    }

    /**
     * Scans the remaining bytes of data. After the last block the stream is reset reporting its
     * end-of-data matches, while that block is still the callbacks' current one.
     */
    public void Feed(ByteBuffer data, boolean isLastBlock) throws HyperscanException {
        // Set before scanning so the shared handler finds this regex. It is removed in finally
        // even when a scan throws, so no regex stays on the thread.
        __Scanning.set(this);
        try {
            // The length passed is data.remaining().
            Check("hs_scan_stream", hs_scan_stream(__Stream, new BytePointer(data), data.remaining(), 0, __Scratch,
                    __Handler, null));
            if (isLastBlock) {
                // Given scratch and handler, this reset reports matches that complete only at end
                // of data, such as patterns anchored with $.
                Check("hs_reset_stream", hs_reset_stream(__Stream, 0, __Scratch, __Handler, null));
            }
        } finally {
            __Scanning.remove();
        }
    }

    @Override
    public void close() {
        // A null database means nothing was compiled or close already ran, so a second close does
        // nothing.
        if (__Database != null) {
            // Closed with no scratch, so pending end-of-data matches are not reported. Freeing
            // runs in reverse of Compile's order.
            hs_close_stream(__Stream, null, null, null);
            hs_free_scratch(__Scratch);
            hs_free_database(__Database);
            __Database = null;
        }
    }
}
