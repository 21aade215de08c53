/*
 * Tests the command router over a real TCP connection and through its Gson setup. Pc connects to
 * the test unit's port, sends one JSON command per line and reads one answer line. The tests cover
 * a media scan polled over the wire, error answers that leave the connection usable, and a second
 * connection stopping the first one's workers. They also cover conversion of JSON arguments to
 * UnitCore's declared parameter types, and results written with the PC's type names.
 */
package MeltaNix.Communication;

import ATADevices.ATADisk;
import ATADevices.Enums.MediaScanType;
import Common.Block;
import Common.Enums.ATAResult;
import Common.Pair;
import Communication.CommunicationClassMapping;
import Communication.CommunicationException;
import Communication.Tcp.TcpPacketManager;
import Hashing.HashType;
import MeltaNix.TestUnit;
import MeltaNix.UnitCore;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

public class CommandPacketRouterTest {
    /**
     * The PC's side of a connection to the unit's port.
     */
    public static class Pc implements AutoCloseable {
        public final Socket Socket;
        public final BufferedReader In;
        public final PrintStream Out;

        public Pc() throws Exception {
            // The test unit is set up before its port is read.
            TestUnit.Unit();
            Socket = new Socket(InetAddress.getLoopbackAddress(), TcpPacketManager.Instance().Port());
            In = new BufferedReader(new InputStreamReader(Socket.getInputStream()));
            // Autoflush sends each println to the unit at once.
            Out = new PrintStream(Socket.getOutputStream(), true);
        }

        public JsonObject Call(String command, Object... args) throws Exception {
            // Every call uses id 5 and the answer must echo it; Call takes the next line as this
            // command's answer.
            Out.println("{\"id\":5,\"command\":\"" + command + "\",\"args\":" + new Gson().toJson(args) + "}");
            JsonObject answer = JsonParser.parseString(In.readLine()).getAsJsonObject();
            assertEquals(5, answer.get("id").getAsInt());
            return answer;
        }

        @Override
        public void close() throws Exception {
            Socket.close();
        }
    }

    /**
     * A disk added to the test unit, and its device index.
     */
    static int AddDisk(ATADisk disk) throws Exception {
        // The disk's index in the controller's list is the device number that commands use.
        List<ATADisk> disks = TestUnit.Unit().Mediator().AHCIController().Disks();
        disks.add(disk);
        return disks.size() - 1;
    }

    @Test
    void MediaScanOverTheWire() throws Exception {
        // A 20000-sector image whose sector 15000 cannot be read.
        int device = AddDisk(TestUnit.Image(20000, "15000"));
        try (Pc pc = new Pc()) {
            assertTrue(pc.Call("SetCurrentReadWritable", device).get("result").isJsonNull());
            pc.Call("MediaScanStart", 0, 19999, "Linear", 1000);
            List<String> records = new ArrayList<>();
            // Polls until the last record has a sector count of 0, the scan's closing record.
            while (records.isEmpty() || !records.get(records.size() - 1).contains(":0:")) {
                for (JsonElement r : pc.Call("MediaScanFlushResults").getAsJsonArray("result")) {
                    JsonObject o = r.getAsJsonObject();
                    assertEquals("Common.ATAResultWithData", o.get("$type").getAsString());
                    records.add(o.get("LBA") + ":" + o.get("SectorCount") + ":" + o.get("Result").getAsString());
                }
            }
            // The scan reports blocks of 2048 sectors: 9 full ones, one of 1568, and the closing
            // record make 11. Record 7 covers 14336..16383, which holds 15000, hence ataUNC.
            assertEquals(11, records.size());
            assertEquals("14336:2048:ATADevices.ATAResult.ataUNC", records.get(7));
            assertEquals("20000:0:ATADevices.ATAResult.ataOk", records.get(10));
        }
    }

    @Test
    void FailingCommandsAnswerErrorsAndTheConnectionGoesOn() throws Exception {
        try (Pc pc = new Pc()) {
            // No current device on this connection's thread yet: UnitCore's exception, unwrapped.
            assertEquals("Current device is not found", pc.Call("MediaScanStart", 0, 9, "Linear", 1000).get("error").getAsString());
            // An unknown name, and a known one with the wrong argument count, both answer an error
            // naming the command and count.
            assertEquals("No command MediaScanStrat with 0 arguments", pc.Call("MediaScanStrat").get("error").getAsString());
            assertEquals("No command IsInitialized with 1 arguments", pc.Call("IsInitialized", 1).get("error").getAsString());
            // Private methods are no commands.
            assertTrue(pc.Call("Device").has("error"));
            // After all these errors the same connection still answers a valid command.
            assertTrue(pc.Call("IsInitialized").get("result").getAsBoolean());
        }
    }

