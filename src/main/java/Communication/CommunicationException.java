/*
 * Base checked exception of the communication code; CommunicationClassMapping throws it for a
 * conflicting mapping.
 */
package Communication;

public class CommunicationException extends Exception {
    public CommunicationException(String message) {
        super(message);
    }
}
