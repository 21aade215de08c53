/*
 * Runs whole imagings of a 20,000-sector source onto a target. Prepare appends a fresh source with
 * chosen bad sectors and a target filled with 0xFF to the AHCI controller's disk list, makes the
 * source current and prepares imaging from JSON settings. A single Pc connection, opened once for
 * the class, receives the imaging events. Log blocks until ImagingFinished and then flushes the
 * log as strings. AssertImaged checks the target against the source with the bad sectors zeroed.
 * The tests cover retries over passes, jumps, consecutive-error actions, settings changed mid-run,
 * stopping, hashing and the signature and artifact searches.
 */
package MeltaNix;

import ATADevices.ATADisk;
import ATADevices.IntermediateResult;
import MeltaNix.Communication.CommandPacketRouterTest.Pc;
import MeltaNix.Imaging.RemoteSpeedStats;
import MeltaNix.Imaging.Settings;
import Hashing.DigestState;
import Common.Pair;
import com.google.gson.Gson;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ImagingTest {
    /**
     * The backslash is doubled for Java and again for JSON, so the regex receives \. and matches a
     * literal dot.
     */
    static final String EMAIL = "'Regexes':['[a-z]+@[a-z]+\\\\.[a-z]+']";
    /**
     * Static state shared by the helpers and tests: the last prepared images and the one event
     * connection.
     */
    static Path __Source;
    static Path __Target;
    static Pc __Pc;

    /**
     * Adds a 20,000-sector source with the bad lines and a target of 0xFF bytes, makes the source
     * current and prepares an imaging of 0..19999 with the settings' other members.
     */
    static UnitCore Prepare(String settings, String... badLines) throws Exception {
        UnitCore unit = TestUnit.Unit();
        // Opened only on the first Prepare and reused by every later imaging.
        if (__Pc == null) {
            __Pc = new Pc(); // answered, so the imagings' events come to this connection
            __Pc.Call("IsInitialized");
            // A 20 s read timeout makes Log fail instead of blocking forever when no finish event
            // comes.
            __Pc.Socket.setSoTimeout(20000);
        }
        List<ATADisk> disks = unit.Mediator().AHCIController().Disks();
        __Source = TestUnit.ImageFile(20000, badLines);
        try (FileChannel file = FileChannel.open(__Source, StandardOpenOption.WRITE)) {
            // The email at sector 5 is for the artifact search, and the bytes at sector 9000 are
            // what the 'FF D8 FF' signature looks for.
            file.write(ByteBuffer.wrap("alice@example.com".getBytes()), 5 * 512);
            file.write(ByteBuffer.wrap(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0}), 9000 * 512);
        }
        ATADisk source = new ATADisk(__Source.toString());
        __Target = Files.createTempFile("target", ".img");
        __Target.toFile().deleteOnExit();
        // Sectors the imaging never writes stay 0xFF, which tells skipped sectors from copied
        // ones.
        byte[] blank = new byte[20000 * 512];
        Arrays.fill(blank, (byte) 0xFF);
        Files.write(__Target, blank);
        // Both disks are appended last, so the source index is size - 2 and the target index is
        // size - 1.
        disks.add(source);
        disks.add(new ATADisk(__Target.toString()));
        unit.SetCurrentReadWritable(source);
        // Single quotes are swapped for double quotes so Gson reads valid JSON; the test's members
        // follow the fixed ones.
        unit.ImagingPrepare(new Gson().fromJson(String.format("{'SourceIndex':%d,'TargetIndexes':[%d],'FirstLBA':0,"
                + "'LastLBA':19999,%s}", disks.size() - 2, disks.size() - 1, settings).replace('\'', '"'), Settings.class));
        return unit;
    }

    /**
     * Waits for the end event and answers the log as "LBA:count:type:result" records.
     */
    static List<String> Log(UnitCore unit) throws Exception {
        // Lines that are not the finish event are discarded.
        while (!__Pc.In.readLine().startsWith("{\"event\":\"ImagingFinished\"")) {
            // an ImagingPassStarted event
        }
        List<String> records = new ArrayList<>();
        for (IntermediateResult r : unit.ImagingFlushLogs()) {
            records.add(r.LBA() + ":" + r.SectorCount() + ":" + r.Type() + ":" + r.Result());
        }
        return records;
    }

    static void AssertImaged(long... zeroLBAs) throws Exception {
        byte[] expected = Files.readAllBytes(__Source);
        for (long lba : zeroLBAs) {
            // Bad sectors are expected as zeros in the target.
            Arrays.fill(expected, (int) lba * 512, (int) lba * 512 + 512, (byte) 0);
        }
        assertArrayEquals(expected, Files.readAllBytes(__Target));
    }

    @Test
    void ImagingCopiesAndRetriesBadBlocks() throws Exception {
        UnitCore unit = Prepare("'Passes':[{'BlockSize':256},{'BlockSize':1}]", "3000", "3001");
        unit.StartImaging();
        List<String> log = Log(unit);
        AssertImaged(3000, 3001);
        // Pass 1 has 78 full 256-sector blocks plus one of 32 (78 * 256 = 19968, plus 32 = 20000),
        // making 79; pass 2 retries the one bad block a sector at a time, making 256 more.
        assertEquals(79 + 256, log.size());
        // Record 11 starts at 11 * 256 = 2816, the block 2816..3071 that holds 3000 and 3001.
        assertEquals("2816:256:Error:ReadError", log.get(11));
        assertEquals("19968:32:Ok:Ok", log.get(78));
        assertEquals("2816:1:Ok:Ok", log.get(79));
        // 3000 - 2816 = 184 records into pass 2.
        assertEquals("3000:1:Error:ReadError", log.get(79 + 184));
        assertEquals("3001:1:Error:ReadError", log.get(79 + 185));
        assertEquals("3071:1:Ok:Ok", log.get(log.size() - 1));
        for (RemoteSpeedStats stats : unit.ImagingGetSpeedStats()) {
            assertEquals(100, stats.PercentsDone);
        }
        // One block error in pass 1 and two sector errors in pass 2.
        assertEquals(3, unit.ImagingGetSpeedStats()[0].ErrorCount);
        // The last sector read is the end of the retried block.
        assertEquals(3071, unit.GetLastSectorForHexViewer().LBA());
        assertEquals(TestUnit.Data(3071, 5), unit.GetLastSectorForHexViewer().Data()[5]);
    }

    @Test
    void JumpLeavesWhatItPassesOverToTheNextPass() throws Exception {
        UnitCore unit = Prepare("'Passes':[{'BlockSize':256},{'BlockSize':4096}]");
        // Paused so that the jumps take effect before anything is read.
        unit.ImagingPause(true);
        unit.StartImaging();
        unit.ManualJump(15000, (byte) 2);
        unit.ManualJump(15000, (byte) 1);
        unit.ImagingPause(false);
        List<String> log = Log(unit);
        AssertImaged();
        // After the jumps, reading starts at 15000.
        assertEquals(List.of("15000:256:Ok:Ok", "15256:256:Ok:Ok"), log.subList(0, 2));
        // Pass 1 runs to the end (19864 + 136 = 20000); pass 2 then covers 0..14999 in 4096
        // blocks, which pass 1 passed over (12288 + 2712 = 15000).
        assertEquals(List.of("19864:136:Ok:Ok", "0:4096:Ok:Ok", "4096:4096:Ok:Ok", "8192:4096:Ok:Ok",
                "12288:2712:Ok:Ok"), log.subList(log.size() - 5, log.size()));
    }

    @Test
    void ConsecutiveErrorsJumpOrStop() throws Exception {
        String passes = "'Passes':[{'BlockSize':64}],'ConsecutiveErrorAction':";
        // Blocks of 64: 1000 lies in block 960..1023 (record 15) and 1030 in 1024..1087.
        UnitCore unit = Prepare(passes + "{'ErrorCount':2,'Action':'Jump','JumpSize':1000}", "1000", "1030");
        unit.StartImaging();
        List<String> log = Log(unit);
        // The second consecutive error is marked TooManyErrors and jumps 1000 sectors past the
        // block: 1024 + 64 + 1000 = 2088.
        assertEquals(List.of("960:64:Error:ReadError", "1024:64:TooManyErrors:ReadError", "2088:64:Ok:Ok"),
                log.subList(15, 18));
        byte[] target = Files.readAllBytes(__Target);
        // Sector 2087 was jumped over and stays 0xFF.
        assertEquals((byte) 0xFF, target[2087 * 512]);
        assertEquals(TestUnit.Data(2088, 0), target[2088 * 512]);

        unit = Prepare(passes + "{'ErrorCount':2,'Action':'Stop'}", "1000", "1030");
        unit.StartImaging();
        log = Log(unit);
        // Stop ends the imaging after record 16, so block 1088 is never written.
        assertEquals(17, log.size());
        assertEquals("1024:64:TooManyErrors:ReadError", log.get(16));
        assertEquals((byte) 0xFF, Files.readAllBytes(__Target)[1088 * 512]);

        // Each pass counts its own errors: after the error at 0, pass 2 reads on from 1.
        unit = Prepare("'Passes':[{'BlockSize':256},{'BlockSize':1}],'ConsecutiveErrorAction':"
                + "{'ErrorCount':2,'Action':'Jump','JumpSize':5000}", "0", "19990");
        unit.StartImaging();
        Log(unit);
        AssertImaged(0, 19990);
    }

    @Test
    void AppliedSettingsChangeOnlyPassesNotStarted() throws Exception {
        UnitCore unit = Prepare("'Passes':[{'BlockSize':256},{'BlockSize':1}]", "3000", "3001");
        unit.ImagingPause(true);
        unit.StartImaging();
        // Pass 1 has already started and keeps 256-sector blocks; only the later passes and the
        // error action change.
        unit.ImagingApplySettingsOnServer(new Gson().fromJson(("{'Passes':[{'BlockSize':4096},{'BlockSize':16},"
                + "{'BlockSize':1}],'ConsecutiveErrorAction':{'ErrorCount':2,'Action':'Stop'}}").replace('\'', '"'),
                Settings.class));
        unit.ImagingPause(false);
        List<String> log = Log(unit);
        assertEquals("2816:256:Error:ReadError", log.get(11));
        // Pass 2 reads 2816..3071 in 16-sector blocks from record 79, so record 90 is 2816 + 11 *
        // 16 = 2992, which holds both bad sectors.
        assertEquals(List.of("2992:16:Error:ReadError", "3008:16:Ok:Ok"), log.subList(90, 92));
        // With only one error, pass 2 ends at record 94, and pass 3 retries 2992 one sector at a
        // time.
        assertEquals("2992:1:Ok:Ok", log.get(95));
        // 3000 and 3001 are two consecutive errors, so Stop ends the imaging at 105 records.
        assertEquals(List.of("3000:1:Error:ReadError", "3001:1:TooManyErrors:ReadError"), log.subList(103, 105));
        assertEquals(105, log.size());
    }

    @Test
    void StopAndBadSettings() throws Exception {
        UnitCore unit = Prepare("'Passes':[{'BlockSize':256}]");
        unit.ImagingPause(true);
        unit.StartImaging();
        // Stopped while still paused, so nothing was read or logged.
        unit.ImagingBeginStop();
        assertEquals(List.of(), Log(unit));
        // In turn: a target index outside the disk list, a last LBA past the 19999 of the source,
        // and a block size above 4096.
        assertThrows(IllegalArgumentException.class, () -> Prepare("'TargetIndexes':[99],'Passes':[]"));
        assertThrows(IllegalArgumentException.class, () -> Prepare("'LastLBA':20000,'Passes':[]"));
        assertThrows(IllegalArgumentException.class, () -> Prepare("'Passes':[{'BlockSize':4097}]"));
    }

    static String Hash(String algorithm, byte[] image, long first, long last) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        // The range is inclusive: (last - first + 1) sectors starting at byte first * 512.
        digest.update(image, (int) first * 512, (int) (last - first + 1) * 512);
        return HexFormat.of().formatHex(digest.digest());
    }

    @Test
    void FinishedImageIsHashedWholeAndInSegments() throws Exception {
        UnitCore unit = Prepare("'Passes':[{'BlockSize':256},{'BlockSize':1}],'HashTypes':['MD5','SHA1'],"
                + "'SegmentSize':8192,'Signatures':['00 00 00','FF D8 FF']," + EMAIL, "3000", "3001");
        unit.StartImaging();
        Log(unit);
        byte[] image = Files.readAllBytes(__Target);
        Pair<DigestState[], Long> state = unit.GetChecksumCalculationState();
        // All 20000 sectors were hashed.
        assertEquals(20000, state.GetSecond());
        assertEquals(Hash("MD5", image, 0, 19999), state.GetFirst()[0].Digest());
        assertEquals(Hash("SHA-1", image, 0, 19999), state.GetFirst()[1].Digest());
        Object[] segments = unit.GetImagingSegmentedCalculationState();
        // 8192-sector segments split 20000 sectors into 0..8191, 8192..16383 and 16384..19999, the
        // last holding 3616.
        assertEquals(3, segments.length);
        long[][] ranges = {{0, 8191}, {8192, 16383}, {16384, 19999}};
        for (int i = 0; i < 3; i++) {
            Object[] segment = (Object[]) segments[i];
            assertEquals(List.of(ranges[i][0], ranges[i][1], Hash("MD5", image, ranges[i][0], ranges[i][1]),
                            Hash("SHA-1", image, ranges[i][0], ranges[i][1])),
                    List.of(segment[0], segment[1], ((String[]) segment[2])[0], ((String[]) segment[2])[1]));
        }
        // Taking the segment state empties it, so a second call gets none.
        assertEquals(0, unit.GetImagingSegmentedCalculationState().length);
        assertEquals(Map.of(9000L, 1), unit.ImagingFlushSignatures());
        // The signature flush is drained the same way.
        assertEquals(Map.of(), unit.ImagingFlushSignatures());
        ByteBuffer artifacts = unit.ImagingFlushArtifacts();
        // The buffer starts with the record count.
        assertTrue(artifacts.getInt() > 0);
        assertTrue(StandardCharsets.ISO_8859_1.decode(artifacts).toString().contains("alice@example.com"));
    }

    @Test
    void StoppedSearchesFindNothing() throws Exception {
        UnitCore unit = Prepare("'Passes':[{'BlockSize':256}],'Signatures':['FF D8 FF']," + EMAIL);
        // Both searches are stopped before the imaging starts, so they collect nothing.
        unit.ImagingStopSignatures();
        unit.ImagingStopArtifacts();
        unit.StartImaging();
        Log(unit);
        assertEquals(Map.of(), unit.ImagingFlushSignatures());
        assertEquals(0, unit.ImagingFlushArtifacts().getInt());
    }
}
