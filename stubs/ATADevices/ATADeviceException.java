// Stand-in for the unit's drive hardware: there is no AHCI controller or drive here.
package ATADevices;

public class ATADeviceException extends Exception {
    public ATADeviceException(String message) {
        super(message);
    }
}
