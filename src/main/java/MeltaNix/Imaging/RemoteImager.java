/*
 * Sends imaging progress to the PC as named events through the router given at construction.
 */
package MeltaNix.Imaging;

import MeltaNix.Communication.CommandPacketRouter;

/**
 * Tells the PC how an imaging goes.
 */
public class RemoteImager {
    private final CommandPacketRouter __Router;

    public RemoteImager(CommandPacketRouter router) {
        __Router = router;
    }

    public void PassStarted(int passNumber) {
        // The pass number goes with the event as its argument.
        __Router.SendEvent("ImagingPassStarted", passNumber);
    }

    public void ImagingFinished() {
        __Router.SendEvent("ImagingFinished");
    }
}
