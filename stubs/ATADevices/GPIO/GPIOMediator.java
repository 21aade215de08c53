// Stand-in for the unit's GPIO pins (buttons and LEDs): there are none here.
package ATADevices.GPIO;

import Common.AtolaLogger;
import MeltaNix.DrivesMediator;

public class GPIOMediator {
    private static final GPIOMediator __Instance = new GPIOMediator();

    public static GPIOMediator Instance() {
        return __Instance;
    }

    public void AttachEventHander(DrivesMediator mediator) {
        AtolaLogger.Write("GPIO events attached to " + mediator.GetControllers().length + " controller(s)");
    }
}
