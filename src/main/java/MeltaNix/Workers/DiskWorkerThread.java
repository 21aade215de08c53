package MeltaNix.Workers;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;
import ATADevices.ReadWritable;
import ATADevices.Threading.IDiskWorker;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Helper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * What the disk workers share: a thread on one disk, stopped by a flag, with a queue of block
 * results that the PC takes out, and the read with power cycles and a sector by sector fallback.
 */
abstract class DiskWorkerThread extends Thread implements IDiskWorker {
    /**
     * Sectors in one copy buffer, the most that one read or write moves.
     */
    static final int BLOCK_SECTORS = 4096;
    /**
     * Default for both the read and the ready time-out; subclasses may overwrite __ReadTimeout, as
     * ProcessWithFilesWorker does from its settings.
     */
    static final int READ_TIMEOUT_MS = 10000;

    protected final ATADisk __Disk;
    protected final Queue<DiskResultWithData> __Results = new ConcurrentLinkedQueue<>();
    protected volatile boolean __Stopped;
    int __ReadTimeout = READ_TIMEOUT_MS;
    int __ReadyTimeout = READ_TIMEOUT_MS;
    /**
     * The power cycles that time-outs may cost in the worker's life.
     */
    short __MaxPowerCycles;
    /**
     * Counts over every Read in the worker's life and is never reset. Once __MaxPowerCycles is
     * spent, a time-out goes to the sector by sector path like any other failure.
     */
    private int __PowerCycles;

    DiskWorkerThread(ATADisk disk) {
        __Disk = disk;
    }

    interface Sectors {
        /**
         * Takes count sectors read from lba, or with null data one sector that could not be read
         * and why (ReadError or Timeout); false ends the read.
         */
        boolean Take(long lba, int count, ByteBuffer data, DiskResult error) throws ATADeviceException;
    }

    /**
     * Reads count sectors from lba and hands them to sectors in order: the block at once, or, when a
     * read of several sectors fails, one sector at a time. A time-out power-cycles the disk and
     * reads again while __MaxPowerCycles allows. Answers false when sectors did.
     */
    boolean Read(ATADisk disk, long lba, int count, Sectors sectors) throws ATADeviceException {
        CopyBuffer buffer = disk.ReadSectors(lba, count, IOMode.DMA, __ReadTimeout);
        ATAResult result = buffer.Result();
        // The buffer is freed after Take returns or throws, so Take must copy out any data it
        // keeps. Each retry below reads into a buffer of its own.
        try {
            if (result == ATAResult.ataOk) {
                return sectors.Take(lba, count, buffer.Buffer(), null);
            }
        } finally {
            CopyBufferManager.Instance().Free(buffer);
        }
        // A single sector that still fails is reported as Timeout only for an ataRDYTimeout; any
        // other result is reported as ReadError.
        boolean timeout = result == ATAResult.ataRDYTimeout;
        if (timeout && __PowerCycles < __MaxPowerCycles) {
            __PowerCycles++;
            disk.PowerCycle();
            disk.WaitRDY(__ReadyTimeout);
            // Reads the whole range again after the cycle. __MaxPowerCycles bounds how deep this
            // recursion goes.
            return Read(disk, lba, count, sectors);
        }
        if (count == 1) {
            return sectors.Take(lba, 1, null, timeout ? DiskResult.Timeout : DiskResult.ReadError);
        }
        // Each sector may power-cycle on its own while cycles remain. The first false from Take
        // ends the read.
        for (int i = 0; i < count; i++) {
            if (!Read(disk, lba + i, 1, sectors)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts count sectors of the data that an erase writes and a compare expects, from lba on:
     * the pattern repeated from the start of each sector (zeros when it is empty), or with no
     * pattern each sector's LBA as 8 little-endian bytes, 64 times.
     */
    static void FillSectors(ByteBuffer dest, long lba, int count, byte[] pattern) {
        // dest needs room for count * 512 bytes. Without a pattern, byte i is byte i % 8 of the
        // LBA (lba + i / 512), least significant first. LBA 3 gives 03 00 00 00 00 00 00 00, 64
        // times. With a pattern, i % 512 restarts it at each sector: a 3-byte pattern ends a
        // sector after 2 of its bytes.
        for (int i = 0; i < count * 512; i++) {
            dest.put(pattern == null ? (byte) ((lba + i / 512) >>> i % 8 * 8)
                    : pattern.length == 0 ? 0 : pattern[i % 512 % pattern.length]);
        }
    }

    /**
     * Takes only what is queued while it polls. Items added meanwhile are taken now or left for
     * the next call. An empty queue gives an empty array.
     */
    static <T> T[] TakeOut(Queue<T> queue, Class<T> type) {
        ArrayList<T> taken = new ArrayList<>();
        for (T item; (item = queue.poll()) != null; ) {
            taken.add(item);
        }
        return Helper.ConvertToArray(taken, type);
    }

    /**
     * A count of 0 is allowed; FillEraser uses it for its closing record.
     */
    void AddResult(boolean written, long lba, long count) {
        __Results.add(new DiskResultWithData(written ? DiskResult.Ok : DiskResult.WriteError, lba, count));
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
        // isAlive is also false before start, so a worker never started counts as stopped.
        return !isAlive();
    }
}