    @Test
    void ASecondConnectionStopsTheWorkersOfTheFirst() throws Exception {
        Path sparse = Files.createTempFile("sparse", ".img");
        sparse.toFile().deleteOnExit();
        try (RandomAccessFile file = new RandomAccessFile(sparse.toFile(), "rw"); Pc first = new Pc()) {
            // A sparse 2^40-byte file holds exactly the 2^31 sectors of 512 bytes that the scan
            // covers.
            file.setLength(1L << 40);
            first.Call("SetCurrentReadWritable", AddDisk(new ATADisk(sparse.toString())));
            first.Call("MediaScanStart", 0, (1L << 31) - 1, "Linear", 1000);
            // Waits for the first results, so the scan is known to be running.
            while (first.Call("MediaScanFlushResults").getAsJsonArray("result").isEmpty()) {
                Thread.sleep(10);
            }
            // Only opening a second connection is needed; it is closed at once.
            new Pc().close();
            // The scan would take minutes more; stopped, it flushes nothing soon.
            long deadline = System.currentTimeMillis() + 30000;
            // The first connection still answers, and its flushes must run empty within 30 s.
            while (!first.Call("MediaScanFlushResults").getAsJsonArray("result").isEmpty()) {
                assertTrue(System.currentTimeMillis() < deadline);
                Thread.sleep(50);
            }
        }
    }

    static Type Parameter(String method, int index) {
        // The generic type of the index-th parameter of the first UnitCore method with that name,
        // which is the type the router converts that argument to.
        return Stream.of(UnitCore.class.getDeclaredMethods()).filter(m -> m.getName().equals(method))
                .findFirst().get().getGenericParameterTypes()[index];
    }

    @Test
    void ArgumentsTakeTheDeclaredParameterTypes() throws Exception {
        ATADisk disk = TestUnit.Image(1);
        int device = AddDisk(disk);
        Gson gson = CommandPacketRouter.Gson(TestUnit.Unit().Mediator());
        // A device number turns into the very disk object in the controller's list.
        assertSame(disk, gson.fromJson("" + device, Parameter("SetCurrentReadWritable", 0)));
        assertEquals(List.of(disk), gson.fromJson("[" + device + "]", Parameter("StartDisksComparing", 0)));
        assertEquals(MediaScanType.Backward, gson.fromJson("\"Backward\"", Parameter("MediaScanStart", 2)));
        // An enum takes the bare name or the PC's qualified name, and an unknown name throws.
        assertEquals(MediaScanType.Linear, gson.fromJson("\"ATADevices.MediaScanType.Linear\"", Parameter("MediaScanStart", 2)));
        assertThrows(IllegalArgumentException.class, () -> gson.fromJson("\"Lnear\"", Parameter("MediaScanStart", 2)));
        assertEquals(EnumSet.of(HashType.MD5, HashType.SHA256),
                gson.fromJson("[\"MD5\",\"SHA256\"]", Parameter("StartCalculateHash", 3)));
        // Nested JSON arrays become ArrayList<Long[]>, and Base64 "AQID" becomes the bytes 1, 2,
        // 3.
        ArrayList<Long[]> ranges = gson.fromJson("[[1,2],[3,4]]", Parameter("SendFileRangesToProcess", 0));
        assertArrayEquals(new Long[]{3L, 4L}, ranges.get(1));
        assertArrayEquals(new byte[]{1, 2, 3}, gson.fromJson("\"AQID\"", Parameter("PutBlockInWritingQueue", 2)));
    }

    @Test
    void ResultsCarryThePcTypeNames() throws Exception {
        Gson gson = CommandPacketRouter.Gson(TestUnit.Unit().Mediator());
        ByteBuffer data = ByteBuffer.wrap(new byte[]{0, 1, 2, 3}).position(1);
        // Objects carry a $type with the PC class name, and enums are written as qualified PC
        // names. A ByteBuffer, taken from its position 1, and a byte[] are both written as Base64
        // of 1, 2, 3, and a map's long key as a string.
        assertEquals("{\"$type\":\"Common.Pair\",\"First\":{\"$type\":\"Common.BlockOfSectors\",\"LBA\":5,\"Count\":2},"
                        + "\"Second\":[\"ATADevices.ATAResult.ataUNC\",\"Common.Hashing.HashType.MD5\",\"AQID\",\"AQID\",{\"10\":0}]}",
                gson.toJson(new Pair<>(new Block(5, 2), new Object[]{ATAResult.ataUNC, HashType.MD5, data, new byte[]{1, 2, 3}, Map.of(10L, 0)})));
        // Writing the buffer leaves its position where it was.
        assertEquals(1, data.position());
        // Mapping Common.Block again to the same name is accepted; mapping it to another name
        // throws.
        CommunicationClassMapping.Map("Common.Block", "Common.BlockOfSectors");
        assertThrows(CommunicationException.class, () -> CommunicationClassMapping.Map("Common.Block", "Common.Block"));
    }
}
