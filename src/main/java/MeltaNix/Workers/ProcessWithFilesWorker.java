package MeltaNix.Workers;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import Common.AtolaLogger;
import Common.Enums.ProcessWithFilesType;
import Common.Helper;
import Common.ProcessedFile;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Checks or copies the files that the PC sends, each as pairs of first LBA and sector count, and
 * numbers them from the start index in the order they arrive. Runs until stopped.
 */
public class ProcessWithFilesWorker extends DiskWorkerThread {
    private final ProcessWithFilesType __Type;
    /**
     * Each element holds pairs of first LBA and sector count.
     */
    private final LinkedBlockingQueue<Long[]> __Files = new LinkedBlockingQueue<>();
    private final Queue<ProcessedFile> __FilesDone = new ConcurrentLinkedQueue<>();
    private int __NextNumber;
    private volatile boolean __Suspended;

    /**
     * settings[0] is the read time-out in milliseconds.
     */
    public ProcessWithFilesWorker(ATADisk disk, int index, ProcessWithFilesType type, int[] settings) {
        super(disk);
        __NextNumber = index;
        __Type = type;
        // settings must hold at least one element.
        __ReadTimeout = settings[0];
    }

    @Override
    public void run() {
        try {
            while (!__Stopped) {
                // The 100 ms poll lets a Stop end an idle worker within about that time.
                Long[] file = __Files.poll(100, TimeUnit.MILLISECONDS);
                if (file != null) {
                    ProcessFile(file);
                }
            }
        } catch (InterruptedException | ATADeviceException e) {
            // Any exception ends the thread; the files still queued are never processed.
            AtolaLogger.WriteError(e);
        }
    }

    private void ProcessFile(Long[] ranges) throws ATADeviceException {
        long sectors = 0;
        // Sums the counts to size the copy buffer: {100, 3, 500, 2} gives 5 sectors, 2560 bytes.
        for (int i = 1; i < ranges.length; i += 2) {
            sectors += ranges[i];
        }
        ByteBuffer data = __Type == ProcessWithFilesType.Copy ? ByteBuffer.allocate((int) sectors * 512) : null;
        // An array, because the lambda may only capture effectively final locals.
        long[] bad = {0};
        for (int i = 0; i < ranges.length; i += 2) {
            for (long lba = ranges[i], end = lba + ranges[i + 1]; lba < end; lba += BLOCK_SECTORS) {
                // Suspension takes effect only between blocks; a block being read finishes first.
                while (__Suspended && !__Stopped) {
                    Helper.ThreadSleep(10);
                }
                if (__Stopped) {
                    // A stopped file is not reported and does not use up a number.
                    return;
                }
                // An unreadable sector counts as bad and is copied as zeros.
                Read(__Disk, lba, (int) Math.min(BLOCK_SECTORS, end - lba), (first, count, read, error) -> {
                    if (read == null) {
                        bad[0]++;
                        // A zero sector keeps the data in step with the file's sectors, so later
                        // sectors land at their offsets.
                        read = ByteBuffer.allocate(512);
                    }
                    if (data != null) {
                        // Copies the sectors out now, because Read frees the copy buffer once Take
                        // returns.
                        data.put(read);
                    }
                    return true;
                });
            }
        }
        // Numbers go only to finished files, in the order they were queued.
        __FilesDone.add(new ProcessedFile(__NextNumber++, bad[0], data == null ? null : data.array()));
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
        return new ArrayList<>(Arrays.asList(TakeOut(__FilesDone, ProcessedFile.class)));
    }
}
