// Stand-in for the unit's drive hardware: there is no AHCI controller or drive here.
package ATADevices;

/**
 * A device on a channel of the controller.
 */
public abstract class ATADevice {
}
