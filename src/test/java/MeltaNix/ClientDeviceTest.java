package MeltaNix;

import ATADevices.Enums.IOMode;
import ATADevices.ReadWritable;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import MeltaNix.Communication.CommandPacketRouterTest.Pc;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClientDeviceTest {
    /**
     * Answers the unit's requests as the PC would for its device 3 of 100 sectors of TestUnit.Data,
     * whose LBA 66 cannot be read.
     */
    static void PlayThePc(Pc pc) {
        try {
            for (String line; (line = pc.In.readLine()) != null; ) {
                JsonObject request = JsonParser.parseString(line).getAsJsonObject();
                JsonArray args = request.getAsJsonArray("args");
                String answer = "\"result\":100";
                if (args.get(0).getAsInt() != 3 || args.size() == 3 && args.get(1).getAsLong() == 66) {
                    answer = "\"error\":\"bad sector\"";
                } else if (args.size() == 3) {
                    byte[] data = new byte[args.get(2).getAsInt() * 512];
                    for (int i = 0; i < data.length; i++) {
                        data[i] = TestUnit.Data(args.get(1).getAsLong() + i / 512, i % 512);
                    }
                    answer = "\"result\":\"" + Base64.getEncoder().encodeToString(data) + "\"";
                }
                pc.Out.println("{\"reply\":" + request.get("request") + "," + answer + "}");
            }
        } catch (IOException e) {
            // The test closed the connection.
        }
    }

    @Test
    void TheCurrentClientDeviceReadsFromThePc() throws Exception {
        UnitCore unit = TestUnit.Unit();
        try (Pc pc = new Pc()) {
            pc.Call("IsInitialized"); // answered, so the unit's requests go to this connection
            new Thread(() -> PlayThePc(pc)).start();
            unit.CreateClientDeviceMapping((byte) 3);
            unit.SetCurrentClientDevice((byte) 3);
            unit.SetCurrentClientDevice((byte) 9); // unknown: device 3 stays current
            ReadWritable device = unit.__ThreadToCurrentReadWritableMap.get(Thread.currentThread());
            assertEquals(100, device.SectorCount());

            CopyBuffer read = device.ReadSectors(40, 2, IOMode.DMA, 1000);
            assertEquals(ATAResult.ataOk, read.Result());
            assertEquals(1024, read.Buffer().remaining());
            assertEquals(TestUnit.Data(41, 5), read.Buffer().get(517));
            CopyBufferManager.Instance().Free(read);

            CopyBuffer failed = device.ReadSectors(66, 2, IOMode.DMA, 1000);
            assertEquals(ATAResult.ataUNC, failed.Result());
            assertEquals(1024, failed.Buffer().remaining());
            assertEquals(0, failed.Buffer().get(517));
            CopyBufferManager.Instance().Free(failed);
        }
    }
}
