package MeltaNix.Scripts;

import ScriptEngine.ScriptLog;

public class ScriptWorker {
    public ScriptLog GetLog() {
        throw new UnsupportedOperationException();
    }
}
