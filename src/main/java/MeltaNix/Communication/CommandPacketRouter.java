package MeltaNix.Communication;

import Communication.IOtherCommandPacketRouter;
import Communication.Tcp.TcpCommunicationException;
import MeltaNix.DrivesMediator;
import MeltaNix.IConnectionCleaner;

public class CommandPacketRouter {
    public CommandPacketRouter(DrivesMediator mediator, IConnectionCleaner cleaner, IOtherCommandPacketRouter otherRouter)
            throws TcpCommunicationException {
    }

    public void Stop() {
    }
}
