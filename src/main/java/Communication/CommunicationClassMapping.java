package Communication;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Java class names and the names the PC program knows them by.
 */
public class CommunicationClassMapping {
    private static final ConcurrentHashMap<String, String> __ServerToClient = new ConcurrentHashMap<>();

    public static void Map(String serverName, String clientName) throws CommunicationException {
        // putIfAbsent makes check and insert one atomic step. Mapping the same pair again is
        // allowed; a different client name throws.
        String known = __ServerToClient.putIfAbsent(serverName, clientName);
        if (known != null && !known.equals(clientName)) {
            throw new CommunicationException(serverName + " is mapped to " + known);
        }
    }

    /**
     * The PC's name of a Java class, or the Java name where none is mapped.
     */
    public static String ClientName(String serverName) {
        return __ServerToClient.getOrDefault(serverName, serverName);
    }
}
