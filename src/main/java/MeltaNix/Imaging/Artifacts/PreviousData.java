package MeltaNix.Imaging.Artifacts;

import java.nio.ByteBuffer;

/**
 * The tail of the data fed so far, at most length bytes, kept at the end of a length-byte window so
 * that a match reaching back before the current block can take its head from here.
 */
class PreviousData {
    private final byte[] __Window;
    private int __Size;

    PreviousData(int length) {
        __Window = new byte[length];
    }

    /**
     * Only the size is forgotten; the old bytes stay but are no longer counted.
     */
    void Clear() {
        __Size = 0;
    }

    /**
     * Keeps the last bytes of the remaining data (and of earlier data if it is shorter than the
     * window); data's position is left alone.
     */
    void PushData(ByteBuffer data) {
        int length = __Window.length;
        int count = Math.min(data.remaining(), length);
        // e.g. window 10, 6 bytes kept, 7 new: the last 3 old bytes move to 0..2, the new ones
        // fill 3..9, size becomes 10.
        int kept = Math.min(__Size, length - count);
        System.arraycopy(__Window, length - kept, __Window, length - kept - count, kept);
        // A duplicate, so data's position and limit are untouched.
        data.duplicate().position(data.limit() - count).get(__Window, length - count, count);
        __Size = kept + count;
    }

    boolean IsEmpty() {
        return __Size == 0;
    }

    /**
     * Fills match's remaining bytes from the window from offset on: a negative offset counts back
     * from the end of the data (-30 is its last 30 bytes), any other from the window's start.
     */
    void CopyToMatch(ByteBuffer match, int offset) {
        match.put(__Window, offset < 0 ? __Window.length + offset : offset, match.remaining());
    }

    int Size() {
        return __Size;
    }
}
