package MeltaNix;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;
import ATADevices.Enums.MediaScanType;
import ATADevices.USB.USBFlash;
import Common.ATAResultWithData;
import Common.Buffers.CopyBuffer;
import MeltaNix.Workers.MediaScanner;
import org.junit.jupiter.api.Test;

import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class MediaScanTest {
    /**
     * Runs a scan on the test thread's current device and answers "LBA:count:result" a record, up
     * to the closing record.
     */
    static List<String> Scan(long start, long end, MediaScanType type) throws Exception {
        // A 20000-sector image with unreadable sectors at 100 and 15000 and a time-out at 12000.
        return Scan(TestUnit.Image(20000, "100", "15000", "12000 timeout"), start, end, type);
    }

    static List<String> Scan(ATADisk disk, long start, long end, MediaScanType type) throws Exception {
        UnitCore unit = TestUnit.Unit();
        unit.SetCurrentReadWritable(disk);
        unit.MediaScanStart(start, end, type, 1000);
        List<String> records = new ArrayList<>();
        // Only the closing record has count 0.
        while (records.isEmpty() || !records.get(records.size() - 1).contains(":0:")) {
            for (ATAResultWithData r : unit.MediaScanFlushResults()) {
                records.add(r.LBA() + ":" + r.SectorCount() + ":" + r.Result());
            }
        }
        return records;
    }

    @Test
    void LinearScanReportsBadBlocksInOrder() throws Exception {
        List<String> records = Scan(0, 19999, MediaScanType.Linear);
        // 20000 / 2048 gives 9 full blocks and a 1568-sector tail at 18432, plus the closing
        // record, so 11.
        assertEquals(11, records.size());
        assertEquals("0:2048:ataUNC", records.get(0));
        assertEquals("2048:2048:ataOk", records.get(1));
        // Block 5 (10240..12287) holds the time-out at 12000. Block 7 (14336..16383) holds 15000.
        assertEquals("10240:2048:ataRDYTimeout", records.get(5));
        assertEquals("14336:2048:ataUNC", records.get(7));
        assertEquals("18432:1568:ataOk", records.get(9));
        assertEquals("20000:0:ataOk", records.get(10));
    }

    @Test
    void BackwardScanStartsAtTheTopBlock() throws Exception {
        List<String> records = Scan(0, 19999, MediaScanType.Backward);
        // 20000 - 2048 = 17952. Blocks go down from there, and the rest 0..1567 comes last.
        assertEquals("17952:2048:ataOk", records.get(0));
        assertEquals("13856:2048:ataUNC", records.get(2));
        assertEquals("0:1568:ataUNC", records.get(9));
        // The closing record lies one below the range.
        assertEquals("-1:0:ataOk", records.get(10));
    }

    @Test
    void FastScanSkipsAndEndsPastTheRange() throws Exception {
        // Blocks between the reported ones are skipped, and the closing record is at end + 1.
        assertEquals(List.of("0:2048:ataUNC", "2048:2048:ataOk", "4101:0:ataOk"),
                Scan(0, 4100, MediaScanType.Fast));
        // The time-out at 12000 is handled (channel reset, ready wait) and the scan goes on.
        List<String> records = Scan(0, 19999, MediaScanType.Fast);
        assertEquals(List.of("0:2048:ataUNC", "2048:2048:ataOk", "10250:2048:ataRDYTimeout", "12298:2048:ataOk",
                "20000:0:ataOk"), records);
    }

    /**
     * A device error ends the scan with a hang-up record where it happened, not a normal finish.
     */
    @Test
    void DeviceErrorEndsWithAHangUp() throws Exception {
        for (MediaScanType type : new MediaScanType[]{MediaScanType.Linear, MediaScanType.Fast}) {
            // A flash drive that verifies too fast is read for real from its second block on.
            ATADisk flash = new USBFlash(TestUnit.ImageFile(10000).toString()) {
                @Override
                public CopyBuffer ReadSectors(long lba, int count, IOMode mode, int timeoutMs) throws ATADeviceException {
                    throw new ATADeviceException("read failed");
                }
            };
            assertEquals(List.of("0:2048:ataOk", "2048:0:ataHangUp"), Scan(flash, 0, 9999, type));
        }
    }

    /**
     * Starts a linear scan of more blocks than the scanner keeps unflushed, so that it waits for a
     * flush, and flushes once.
     */
    static void StartLongScan(UnitCore unit) throws Exception {
        Path image = TestUnit.ImageFile(1);
        try (RandomAccessFile file = new RandomAccessFile(image.toFile(), "rw")) {
            // 3000 blocks of 2048 sectors.
            file.setLength(3000 * 2048 * 512L);
        }
        unit.SetCurrentReadWritable(new ATADisk(image.toString()));
        unit.MediaScanStart(0L, 3000 * 2048L - 1, MediaScanType.Linear, 1000);
        // Waits for the first results, so the scan is known to be running.
        while (unit.MediaScanFlushResults().length == 0) {
            Thread.onSpinWait();
        }
    }

    static boolean ScanRunning() {
        // A scan is running while any thread has a MediaScanner frame on its stack.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().equals(MediaScanner.class.getName()));
    }

    @Test
    void EndStopsARunningScan() throws Exception {
        UnitCore unit = TestUnit.Unit();
        StartLongScan(unit);
        unit.MediaScanEnd();
        // Results left after the end are dropped.
        assertEquals(0, unit.MediaScanFlushResults().length);
        assertFalse(ScanRunning());
    }

    /**
     * Nobody flushes again: the scan stops itself 40 s later, although its cache is full.
     */
    @Test
    void UnflushedScanStopsItself() throws Exception {
        StartLongScan(TestUnit.Unit());
        long deadline = System.currentTimeMillis() + 60000;
        // Allows 60 s for the 40 s self-stop.
        while (ScanRunning() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertFalse(ScanRunning());
    }
}
