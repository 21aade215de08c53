// Stand-in for the unit's drive hardware: there is no AHCI controller or drive here.
package ATADevices;

import ATADevices.Enums.ATADeviceLocation;
import ATADevices.Enums.PortCommutation;
import Common.AtolaLogger;

/**
 * The port a disk hangs on. A reset is only logged; the image file stays attached.
 */
public class ATAChannel {
    public void Reset(ATADeviceLocation location) {
        AtolaLogger.Write("Channel reset: " + location);
    }

    public boolean IsDeviceAttached() {
        return true;
    }

    public PortCommutation Port() {
        return PortCommutation.SATA;
    }
}
