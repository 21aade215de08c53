/*
 * The two fill types: Pattern and LBANumber.
 */
package Common.Enums;

public enum FillType {
    Pattern, LBANumber
}
