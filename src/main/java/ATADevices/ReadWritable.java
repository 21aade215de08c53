package ATADevices;

import Common.Buffers.CopyBuffer;
import ATADevices.Enums.IOMode;

/**
 * A device whose sectors can be read: a disk on the unit or a client device of the PC.
 */
public interface ReadWritable {
    /**
     * ReadRangeScript takes SectorCount() - 1 as the last LBA.
     */
    long SectorCount();

    /**
     * Reads count sectors into a copy buffer; the caller frees it. A failed read is told by the
     * buffer's Result().
     */
    CopyBuffer ReadSectors(long lba, int count, IOMode mode, int timeoutMs) throws ATADeviceException;
}
