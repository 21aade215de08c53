// Stand-in for the unit's drive hardware: there is no AHCI controller or drive here.
package ATADevices.USB;

import ATADevices.ATAChannel;
import ATADevices.Enums.PortCommutation;

public class USBChannel extends ATAChannel {
    private final USBDevice __Device = new USBDevice();

    public USBDevice USBDevice() {
        return __Device;
    }

    @Override
    public PortCommutation Port() {
        return PortCommutation.USB;
    }
}
