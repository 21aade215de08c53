package MeltaNix.Imaging;

/**
 * What the PC asks an imaging to do; Gson fills it from the PC's JSON object.
 */
public class Settings {
    /**
     * Device indexes, counted over all controllers.
     */
    public int SourceIndex;
    public int[] TargetIndexes;
    public long FirstLBA;
    public long LastLBA;
    public Pass[] Passes;
    /**
     * Null when no action is asked for.
     */
    public ConsecutiveErrorAction ConsecutiveErrorAction;
}
