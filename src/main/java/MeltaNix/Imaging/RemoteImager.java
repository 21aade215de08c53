package MeltaNix.Imaging;

import MeltaNix.Communication.CommandPacketRouter;

public class RemoteImager {
    public RemoteImager(CommandPacketRouter router) {
    }
}
