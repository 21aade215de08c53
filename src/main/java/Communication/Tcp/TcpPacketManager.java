package Communication.Tcp;

public class TcpPacketManager {
    private static final TcpPacketManager __Instance = new TcpPacketManager();

    public static TcpPacketManager Instance() {
        return __Instance;
    }

    public String GetLocalIP() {
        throw new UnsupportedOperationException("TcpPacketManager");
    }
}
