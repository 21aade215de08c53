// Stand-in for the unit's drive hardware: there is no AHCI controller or drive here.
package ATADevices.USB;

import ATADevices.ATADisk;

/**
 * A USB flash drive on an image file.
 */
public class USBFlash extends ATADisk {
    public USBFlash(String imagePath) throws java.io.IOException {
        super(imagePath, new USBChannel());
    }
}
