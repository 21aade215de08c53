/*
 * Static helpers shared by the unit. They cover shell calls that find the boot device or remount
 * root, a sleep that keeps the interrupt flag, and conversions between numbers, minutes, hex text,
 * strings and byte buffers. Shell results are logged or stored as ShellHelper returns them, which
 * is standard output joined with standard error, or the reason when the command could not start.
 */
package Common;

import Common.Enums.ATAResult;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.Collection;

public class Helper {
    /**
     * Stays empty until FindBootDevice stores the trimmed findmnt output.
     */
    private static String __BootDevice = "";

    /**
     * Finds the device that the root file system lives on, so that it is known as the unit's own.
     */
    public static void FindBootDevice() {
        // The -n flag drops findmnt's header, and -o SOURCE prints only the device mounted at /.
        __BootDevice = ShellHelper.RunShellCommand("findmnt -n -o SOURCE /").trim();
        AtolaLogger.Write("Boot device: " + __BootDevice);
    }

    public static void RemountRootRW() {
        AtolaLogger.Write(ShellHelper.RunShellCommand("mount -o remount,rw /"));
    }

    public static void RemountRootRO() {
        AtolaLogger.Write(ShellHelper.RunShellCommand("mount -o remount,ro /"));
    }

    public static void ThreadSleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, so the caller can still see an interrupt that cut the
            // sleep short.
            Thread.currentThread().interrupt();
        }
    }

    public static ATAResultWithData ConvertToATAResultWithData(ATAResult result) {
        // The time is 0, and the LBA and count keep their defaults of 0.
        return new ATAResultWithData(result, 0);
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] ConvertToArray(Collection<T> collection, Class<T> type) {
        // The array is sized exactly, so toArray fills it in place instead of making a new one.
        return collection.toArray((T[]) Array.newInstance(type, collection.size()));
    }

    /**
     * 75 minutes give "1 h 15 min".
     */
    public static String ConvertMinutesToString(int minutes) {
        // Under an hour gives minutes only, so 45 gives "45 min". A whole number of hours still
        // shows minutes, so 120 gives "2 h 0 min".
        return minutes < 60 ? minutes + " min" : String.format("%d h %d min", minutes / 60, minutes % 60);
    }

    /**
     * A number with thousands separators: 1234567 gives "1,234,567".
     */
    public static String Fs(long value) {
        return String.format("%,d", value);
    }

    /**
     * The remaining bytes as hex pairs with spaces: "41 42 43".
     */
    public static String ConvertByteBufferToHexStringWithSpaces(ByteBuffer data) {
        StringBuilder result = new StringBuilder();
        // Reads by absolute index from position to limit, so the buffer's position is left
        // unchanged.
        for (int i = data.position(); i < data.limit(); i++) {
            result.append(result.length() == 0 ? "" : " ").append(String.format("%02X", data.get(i)));
        }
        return result.toString();
    }

    /**
     * Hex pairs such as "DE AD BE EF" (spaces optional) as bytes.
     */
    public static byte[] ConvertHexStringToBytes(String hex) {
        String digits = hex.replaceAll("\\s", "");
        // The division rounds down, so an odd digit count drops the last digit: "ABC" gives the
        // single byte 0xAB.
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // A pair that is not hex throws NumberFormatException.
            result[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    public static ByteBuffer ConvertStringToByteBuffer(String text, HelperCharset charset) throws CharacterCodingException {
        // Each call makes a new encoder, and a character the charset cannot encode throws
        // CharacterCodingException instead of being replaced.
        return charset.Charset().newEncoder().encode(CharBuffer.wrap(text));
    }
}
