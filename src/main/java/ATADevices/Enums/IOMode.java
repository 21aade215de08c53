/*
 * Transfer mode passed to ReadWritable.ReadSectors; the example script reads with DMA.
 */
package ATADevices.Enums;

public enum IOMode {
    PIO, DMA
}
