package MeltaNix.Scripts;

public class HyperscanHelpers {
    public static void SetSOMFlags(int[] flags) {
        throw new UnsupportedOperationException();
    }

    public static String HexStringToRegexLiteralsString(String hex) {
        throw new UnsupportedOperationException();
    }
}
