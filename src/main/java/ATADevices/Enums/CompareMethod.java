/*
 * Lists the two compare methods: Pattern and LBANumber.
 */
package ATADevices.Enums;

public enum CompareMethod {
    Pattern, LBANumber
}
