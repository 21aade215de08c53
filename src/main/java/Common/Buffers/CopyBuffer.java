package Common.Buffers;

import Common.Enums.ATAResult;

import java.nio.ByteBuffer;

/**
 * One copy buffer carved from the controller's native memory, with the result of the command that
 * filled it.
 */
public class CopyBuffer {
    /**
     * A slice of the shared native memory, with a position and limit of its own.
     */
    private final ByteBuffer __Memory;
    /**
     * Starts as ataOk, so a buffer whose result is never set reads as a success.
     */
    private ATAResult __Result = ATAResult.ataOk;

    CopyBuffer(ByteBuffer memory) {
        __Memory = memory;
    }

    /**
     * The whole buffer; a read leaves position 0 and the limit at the end of the data.
     */
    public ByteBuffer Buffer() {
        return __Memory;
    }

    public ATAResult Result() {
        return __Result;
    }

    public void SetResult(ATAResult result) {
        __Result = result;
    }
}
