package MeltaNix.Scripts;

import Common.Helper;

import static com.gliwka.hyperscan.jni.hyperscan.HS_FLAG_SOM_LEFTMOST;

public class HyperscanHelpers {
    /**
     * Asks every pattern for its start of match.
     */
    public static void SetSOMFlags(int[] flags) {
        for (int i = 0; i < flags.length; i++) {
            // OR keeps any flag already set on the pattern.
            flags[i] |= HS_FLAG_SOM_LEFTMOST;
        }
    }

    /**
     * "73 65" gives "\x73\x65": four characters a byte, as HyperscanSearcher counts them.
     */
    public static String HexStringToRegexLiteralsString(String hex) {
        StringBuilder result = new StringBuilder();
        for (byte b : Helper.ConvertHexStringToBytes(hex)) {
            // %X formats a negative byte as unsigned, so 0xFF gives "\xFF", always two digits.
            result.append(String.format("\\x%02X", b));
        }
        return result.toString();
    }
}
