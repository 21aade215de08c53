package MeltaNix.Workers;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import Common.AtolaLogger;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Pair;

import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Compares startSector..endSector (inclusive) of the source with the same sectors of each target,
 * or, with no targets, with the pattern or the LBA numbers that FillEraser writes. A sector that
 * cannot be read on the source or a target is a read error and is not compared there.
 */
public class CompareWorker extends DiskWorkerThread {
    private final List<ATADisk> __Targets;
    private final long __StartSector;
    private final long __EndSector;
    private final byte[] __Pattern;
    private final Queue<Long> __Different = new ConcurrentLinkedQueue<>();

    public CompareWorker(ATADisk source, List<ATADisk> targets, long startSector, long endSector, String pattern,
                         boolean isLBAPattern, short maxPowerCycles) {
        super(source);
        __Targets = targets;
        __StartSector = startSector;
        __EndSector = endSector;
        // Pattern bytes are kept only when there are no targets and no LBA pattern; otherwise
        // null.
        __Pattern = targets != null || isLBAPattern ? null : Helper.ConvertHexStringToBytes(pattern);
        __MaxPowerCycles = maxPowerCycles;
    }

    private boolean Failed(long lba, DiskResult error) {
        // One entry for each unreadable sector, with its LBA.
        __Results.add(new DiskResultWithData(error, lba, 1));
        return !__Stopped;
    }

    /**
     * Marks in different the sectors offset..offset+count-1 of source that differ from those of other.
     */
    private boolean Compare(ByteBuffer source, ByteBuffer other, int offset, int count, BitSet different) {
        for (int i = 0; i < count; i++) {
            if (!Sector(source, offset + i).equals(Sector(other, i))) {
                different.set(offset + i);
            }
        }
        return !__Stopped;
    }

    private static ByteBuffer Sector(ByteBuffer data, int index) {
        // Duplicate leaves the shared buffer's position and limit alone; equals compares just this
        // 512-byte window.
        return data.duplicate().limit((index + 1) * 512).position(index * 512);
    }

    @Override
    public void run() {
        // One block of expected bytes, allocated once and refilled for each block; none with
        // targets.
        ByteBuffer expected = ByteBuffer.allocate(__Targets == null ? BLOCK_SECTORS * 512 : 0);
        try {
            for (long lba = __StartSector; lba <= __EndSector && !__Stopped; lba += BLOCK_SECTORS) {
                // The last block ends at the range end: sectors 0..5000 give blocks of 4096 and
                // 905.
                Read(__Disk, lba, (int) Math.min(BLOCK_SECTORS, __EndSector - lba + 1), (first, count, source, error) -> {
                    // An unreadable source sector is compared with no target.
                    if (source == null) {
                        return Failed(first, error);
                    }
                    // An LBA is reported once, however many targets differ there.
                    BitSet different = new BitSet();
                    if (__Targets == null) {
                        FillSectors(expected.clear(), first, count, __Pattern);
                        Compare(source, expected, 0, count, different);
                    } else {
                        for (ATADisk target : __Targets) {
                            // A target read can come back in pieces; at - first places each piece
                            // within the source block.
                            Read(target, first, count, (at, n, data, e) -> data == null ? Failed(at, e)
                                    : Compare(source, data, (int) (at - first), n, different));
                        }
                    }
                    // first + i turns the bit index back into an LBA.
                    different.stream().forEach(i -> __Different.add(first + i));
                    return !__Stopped;
                });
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
