package Common;

/**
 * Texts shown to the user. The unit speaks English only, so a text is its own key.
 */
public class Strings {
    public static String Get(String key) {
        return key;
    }
}
