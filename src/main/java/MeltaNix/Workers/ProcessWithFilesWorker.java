package MeltaNix.Workers;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;
import ATADevices.ReadWritable;
import ATADevices.Threading.IDiskWorker;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Enums.ProcessWithFilesType;
import Common.Helper;
import Common.ProcessedFile;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Checks or copies the files that the PC sends, each as pairs of first LBA and sector count, and
 * numbers them from the start index in the order they arrive. Runs until stopped.
 */
public class ProcessWithFilesWorker extends Thread implements IDiskWorker {
    /**
     * Most sectors a read asks for: one copy buffer.
     */
    private static final int BLOCK_SIZE = 4096;

    private final ATADisk __Disk;
    private final ProcessWithFilesType __Type;
    private final int __Timeout;
    private final LinkedBlockingQueue<Long[]> __Files = new LinkedBlockingQueue<>();
    private final ArrayList<ProcessedFile> __Results = new ArrayList<>();
    private int __NextNumber;
    private volatile boolean __StopRequested;
    private volatile boolean __Suspended;

    /**
     * settings[0] is the read time-out in milliseconds.
     */
    public ProcessWithFilesWorker(ATADisk disk, int index, ProcessWithFilesType type, int[] settings) {
        __Disk = disk;
        __NextNumber = index;
        __Type = type;
        __Timeout = settings[0];
    }

    @Override
    public void run() {
        try {
            while (!__StopRequested) {
                Long[] file = __Files.poll(100, TimeUnit.MILLISECONDS);
                if (file != null) {
                    ProcessFile(file);
                }
            }
        } catch (InterruptedException | ATADeviceException e) {
            AtolaLogger.WriteError(e);
        }
    }

    private void ProcessFile(Long[] ranges) throws ATADeviceException {
        long sectors = 0;
        for (int i = 1; i < ranges.length; i += 2) {
            sectors += ranges[i];
        }
        ByteBuffer data = __Type == ProcessWithFilesType.Copy ? ByteBuffer.allocate((int) sectors * 512) : null;
        long bad = 0;
        for (int i = 0; i < ranges.length; i += 2) {
            for (long lba = ranges[i], end = lba + ranges[i + 1]; lba < end; lba += BLOCK_SIZE) {
                while (__Suspended && !__StopRequested) {
                    Helper.ThreadSleep(10);
                }
                if (__StopRequested) {
                    return;
                }
                bad += Read(lba, (int) Math.min(BLOCK_SIZE, end - lba), data);
            }
        }
        synchronized (__Results) {
            __Results.add(new ProcessedFile(__NextNumber++, bad, data == null ? null : data.array()));
        }
    }

    /**
     * Reads the sectors, appending them to data when copying, and answers how many could not be
     * read. After a failed read each sector is read alone; an unreadable one gives zeros.
     */
    private int Read(long lba, int count, ByteBuffer data) throws ATADeviceException {
        CopyBuffer buffer = __Disk.ReadSectors(lba, count, IOMode.DMA, __Timeout);
        try {
            if (buffer.Result() == ATAResult.ataOk) {
                if (data != null) {
                    data.put(buffer.Buffer());
                }
                return 0;
            }
        } finally {
            CopyBufferManager.Instance().Free(buffer);
        }
        if (count == 1) {
            if (data != null) {
                data.put(new byte[512]);
            }
            return 1;
        }
        int bad = 0;
        for (int i = 0; i < count; i++) {
            bad += Read(lba + i, 1, data);
        }
        return bad;
    }

    /**
     * Holds the worker before its next block until Resume.
     */
    public void Suspend() {
        __Suspended = true;
    }

    public void Resume() {
        __Suspended = false;
    }

    public void AddFilesToProcessList(ArrayList<Long[]> files) {
        __Files.addAll(files);
    }

    /**
     * The files done since the last call.
     */
    public ArrayList<ProcessedFile> TakeOutResults() {
        synchronized (__Results) {
            ArrayList<ProcessedFile> result = new ArrayList<>(__Results);
            __Results.clear();
            return result;
        }
    }

    public ReadWritable Device() {
        return __Disk;
    }

    public void Stop() {
        __StopRequested = true;
    }

    public boolean IsStopped() {
        return getState() == State.TERMINATED;
    }
}
