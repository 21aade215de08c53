package ScriptEngine;

/**
 * The text a script wrote, line by line; safe to read while the script writes.
 */
public class ScriptLog {
    /**
     * StringBuffer synchronizes each append and toString, so a reader never sees half an append.
     */
    private final StringBuffer __Text;

    public ScriptLog(String text) {
        __Text = new StringBuffer(text);
    }

    public void WriteLine(String line) {
        __Text.append(line).append('\n');
    }

    public String Text() {
        return __Text.toString();
    }
}
