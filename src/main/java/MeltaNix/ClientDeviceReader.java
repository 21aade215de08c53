package MeltaNix;

import ATADevices.ATADeviceException;
import ATADevices.Enums.IOMode;
import ATADevices.ReadWritable;
import Common.Buffers.CopyBuffer;

public class ClientDeviceReader implements ReadWritable {
    public long SectorCount() {
        throw new UnsupportedOperationException();
    }

    public CopyBuffer ReadSectors(long lba, int count, IOMode mode, int timeoutMs) throws ATADeviceException {
        throw new UnsupportedOperationException();
    }
}
