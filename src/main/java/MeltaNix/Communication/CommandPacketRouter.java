package MeltaNix.Communication;

import Communication.IOtherCommandPacketRouter;
import Communication.Tcp.TcpCommunicationException;
import MeltaNix.DrivesMediator;
import MeltaNix.IConnectionCleaner;

import com.google.gson.JsonElement;

public class CommandPacketRouter {
    public CommandPacketRouter(DrivesMediator mediator, IConnectionCleaner cleaner, IOtherCommandPacketRouter otherRouter)
            throws TcpCommunicationException {
    }

    /**
     * Tells the PC: an {"event":name,"args":[...]} line that needs no answer.
     */
    public void SendEvent(String name, Object... args) {
    }

    /**
     * Asks the PC with a {"request":id,"name":name,"args":[...]} line and waits for its reply's result;
     * a reply with an error, or none in time, throws.
     */
    public JsonElement Request(String name, Object... args) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void Stop() {
    }
}
