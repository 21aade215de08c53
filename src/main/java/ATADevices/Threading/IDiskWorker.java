package ATADevices.Threading;

import ATADevices.ReadWritable;

/**
 * A long job on one device; UnitCore keeps at most one a device.
 */
public interface IDiskWorker extends Runnable {
    ReadWritable Device();

    void Stop();

    /**
     * ReadRangeScript's main polls this to know when the job has ended.
     */
    boolean IsStopped();
}
