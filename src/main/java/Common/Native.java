package Common;

import java.nio.ByteBuffer;

public class Native {
    /**
     * The absolute index in data, at or after from, where the needle's bytes (index 0 to its
     * limit) start, or -1.
     */
    public static int FindSubsequence(ByteBuffer data, int from, ByteBuffer needle) {
        // The needle is read from index 0 to its limit, whatever its position.
        int length = needle.limit();
        // A negative from starts at 0. An empty needle matches at from when from is within the
        // limit. A needle longer than the data gives -1.
        for (int i = Math.max(from, 0); i <= data.limit() - length; i++) {
            int j = 0;
            while (j < length && data.get(i + j) == needle.get(j)) {
                j++;
            }
            if (j == length) {
                return i;
            }
        }
        return -1;
    }
}
