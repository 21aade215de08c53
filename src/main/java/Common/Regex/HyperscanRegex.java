package Common.Regex;

import java.nio.ByteBuffer;

public class HyperscanRegex implements AutoCloseable {
    public static HyperscanRegex Create(String[] patterns, HyperscanCallback[] callbacks,
                                        HyperscanExpressionExtensions[] extensions, int[] flags) throws HyperscanException {
        throw new UnsupportedOperationException();
    }

    public void Compile() throws HyperscanException {
    }

    public void Reset() throws HyperscanException {
    }

    public void Feed(ByteBuffer data, boolean isLastBlock) throws HyperscanException {
    }

    @Override
    public void close() {
    }
}
