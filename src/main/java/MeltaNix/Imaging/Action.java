/*
 * The two consecutive-error actions: jump past the failing area, or stop imaging.
 */
package MeltaNix.Imaging;

public enum Action {
    Jump, Stop
}
