/*
 * Result of one device command; the example script counts anything but ataOk as an error block.
 */
package Common.Enums;

public enum ATAResult {
    ataOk, ataUNC, ataIDNF, ataAborted, ataRDYTimeout, ataHangUp
}
