// Stand-in for the unit's drive hardware: there is no AHCI controller or drive here.
package ATADevices;

import ATADevices.Enums.ATADeviceLocation;
import ATADevices.Enums.IOMode;
import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.Enums.ATAResult;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

/**
 * A disk on an image file of 512-byte sectors. The optional text file "<image>.bad" lists an LBA a
 * line that cannot be read (ataUNC), or "LBA timeout" for one that times out (ataRDYTimeout).
 * Unreadable sectors come back as zeros.
 */
public class ATADisk extends ATADevice implements ReadWritable {
    private final String __Path;
    private final FileChannel __File;
    private final ATAChannel __Channel;
    private final TreeMap<Long, Boolean> __BadLBAToTimeout = new TreeMap<>();
    private volatile boolean __Aborted;

    public ATADisk(String imagePath) throws IOException {
        this(imagePath, new ATAChannel());
    }

    protected ATADisk(String imagePath, ATAChannel channel) throws IOException {
        // A mistyped path is no new, empty disk.
        if (!Files.isRegularFile(Paths.get(imagePath))) {
            throw new NoSuchFileException(imagePath);
        }
        __Path = imagePath;
        __File = new RandomAccessFile(imagePath, "rw").getChannel();
        __Channel = channel;
        Path bad = Paths.get(imagePath + ".bad");
        if (Files.isRegularFile(bad)) {
            for (String line : Files.readAllLines(bad)) {
                String[] words = line.trim().split("\\s+");
                if (!words[0].isEmpty()) {
                    __BadLBAToTimeout.put(Long.parseLong(words[0]), words.length > 1 && words[1].equals("timeout"));
                }
            }
        }
    }

    public long SectorCount() {
        try {
            return __File.size() / 512;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * What a command on the range answers, going by the bad list.
     */
    private ATAResult Check(long lba, long count) {
        if (__Aborted) {
            return ATAResult.ataAborted;
        }
        if (lba < 0 || lba + count > SectorCount()) {
            return ATAResult.ataIDNF;
        }
        Map<Long, Boolean> bad = __BadLBAToTimeout.subMap(lba, lba + count);
        if (bad.isEmpty()) {
            return ATAResult.ataOk;
        }
        return bad.containsValue(true) ? ATAResult.ataRDYTimeout : ATAResult.ataUNC;
    }

    public ATAResultWithData ReadVerify(long lba, short count, int timeoutMs) {
        long start = System.nanoTime();
        ATAResult result = Check(lba, count);
        return new ATAResultWithData(result, System.nanoTime() - start);
    }

    public CopyBuffer ReadSectors(long lba, int count, IOMode mode, int timeoutMs) throws ATADeviceException {
        CopyBuffer buffer;
        try {
            buffer = CopyBufferManager.Instance().Allocate();
        } catch (CopyBufferAllocationException e) {
            throw new ATADeviceException(e.getMessage());
        }
        ByteBuffer data = buffer.Buffer();
        data.clear().limit(count * 512);
        ATAResult result = Check(lba, count);
        try {
            if (result != ATAResult.ataIDNF) {
                __File.read(data, lba * 512);
            }
        } catch (IOException e) {
            CopyBufferManager.Instance().Free(buffer);
            throw new ATADeviceException(e.toString());
        }
        while (data.hasRemaining()) {
            data.put((byte) 0);
        }
        for (long bad : __BadLBAToTimeout.subMap(lba, lba + count).keySet()) {
            data.position((int) (bad - lba) * 512);
            data.put(new byte[512]);
        }
        data.position(0);
        buffer.SetResult(result);
        return buffer;
    }

    /**
     * Writes the remaining bytes of data from lba on; only WritableDisk calls it.
     */
    ATAResult Write(long lba, ByteBuffer data) throws ATADeviceException {
        if (__Aborted) {
            return ATAResult.ataAborted;
        }
        if (lba < 0 || lba + data.remaining() / 512 > SectorCount()) {
            return ATAResult.ataIDNF;
        }
        try {
            long position = lba * 512;
            while (data.hasRemaining()) {
                position += __File.write(data, position);
            }
        } catch (IOException e) {
            throw new ATADeviceException(e.toString());
        }
        return ATAResult.ataOk;
    }

    public ATAStatus ReadStatusImmediate() {
        return new ATAStatus((byte) 0x50, (byte) 0);
    }

    public boolean IsSSD() {
        return false;
    }

    public ATAChannel Channel() {
        return __Channel;
    }

    public ATADeviceLocation Location() {
        return ATADeviceLocation.Master;
    }

    public ATAResult WaitRDY(int timeoutMs) {
        return ATAResult.ataOk;
    }

    public void PowerCycle() {
        AtolaLogger.Write("Power cycle: " + __Path);
    }

    public void AbortCurrentOperation() {
        __Aborted = true;
    }

    public void CancelAbortCurrentOperation() {
        __Aborted = false;
    }

    public String ToModelString() {
        return Paths.get(__Path).getFileName().toString();
    }

    public void Close() throws IOException {
        __File.close();
    }
}
