package MeltaNix.Imaging;

import MeltaNix.Scripts.DiskProcessStats;

/**
 * The progress of one device of an imaging, as the PC shows it.
 */
public class RemoteSpeedStats {
    public final String DeviceName;
    public final String Speed;
    public final int PercentsDone;
    public final String TimeLeft;
    public final long ErrorCount;

    /**
     * A snapshot: every field is read once here, so later changes of stats are not seen.
     */
    public RemoteSpeedStats(DiskProcessStats stats) {
        DeviceName = stats.DiskName();
        Speed = stats.SpeedAsString();
        PercentsDone = stats.CalculatePercentsDone();
        TimeLeft = stats.TimeLeftInMinutes();
        ErrorCount = stats.ErrorCount();
    }
}
