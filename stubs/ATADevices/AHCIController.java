// Stand-in for the unit's drive hardware: there is no AHCI controller or drive here.
package ATADevices;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * A controller with its disks and its DMA memory.
 */
public class AHCIController {
    private static final int NATIVE_BUFFER_BYTES = 10 * 2097152;

    private final List<ATADisk> __Disks;
    private ByteBuffer __NativeBuffers;

    public AHCIController(List<ATADisk> disks) {
        __Disks = disks;
    }

    public List<ATADisk> Disks() {
        return __Disks;
    }

    public synchronized ByteBuffer NativeBuffers() {
        if (__NativeBuffers == null) {
            __NativeBuffers = ByteBuffer.allocateDirect(NATIVE_BUFFER_BYTES);
        }
        return __NativeBuffers;
    }

    public void Stop() throws IOException {
        for (ATADisk disk : __Disks) {
            disk.Close();
        }
    }
}
