package MeltaNix;

import ATADevices.AHCIController;
import ATADevices.ATADisk;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 * Shared test set-up: the unit initialized once as Main does it (on a free port), and image files.
 */
public class TestUnit {
    private static UnitCore __Unit;

    /**
     * Synchronized and lazy, so Initialize runs only once for all tests that share the unit.
     */
    public static synchronized UnitCore Unit() throws Exception {
        if (__Unit == null) {
            __Unit = UnitCore.Instance();
            __Unit.Initialize(new DrivesMediator(new AHCIController(new ArrayList<>())), null);
        }
        return __Unit;
    }

    /**
     * The byte at offset i of sector lba in every image made here.
     */
    public static byte Data(long lba, int i) {
        // The lba >> 8 term keeps sectors 256 apart from matching, as 256 * 31 wraps to 0 in a
        // byte: Data(0, 0) is 0, Data(256, 0) is 1.
        return (byte) (lba * 31 + i * 7 + (lba >> 8));
    }

    public static Path ImageFile(int sectors, String... badLines) throws IOException {
        Path path = Files.createTempFile("image", ".img");
        path.toFile().deleteOnExit();
        // sectors * 512 is an int and overflows from 4,194,304 sectors on.
        ByteBuffer data = ByteBuffer.allocate(sectors * 512);
        for (int i = 0; i < data.capacity(); i++) {
            data.put(Data(i / 512, i % 512));
        }
        Files.write(path, data.array());
        // The name matches the "<image>.bad" file that ATADisk reads. With no lines, no such file
        // is written and the image has no bad sectors.
        if (badLines.length > 0) {
            Files.write(Path.of(path + ".bad"), String.join("\n", badLines).getBytes());
        }
        return path;
    }

    public static ATADisk Image(int sectors, String... badLines) throws IOException {
        return new ATADisk(ImageFile(sectors, badLines).toString());
    }
}
