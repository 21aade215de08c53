/*
 * Tests a search over a client device, whose sectors the unit reads by asking the PC over the TCP
 * connection. PlayThePc runs on its own thread and answers each JSON request line from the unit.
 * Each reply carries the request's number and either a result or an error, until the test closes
 * the socket.
 */
package MeltaNix;

import Common.HelperCharset;
import MeltaNix.Communication.CommandPacketRouterTest.Pc;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ClientDeviceTest {
    /**
     * Answers the unit's requests as the PC would for its device 3 of 4196 sectors holding an address
     * at LBA 40, whose sectors from 4096 on cannot be read.
     */
    static void PlayThePc(Pc pc) {
        byte[] disk = new byte[4196 * 512];
        System.arraycopy("alice@example.com".getBytes(), 0, disk, 40 * 512, 17);
        try {
            for (String line; (line = pc.In.readLine()) != null; ) {
                JsonObject request = JsonParser.parseString(line).getAsJsonObject();
                JsonArray args = request.getAsJsonArray("args");
                // Any request for a device other than 3, and any three-argument read starting at
                // LBA 4096 or later, gets the error. Other reads get count sectors from lba in
                // Base64, and every other request gets 4196, the sector count.
                String answer = "\"result\":4196";
                if (args.get(0).getAsInt() != 3 || args.size() == 3 && args.get(1).getAsLong() >= 4096) {
                    answer = "\"error\":\"bad sector\"";
                } else if (args.size() == 3) {
                    int from = args.get(1).getAsInt() * 512;
                    answer = "\"result\":\"" + Base64.getEncoder().encodeToString(
                            Arrays.copyOfRange(disk, from, from + args.get(2).getAsInt() * 512)) + "\"";
                }
                pc.Out.println("{\"reply\":" + request.get("request") + "," + answer + "}");
            }
        } catch (IOException e) {
            // The test closed the connection.
        }
    }

    @Test
    void SearchOverAClientDevice() throws Exception {
        UnitCore unit = TestUnit.Unit();
        try (Pc pc = new Pc()) {
            pc.Call("IsInitialized"); // answered, so the unit's requests go to this connection
            new Thread(() -> PlayThePc(pc)).start();
            unit.CreateClientDeviceMapping((byte) 3);
            unit.SetCurrentClientDevice((byte) 3);
            unit.SetCurrentClientDevice((byte) 9); // unknown: device 3 stays current
            ArrayList<String> none = new ArrayList<>();
            // EMAIL is given only as the regex list, with the other lists empty, so no SOMRegex
            // records come back.
            unit.StartArtifactsFinder(0, 4195, ArtifactsFinderTest.EMAIL, none, none, HelperCharset.UTF8, false, 1000);
            // The block from 4096 on is the read error.
            assertArrayEquals(new Object[]{4196L, 1L, true}, ArtifactsFinderTest.WaitFinished(unit));
            String alice = "alice@example.com";
            // The address starts at byte 40*512 = 20480 and is 17 bytes long, so the matches end
            // at 20495, 20496 and 20497.
            assertEquals(List.of("Regex 0 20495 " + alice, "Regex 0 20496 " + alice, "Regex 0 20497 " + alice),
                    ArtifactsFinderTest.Decode(unit.FlushArtifacts()));
        }
    }
}
