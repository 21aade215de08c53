package MeltaNix.Workers;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.ReadWritable;
import ATADevices.Threading.IDiskWorker;
import ATADevices.WritableDisk;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Helper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * What the fill eraser, the compare and the write worker share: a thread on one disk, stopped by a
 * flag, with a queue of block results that the PC takes out.
 */
abstract class DiskWorkerThread extends Thread implements IDiskWorker {
    /**
     * Sectors in one copy buffer, the most that one read or write moves.
     */
    static final int BLOCK_SECTORS = 4096;

    protected final ATADisk __Disk;
    protected final Queue<DiskResultWithData> __Results = new ConcurrentLinkedQueue<>();
    protected volatile boolean __Stopped;

    DiskWorkerThread(ATADisk disk) {
        __Disk = disk;
    }

    /**
     * Puts count sectors of the data that an erase writes and a compare expects, from lba on:
     * the pattern repeated from the start of each sector, or with no pattern each sector's LBA as
     * 8 little-endian bytes, 64 times.
     */
    static void FillSectors(ByteBuffer dest, long lba, int count, byte[] pattern) {
        for (int i = 0; i < count * 512; i++) {
            dest.put(pattern != null ? pattern[i % 512 % pattern.length] : (byte) ((lba + i / 512) >>> i % 8 * 8));
        }
    }

    static <T> T[] TakeOut(Queue<T> queue, Class<T> type) {
        ArrayList<T> taken = new ArrayList<>();
        for (T item; (item = queue.poll()) != null; ) {
            taken.add(item);
        }
        return Helper.ConvertToArray(taken, type);
    }

    /**
     * Writes the remaining whole sectors of data at lba and queues the result of the block.
     */
    void Write(WritableDisk disk, long lba, ByteBuffer data) throws ATADeviceException {
        long count = data.remaining() / 512;
        ATAResult result = disk.WriteSectors(lba, data);
        __Results.add(new DiskResultWithData(result == ATAResult.ataOk ? DiskResult.Ok : DiskResult.WriteError, lba, count));
    }

    @Override
    public ReadWritable Device() {
        return __Disk;
    }

    @Override
    public void Stop() {
        __Stopped = true;
    }

    /**
     * True once the thread has ended (stopped or done).
     */
    @Override
    public boolean IsStopped() {
        return !isAlive();
    }
}
