package MeltaNix.Workers;

import ATADevices.ATADeviceException;
import ATADevices.Enums.IOMode;
import ATADevices.ReadWritable;
import ATADevices.Threading.IDiskWorker;
import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.HelperCharset;
import Common.Regex.HyperscanException;
import MeltaNix.Imaging.Artifacts.ArtifactsFacade;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;

/**
 * Searches a sector range of any device for artifacts, a copy buffer (4096 sectors) at a time. An
 * unreadable block is counted as a read error and left out, which the searchers take as a gap.
 */
public class ArtifactsFinder extends Thread implements IDiskWorker {
    /**
     * Sectors in a copy buffer.
     */
    public static final int BLOCK_SECTORS = 4096;

    private final ReadWritable __Device;
    private final long __StartSector;
    private final long __EndSector;
    /**
     * The only time-out the PC sets; each read gets it.
     */
    private final int __Timeout;
    private final ArtifactsFacade __Facade;
    private volatile boolean __Stopped;
    private volatile boolean __Finished;
    private volatile long __SectorsDone;
    private volatile long __ReadErrors;

    public ArtifactsFinder(ReadWritable device, long startSector, long endSector, ArrayList<String> regexes,
                           ArrayList<String> somRegexes, ArrayList<String> keywords, HelperCharset keywordsCharset,
                           boolean exif, int readyTimeoutAfterPowerCycle) throws HyperscanException, CharacterCodingException {
        __Device = device;
        __StartSector = startSector;
        __EndSector = endSector;
        __Timeout = readyTimeoutAfterPowerCycle;
        __Facade = new ArtifactsFacade(regexes, somRegexes, keywords, keywordsCharset, exif);
        setName("ArtifactsFinder");
    }

    @Override
    public void run() {
        try {
            for (long lba = __StartSector; lba <= __EndSector && !__Stopped; lba += BLOCK_SECTORS) {
                // The last block ends at the range end: sectors 0..9999 give blocks of 4096, 4096
                // and 1808.
                int count = (int) Math.min(BLOCK_SECTORS, __EndSector - lba + 1);
                CopyBuffer buffer = null;
                try {
                    buffer = __Device.ReadSectors(lba, count, IOMode.DMA, __Timeout);
                    if (buffer.Result() == ATAResult.ataOk) {
                        // True only for the block that reaches the range end, so the searchers
                        // know the input is over.
                        __Facade.Feed(buffer.Buffer(), new Block(lba, count), lba + count > __EndSector);
                    } else {
                        __ReadErrors++;
                    }
                } catch (ATADeviceException e) {
                    AtolaLogger.Write(e);
                    __ReadErrors++;
                } finally {
                    // Runs whether the read failed, threw or succeeded; the block counts as done
                    // in every case.
                    CopyBufferManager.Instance().Free(buffer);
                    __SectorsDone += count;
                }
            }
        } finally {
            // Runs even if a read or the search throws, so IsStopped always turns true once run
            // ends.
            __Facade.close();
            __Finished = true;
        }
    }

    public ByteBuffer FlushArtifacts() {
        return __Facade.Flush();
    }

    /**
     * {sectors done, unreadable blocks, finished}, all counted from the start.
     */
    public Object[] TakeOutAllResults() {
        // Read first, so that the counts that go with a true are final.
        boolean finished = __Finished;
        return new Object[]{__SectorsDone, __ReadErrors, finished};
    }

    @Override
    public ReadWritable Device() {
        return __Device;
    }

    /**
     * A searcher waiting for room in the full deque drops its record and the run ends.
     */
    @Override
    public void Stop() {
        // Checked before each block; a block being read or searched is finished first.
        __Stopped = true;
        __Facade.Stop();
    }

    @Override
    public boolean IsStopped() {
        // True only once run has returned, not as soon as Stop is called.
        return __Finished;
    }
}
