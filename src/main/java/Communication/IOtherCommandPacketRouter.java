package Communication;

import com.google.gson.JsonArray;

/**
 * Takes the commands that UnitCore does not know.
 */
public interface IOtherCommandPacketRouter {
    /**
     * Answers the command's result and throws any failure to the caller.
     */
    Object Execute(String command, JsonArray args) throws Exception;
}
