package MeltaNix.Workers;

import ATADevices.ReadWritable;
import ATADevices.Threading.IDiskWorker;
import ATADevices.WritableDisk;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.FillType;

public class FillEraser extends Thread implements IDiskWorker {
    public FillEraser(WritableDisk disk, long startLBA, long endLBA, FillType type, String pattern)
            throws CopyBufferAllocationException {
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
