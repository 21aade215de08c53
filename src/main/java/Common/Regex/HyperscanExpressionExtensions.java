package Common.Regex;

public class HyperscanExpressionExtensions {
    public static HyperscanExpressionExtensions[] Empty(int count) {
        throw new UnsupportedOperationException();
    }
}
