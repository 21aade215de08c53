package MeltaNix.Workers;

import ATADevices.ATADisk;
import ATADevices.ReadWritable;
import ATADevices.Threading.IDiskWorker;
import Common.BlockWithData;
import Common.DiskResultWithData;

public class WriteWorker extends Thread implements IDiskWorker {
    public WriteWorker(ATADisk disk) {
    }

    public void PutBlockToWriteCache(BlockWithData block) {
    }

    public DiskResultWithData[] TakeOutAllResults() {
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
