// Stand-in for the unit's drive hardware: there is no AHCI controller or drive here.
package ATADevices.Enums;

public enum PortCommutation {
    SATA, USB
}
