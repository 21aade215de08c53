/*
 * Wraps the unit's controllers and turns a flat device index into a disk by walking the
 * controllers in order.
 */
package MeltaNix;

import ATADevices.AHCIController;
import ATADevices.ATADisk;

/**
 * Holds the controllers of the unit. Device index N is the N-th disk counted over all controllers.
 */
public class DrivesMediator {
    private final AHCIController[] __Controllers;

    public DrivesMediator(AHCIController... controllers) {
        __Controllers = controllers;
    }

    public AHCIController[] GetControllers() {
        return __Controllers;
    }

    public AHCIController AHCIController() {
        return __Controllers[0];
    }

    public ATADisk Disk(int deviceIndex) {
        // Subtracts each controller's disk count until the index falls inside one. With 2 and 3
        // disks, index 3 gives the second controller's disk 1; a negative or too-large index
        // throws.
        int index = deviceIndex;
        for (AHCIController controller : __Controllers) {
            if (index >= 0 && index < controller.Disks().size()) {
                return controller.Disks().get(index);
            }
            index -= controller.Disks().size();
        }
        throw new IllegalArgumentException("No device " + deviceIndex);
    }

    public void Stop() throws Exception {
        for (AHCIController controller : __Controllers) {
            controller.Stop();
        }
    }
}
