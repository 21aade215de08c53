/*
 * Writes blocks that the PC queues with PutBlockToWriteCache. For each block, run allocates a copy
 * buffer and copies the block into it up to BLOCK_SECTORS at a time, writing each chunk. It then
 * adds one result for the whole block to the results queue, which TakeOutAllResults drains.
 */
package MeltaNix.Workers;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.WritableDisk;
import Common.AtolaLogger;
import Common.BlockWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Writes the queued blocks in order until stopped, a copy buffer at a time, and reports each block
 * once (WriteError when any part failed).
 */
public class WriteWorker extends DiskWorkerThread {
    private final WritableDisk __Writable;
    private final LinkedBlockingQueue<BlockWithData> __Cache = new LinkedBlockingQueue<>();

    public WriteWorker(ATADisk disk) {
        super(disk);
        __Writable = new WritableDisk(disk);
    }

    public void PutBlockToWriteCache(BlockWithData block) {
        __Cache.add(block);
    }

    @Override
    public void run() {
        while (!__Stopped) {
            CopyBuffer buffer = null;
            try {
                // Waiting at most 100 ms lets the loop see Stop even while the cache stays empty.
                BlockWithData block = __Cache.poll(100, TimeUnit.MILLISECONDS);
                if (block == null) {
                    continue;
                }
                buffer = CopyBufferManager.Instance().Allocate();
                ByteBuffer data = buffer.Buffer();
                boolean written = true;
                for (int done = 0, count; done < block.Count(); done += count) {
                    count = (int) Math.min(BLOCK_SECTORS, block.Count() - done);
                    // A 10000-sector block goes as 4096 sectors from byte 0, 4096 from byte
                    // 2097152, then 1808 from byte 4194304.
                    data.clear().put(block.Data(), done * 512, count * 512);
                    // &= lets the later chunks still be written after one fails, while that one
                    // failure turns the block's result into WriteError.
                    written &= __Writable.WriteSectors(block.LBA() + done, data.flip()) == ATAResult.ataOk;
                }
                AddResult(written, block.LBA(), block.Count());
            } catch (InterruptedException | CopyBufferAllocationException | ATADeviceException e) {
                AtolaLogger.WriteError(e);
            } finally {
                // Also runs on the continue after an empty poll, when buffer is still null.
                CopyBufferManager.Instance().Free(buffer);
            }
        }
    }

    public DiskResultWithData[] TakeOutAllResults() {
        return TakeOut(__Results, DiskResultWithData.class);
    }
}
