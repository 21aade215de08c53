// Stand-in for the unit's drive hardware: there is no AHCI controller or drive here.
package ATADevices;

import Common.Enums.ATAResult;

import java.nio.ByteBuffer;

/**
 * The only way to write to a disk.
 */
public class WritableDisk {
    private final ATADisk __Disk;

    public WritableDisk(ATADisk disk) {
        __Disk = disk;
    }

    public ATADisk Disk() {
        return __Disk;
    }

    /**
     * Writes the remaining bytes of data, whole sectors, from lba on.
     */
    public ATAResult WriteSectors(long lba, ByteBuffer data) throws ATADeviceException {
        return __Disk.Write(lba, data);
    }
}
