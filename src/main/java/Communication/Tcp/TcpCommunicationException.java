/*
 * A CommunicationException from the TCP layer; TcpPacketManager.Listen throws it when it cannot
 * open its port.
 */
package Communication.Tcp;

import Communication.CommunicationException;

public class TcpCommunicationException extends CommunicationException {
    public TcpCommunicationException(String message) {
        super(message);
    }
}
