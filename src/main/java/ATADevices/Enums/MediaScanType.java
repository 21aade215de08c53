/*
 * Names the three media scan types: Linear, Backward and Fast.
 */
package ATADevices.Enums;

public enum MediaScanType {
    Linear, Backward, Fast
}
