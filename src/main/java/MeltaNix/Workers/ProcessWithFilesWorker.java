package MeltaNix.Workers;

import ATADevices.ATADisk;
import ATADevices.ReadWritable;
import ATADevices.Threading.IDiskWorker;
import Common.Enums.ProcessWithFilesType;
import Common.ProcessedFile;

import java.util.ArrayList;

public class ProcessWithFilesWorker extends Thread implements IDiskWorker {
    public ProcessWithFilesWorker(ATADisk disk, int index, ProcessWithFilesType type, int[] settings) {
    }

    public void Suspend() {
    }

    public void Resume() {
    }

    public void AddFilesToProcessList(ArrayList<Long[]> files) {
    }

    public ArrayList<ProcessedFile> TakeOutResults() {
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
