/*
 * Keeps one process-wide pool of CopyBuffers cut from a single native ByteBuffer. Configure splits
 * that buffer into equal slices, Allocate hands one out and waits while none is free, and Free or
 * FreeAllIgnoringOwners return buffers and wake the waiters. Every method synchronizes on the
 * single instance, so wait and notifyAll pair on the same monitor. Until Configure runs the free
 * list is empty, so Allocate waits out its timeout and then throws.
 */
package Common.Buffers;

import Common.CopyBufferAllocationException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands out the copy buffers that Configure carves from the controller's native buffers. A taker
 * waits up to ALLOCATE_TIMEOUT_MS for a free one.
 */
public class CopyBufferManager {
    private static final long ALLOCATE_TIMEOUT_MS = 10000;
    private static final CopyBufferManager __Instance = new CopyBufferManager();

    private final List<CopyBuffer> __Free = new ArrayList<>();
    private final List<CopyBuffer> __All = new ArrayList<>();

    public static CopyBufferManager Instance() {
        return __Instance;
    }

    public synchronized void Configure(int count, int bufferBytes, ByteBuffer nativeBuffers) {
        __Free.clear();
        __All.clear();
        for (int i = 0; i < count; i++) {
            // Slice i covers bytes i*bufferBytes up to (i+1)*bufferBytes. With 4096-byte buffers,
            // slice 2 is bytes 8192 to 12288.
            nativeBuffers.limit((i + 1) * bufferBytes).position(i * bufferBytes);
            __All.add(new CopyBuffer(nativeBuffers.slice()));
        }
        // Resets position to 0 and limit to capacity after the slicing.
        nativeBuffers.clear();
        __Free.addAll(__All);
    }

    public synchronized CopyBuffer Allocate() throws CopyBufferAllocationException {
        long deadline = System.currentTimeMillis() + ALLOCATE_TIMEOUT_MS;
        // The condition is checked again after each wake, because notifyAll wakes every waiter and
        // another waiter may take the buffer first. Each wait gets only the time left to the one
        // deadline, so the whole wait never passes 10 seconds.
        while (__Free.isEmpty()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new CopyBufferAllocationException("No free copy buffer");
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                throw new CopyBufferAllocationException("Interrupted");
            }
        }
        // Takes from the end of the list, so the most recently freed buffer is reused first. The
        // clear gives the new owner position 0 and the full limit.
        CopyBuffer buffer = __Free.remove(__Free.size() - 1);
        buffer.Buffer().clear();
        return buffer;
    }

    public synchronized void Free(CopyBuffer buffer) {
        // Null and an already free buffer are ignored, so freeing twice does not list a buffer
        // twice.
        if (buffer != null && !__Free.contains(buffer)) {
            __Free.add(buffer);
            notifyAll();
        }
    }

    /**
     * Returns every configured buffer no matter who holds it, so a buffer still in use can be
     * handed to a second taker.
     */
    public synchronized void FreeAllIgnoringOwners() {
        __Free.clear();
        __Free.addAll(__All);
        notifyAll();
    }
}
