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
import Common.Helper;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Writes the queued blocks in order until stopped; a block over a copy buffer is written, and
 * reported, a copy buffer at a time.
 */
public class WriteWorker extends DiskWorkerThread {
    private final WritableDisk __Writable;
    private final Queue<BlockWithData> __Cache = new ConcurrentLinkedQueue<>();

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
            BlockWithData block = __Cache.poll();
            if (block == null) {
                Helper.ThreadSleep(10);
                continue;
            }
            CopyBuffer buffer = null;
            try {
                buffer = CopyBufferManager.Instance().Allocate();
                ByteBuffer data = buffer.Buffer();
                for (int done = 0, count; done < block.Count(); done += count) {
                    count = (int) Math.min(BLOCK_SECTORS, block.Count() - done);
                    data.clear().put(block.Data(), done * 512, count * 512);
                    Write(__Writable, block.LBA() + done, data.flip());
                }
            } catch (CopyBufferAllocationException | ATADeviceException e) {
                AtolaLogger.WriteError(e);
            } finally {
                CopyBufferManager.Instance().Free(buffer);
            }
        }
    }

    public DiskResultWithData[] TakeOutAllResults() {
        return TakeOut(__Results, DiskResultWithData.class);
    }
}
