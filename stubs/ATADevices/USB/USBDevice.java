// Stand-in for the unit's drive hardware: there is no AHCI controller or drive here.
package ATADevices.USB;

import Common.AtolaLogger;

public class USBDevice {
    public void HardAbortOperation() {
        AtolaLogger.Write("USB hard abort");
    }
}
