// Stand-in for the PC program, which is not here: PCStandIn <port> [id=image-file]... connects to the
// unit, sends the command lines typed on standard input, prints every line the unit sends, and answers
// the unit's SectorCount and ReadSectors requests for the client devices given as id=image-file.

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

public class PCStandIn {
    public static void main(String[] args) throws Exception {
        HashMap<Integer, RandomAccessFile> devices = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] device = args[i].split("=", 2);
            devices.put(Integer.parseInt(device[0]), new RandomAccessFile(device[1], "r"));
        }
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        PrintStream unit = new PrintStream(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(unit::println)).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println(line);
            JsonObject packet = JsonParser.parseString(line).getAsJsonObject();
            if (packet.has("request")) {
                JsonObject reply = new JsonObject();
                reply.add("reply", packet.get("request"));
                JsonArray request = packet.getAsJsonArray("args");
                try {
                    RandomAccessFile image = devices.get(request.get(0).getAsInt());
                    if (packet.get("name").getAsString().equals("SectorCount")) {
                        reply.addProperty("result", image.length() / 512);
                    } else {
                        byte[] data = new byte[request.get(2).getAsInt() * 512];
                        image.seek(request.get(1).getAsLong() * 512);
                        image.readFully(data);
                        reply.addProperty("result", Base64.getEncoder().encodeToString(data));
                    }
                } catch (Exception e) {
                    reply.addProperty("error", e.toString());
                }
                unit.println(reply);
            }
        }
        System.exit(0);
    }
}
