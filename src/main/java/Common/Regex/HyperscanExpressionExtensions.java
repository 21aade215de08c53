package Common.Regex;

import java.util.Arrays;

/**
 * Extended parameters of one expression (Hyperscan's hs_expr_ext); an empty one sets none, so the
 * expression compiles as it is written.
 */
public class HyperscanExpressionExtensions {
    public static HyperscanExpressionExtensions[] Empty(int count) {
        HyperscanExpressionExtensions[] result = new HyperscanExpressionExtensions[count];
        // Every slot holds the one same instance.
        Arrays.fill(result, new HyperscanExpressionExtensions());
        return result;
    }
}
