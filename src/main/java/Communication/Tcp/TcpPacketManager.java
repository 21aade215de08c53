package Communication.Tcp;

import Common.AtolaLogger;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.function.Consumer;

/**
 * Listens for the PC on the port that Main sets (on a free one when none is set) and serves each
 * connection on a thread of its own.
 */
public class TcpPacketManager {
    private static final TcpPacketManager __Instance = new TcpPacketManager();
    /**
     * Read by Listen, so set it before. Port 0 lets the system pick a free port.
     */
    private static int __Port;
    private ServerSocket __Server;

    public static TcpPacketManager Instance() {
        return __Instance;
    }

    public static void SetPort(int port) {
        __Port = port;
    }

    public void Listen(Consumer<Socket> serveConnection) throws TcpCommunicationException {
        try {
            // Binding happens on the caller's thread, so a taken port fails Listen itself.
            __Server = new ServerSocket(__Port);
        } catch (IOException e) {
            throw new TcpCommunicationException("Cannot listen on port " + __Port + ": " + e.getMessage());
        }
        // Port() gives the bound port, the real one when 0 was asked.
        AtolaLogger.Write("Listening on port " + Port());
        new Thread(() -> {
            try {
                // Accepts until the server socket closes. Close makes accept throw, which ends
                // this thread.
                while (true) {
                    Socket connection = __Server.accept();
                    // Each connection has its own thread, so a slow one never holds up accept.
                    new Thread(() -> serveConnection.accept(connection),
                            "Connection " + connection.getRemoteSocketAddress()).start();
                }
            } catch (IOException e) {
                AtolaLogger.Write("Stopped listening: " + e.getMessage());
            }
        }, "Listener").start();
    }

    public int Port() {
        // Call only after Listen has bound the socket.
        return __Server.getLocalPort();
    }

    public void Close() throws IOException {
        __Server.close();
    }

    /**
     * The IPv4 address of the first network interface that is up and not loopback; the loopback
     * address when there is none.
     */
    public String GetLocalIP() {
        try {
            // Interfaces come in the order the system lists them; the first up, non-loopback IPv4
            // address wins.
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    for (InetAddress address : Collections.list(network.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // On error this falls through to the loopback address.
            AtolaLogger.Write(e);
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
