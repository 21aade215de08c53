/*
 * Erases a range of sectors on a writable disk. run walks from startLBA to endLBA in blocks of up
 * to BLOCK_SECTORS and fills the one copy buffer with FillSectors for each block. It writes the
 * block and queues one Ok or WriteError result for it, and the PC drains those results with
 * TakeOutAllResults. Stop ends the loop before the next block, and run frees the buffer when it
 * ends.
 */
package MeltaNix.Workers;

import ATADevices.ATADeviceException;
import ATADevices.WritableDisk;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.FillType;
import Common.Helper;

import java.nio.ByteBuffer;

/**
 * Fills startLBA..endLBA (inclusive) with the pattern or the LBA numbers, a copy buffer at a time.
 */
public class FillEraser extends DiskWorkerThread {
    private final WritableDisk __Writable;
    private final long __StartLBA;
    private final long __EndLBA;
    private final byte[] __Pattern;
    private final CopyBuffer __Buffer;

    public FillEraser(WritableDisk disk, long startLBA, long endLBA, FillType type, String pattern)
            throws CopyBufferAllocationException {
        super(disk.Disk());
        __Writable = disk;
        __StartLBA = startLBA;
        __EndLBA = endLBA;
        __Pattern = type == FillType.Pattern ? Helper.ConvertHexStringToBytes(pattern) : null;
        __Buffer = CopyBufferManager.Instance().Allocate();
    }

    @Override
    public void run() {
        long lba = __StartLBA;
        ByteBuffer data = __Buffer.Buffer();
        try {
            for (int count; lba <= __EndLBA && !__Stopped; lba += count) {
                // The last block is cut to what remains: with startLBA 0 and endLBA 9999, the
                // blocks are 4096, 4096 and 1808 sectors.
                count = (int) Math.min(BLOCK_SECTORS, __EndLBA - lba + 1);
                // clear before filling and flip before writing limit each write to exactly
                // count*512 bytes of the buffer.
                FillSectors(data.clear(), lba, count, __Pattern);
                AddResult(__Writable.WriteSectors(lba, data.flip()) == ATAResult.ataOk, lba, count);
            }
            // Only a run that got past endLBA adds this record, so a stopped run or a device
            // exception leaves it out.
            if (lba > __EndLBA) {
                // The closing record once the range is done: Ok with no sectors, at the LBA after it.
                AddResult(true, lba, 0);
            }
        } catch (ATADeviceException e) {
            AtolaLogger.Write(e);
        } finally {
            CopyBufferManager.Instance().Free(__Buffer);
        }
    }

    public DiskResultWithData[] TakeOutAllResults() {
        return TakeOut(__Results, DiskResultWithData.class);
    }
}
