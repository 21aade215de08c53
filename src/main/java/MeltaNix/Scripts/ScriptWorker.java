package MeltaNix.Scripts;

import ATADevices.ReadWritable;
import ATADevices.Threading.IDiskWorker;
import Common.AtolaLogger;
import ScriptEngine.ScriptLog;

/**
 * The base of disk scripts: a script writes Body, which should end soon after StopRequested; it
 * runs through UnitCore.StartWorker and its log is read with UnitCore.GetScriptLog.
 */
public abstract class ScriptWorker implements IDiskWorker {
    private final ReadWritable __Device;
    private final ScriptLog __Log = new ScriptLog("");
    private volatile boolean __StopRequested;
    private volatile boolean __Stopped;

    protected ScriptWorker(ReadWritable device) {
        __Device = device;
    }

    protected abstract void Body() throws Exception;

    /**
     * Final, so every script logs how it ended and marks itself stopped, even when Body throws.
     */
    @Override
    public final void run() {
        try {
            Body();
            __Log.WriteLine("Script ended");
        } catch (Exception e) {
            AtolaLogger.WriteError(e);
            __Log.WriteLine("Script ended by " + e);
        } finally {
            // Set after the last log line, so a reader that sees IsStopped also finds that line.
            __Stopped = true;
        }
    }

    protected boolean StopRequested() {
        return __StopRequested;
    }

    public ReadWritable Device() {
        return __Device;
    }

    /**
     * Only asks; Body has to poll StopRequested, and IsStopped turns true once run returns.
     */
    public void Stop() {
        __StopRequested = true;
    }

    public boolean IsStopped() {
        return __Stopped;
    }

    public ScriptLog GetLog() {
        return __Log;
    }
}
