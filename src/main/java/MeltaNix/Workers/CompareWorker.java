package MeltaNix.Workers;

import ATADevices.ATADisk;
import ATADevices.ReadWritable;
import ATADevices.Threading.IDiskWorker;
import Common.Pair;

import java.util.List;

public class CompareWorker extends Thread implements IDiskWorker {
    public CompareWorker(ATADisk source, List<ATADisk> targets, long startSector, long endSector, String pattern,
                         boolean isLBAPattern, short maxPowerCycles) {
    }

    public Pair<Long[], Object[]> TakeOutAllResults() {
        throw new UnsupportedOperationException();
    }

    public ReadWritable Device() {
        return null;
    }

    public void Stop() {
    }

    public boolean IsStopped() {
        return true;
    }
}
