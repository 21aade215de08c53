package MeltaNix;

import ATADevices.ATADeviceException;
import ATADevices.Enums.IOMode;
import ATADevices.ReadWritable;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.Enums.ATAResult;
import MeltaNix.Communication.CommandPacketRouter;

import com.google.common.base.Preconditions;

import java.util.Base64;

/**
 * A drive of the PC, read by asking the PC: "SectorCount" [id] answers its size, "ReadSectors"
 * [id, lba, count] the sectors in base64.
 */
public class ClientDeviceReader implements ReadWritable {
    private final CommandPacketRouter __Router;
    private final byte __DeviceId;
    private final long __SectorCount;

    ClientDeviceReader(CommandPacketRouter router, byte deviceId) {
        __Router = router;
        __DeviceId = deviceId;
        try {
            // Asked once; a timeout, an error reply or a non-number throws IllegalStateException
            // naming the device.
            __SectorCount = router.Request("SectorCount", deviceId).getAsLong();
        } catch (Exception e) {
            throw new IllegalStateException("Client device " + deviceId + ": " + e.getMessage());
        }
    }

    public long SectorCount() {
        return __SectorCount;
    }

    /**
     * A failed request, or a reply of another length, reads as zeros with ataUNC, as an unreadable
     * sector of a disk does.
     */
    public CopyBuffer ReadSectors(long lba, int count, IOMode mode, int timeoutMs) throws ATADeviceException {
        CopyBuffer buffer;
        try {
            // The caller frees the buffer; when allocation fails there is none to free.
            buffer = CopyBufferManager.Instance().Allocate();
        } catch (CopyBufferAllocationException e) {
            throw new ATADeviceException(e.getMessage());
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(__Router.Request("ReadSectors", __DeviceId, lba, count).getAsString());
            // The reply must be count * 512 bytes, e.g. 8 sectors give 4096; a shorter or longer
            // one goes to the catch.
            Preconditions.checkState(data.length == count * 512, "%s bytes read", data.length);
            buffer.SetResult(ATAResult.ataOk);
        } catch (Exception e) {
            AtolaLogger.Write(e);
            data = new byte[count * 512];
            buffer.SetResult(ATAResult.ataUNC);
        }
        // After flip the buffer reads from 0 to count * 512, zeros or data alike.
        buffer.Buffer().put(data).flip();
        return buffer;
    }
}
