package MeltaNix.Workers;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Pair;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Compares startSector..endSector (inclusive) of the source with the same sectors of each target,
 * or, with no targets, with the pattern or the LBA numbers that FillEraser writes.
 */
public class CompareWorker extends DiskWorkerThread {
    private static final int TIMEOUT_MS = 30000;

    private final List<ATADisk> __Targets;
    private final long __StartSector;
    private final long __EndSector;
    private final byte[] __Pattern;
    private final short __MaxPowerCycles;
    private final Queue<Long> __Different = new ConcurrentLinkedQueue<>();

    public CompareWorker(ATADisk source, List<ATADisk> targets, long startSector, long endSector, String pattern,
                         boolean isLBAPattern, short maxPowerCycles) {
        super(source);
        __Targets = targets;
        __StartSector = startSector;
        __EndSector = endSector;
        __Pattern = targets != null || isLBAPattern ? null : Helper.ConvertHexStringToBytes(pattern);
        __MaxPowerCycles = maxPowerCycles;
    }

    /**
     * Reads a block; a time-out power-cycles the disk and reads again, at most __MaxPowerCycles
     * times. Answers null, with a read error queued, when the read fails.
     */
    private CopyBuffer Read(ATADisk disk, long lba, int count) throws ATADeviceException {
        for (int powerCycles = 0; ; powerCycles++) {
            CopyBuffer buffer = disk.ReadSectors(lba, count, IOMode.DMA, TIMEOUT_MS);
            ATAResult result = buffer.Result();
            if (result == ATAResult.ataOk) {
                return buffer;
            }
            CopyBufferManager.Instance().Free(buffer);
            boolean timeout = result == ATAResult.ataRDYTimeout;
            if (!timeout || powerCycles >= __MaxPowerCycles) {
                __Results.add(new DiskResultWithData(timeout ? DiskResult.Timeout : DiskResult.ReadError, lba, count));
                return null;
            }
            disk.PowerCycle();
            disk.WaitRDY(TIMEOUT_MS);
        }
    }

    private static ByteBuffer Sector(ByteBuffer data, int index) {
        return data.duplicate().limit((index + 1) * 512).position(index * 512);
    }

    @Override
    public void run() {
        ByteBuffer expected = ByteBuffer.allocate(__Targets == null ? BLOCK_SECTORS * 512 : 0);
        try {
            for (long lba = __StartSector; lba <= __EndSector && !__Stopped; lba += BLOCK_SECTORS) {
                int count = (int) Math.min(BLOCK_SECTORS, __EndSector - lba + 1);
                List<CopyBuffer> read = new ArrayList<>();
                try {
                    CopyBuffer source = Read(__Disk, lba, count);
                    if (source == null) {
                        continue;
                    }
                    read.add(source);
                    List<ByteBuffer> others = new ArrayList<>();
                    if (__Targets == null) {
                        FillSectors(expected.clear(), lba, count, __Pattern);
                        others.add(expected);
                    } else {
                        for (ATADisk target : __Targets) {
                            CopyBuffer buffer = Read(target, lba, count);
                            if (buffer != null) {
                                read.add(buffer);
                                others.add(buffer.Buffer());
                            }
                        }
                    }
                    // An LBA is reported once, however many targets differ there.
                    for (int i = 0; i < count; i++) {
                        for (ByteBuffer other : others) {
                            if (!Sector(source.Buffer(), i).equals(Sector(other, i))) {
                                __Different.add(lba + i);
                                break;
                            }
                        }
                    }
                } finally {
                    read.forEach(CopyBufferManager.Instance()::Free);
                }
            }
        } catch (ATADeviceException e) {
            AtolaLogger.Write(e);
        }
    }

    /**
     * The LBAs found different since the last call, then {the read errors since the last call
     * (DiskResultWithData[]), finished}.
     */
    public Pair<Long[], Object[]> TakeOutAllResults() {
        boolean finished = IsStopped();
        return new Pair<>(TakeOut(__Different, Long.class),
                new Object[]{TakeOut(__Results, DiskResultWithData.class), finished});
    }
}
