/*
 * Tests the worker that copies or checks files given as sector ranges, both through UnitCore and
 * directly. Each file is a Long[] of start LBA and sector count pairs, so {100, 4, 2000, 2} covers
 * 100..103 and 2000..2001. Results are numbered from the start number the worker was given and
 * keep counting across sends. Copy results carry the bytes with bad sectors as zeros, while Check
 * results carry null data.
 */
package MeltaNix;

import ATADevices.ATADisk;
import Common.Enums.ProcessWithFilesType;
import Common.ProcessedFile;
import MeltaNix.Workers.ProcessWithFilesWorker;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

class ProcessWithFilesTest {
    static ArrayList<Long[]> Files(Long[]... files) {
        // One Long[] a file, each as start and count pairs.
        return new ArrayList<>(List.of(files));
    }

    /**
     * Flushes until count files are done (5 s at most).
     */
    static List<ProcessedFile> Flush(Supplier<ArrayList<ProcessedFile>> flush, int count) {
        List<ProcessedFile> files = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 5000;
        // There is no assertion on timeout; a short list fails at the later get or equals instead.
        while (files.size() < count && System.currentTimeMillis() < deadline) {
            files.addAll(flush.get());
        }
        return files;
    }

    static String Text(ProcessedFile file) {
        return file.Number() + " " + file.Result() + " " + file.BadSectorCount();
    }

    /**
     * The bytes a copy of the sectors gives, zeros for the bad one.
     */
    static void AssertData(byte[] data, long[] lbas, long bad) {
        // Exactly one 512-byte sector for each LBA, in order.
        assertEquals(lbas.length * 512, data.length);
        for (int s = 0; s < lbas.length; s++) {
            for (int i = 0; i < 512; i++) {
                // -1 as bad matches no LBA, so every sector must hold its generated bytes.
                assertEquals(lbas[s] == bad ? 0 : TestUnit.Data(lbas[s], i), data[s * 512 + i]);
            }
        }
    }

    @Test
    void CopyAndCheckGiveBadSectorsAndBytes() throws Exception {
        UnitCore unit = TestUnit.Unit();
        unit.SetCurrentReadWritable(TestUnit.Image(3000, "2001"));
        for (ProcessWithFilesType type : ProcessWithFilesType.values()) {
            unit.StartProcessWithFiles(0, type, new int[]{1000});
            // File 0 reaches sector 2001, the image's bad sector; file 1 is the single sector 500.
            unit.SendFileRangesToProcess(Files(new Long[]{100L, 4L, 2000L, 2L}, new Long[]{500L, 1L}));
            List<ProcessedFile> files = Flush(unit::FlushFilesProcess, 2);
            // One bad sector, 2001, in file 0.
            assertEquals("0 BadSectors 1", Text(files.get(0)));
            assertEquals("1 Ok 0", Text(files.get(1)));
            if (type == ProcessWithFilesType.Copy) {
                AssertData(files.get(0).Data(), new long[]{100, 101, 102, 103, 2000, 2001}, 2001);
                AssertData(files.get(1).Data(), new long[]{500}, -1);
            } else {
                // A check reads without keeping data.
                assertNull(files.get(0).Data());
            }
        }
        unit.StopWorker();
        // Nothing is left to flush after the worker stops.
        assertEquals(0, unit.FlushFilesProcess().size());
    }

    @Test
    void FilesAreNumberedAcrossSendsAndLongFilesReadInSeveralBlocks() throws Exception {
        TestUnit.Unit();
        Path image = TestUnit.ImageFile(12000);
        // Numbering starts at 7.
        ProcessWithFilesWorker worker = new ProcessWithFilesWorker(new ATADisk(image.toString()), 7,
                ProcessWithFilesType.Copy, new int[]{1000});
        worker.start();
        worker.AddFilesToProcessList(Files(new Long[]{10L, 1L}));
        assertEquals("7 Ok 0", Text(Flush(worker::TakeOutResults, 1).get(0)));
        // Waits for more files; the long one takes three reads.
        worker.AddFilesToProcessList(Files(new Long[]{0L, 10000L}, new Long[]{11000L, 1L}));
        List<ProcessedFile> files = Flush(worker::TakeOutResults, 2);
        assertEquals("8 Ok 0", Text(files.get(0)));
        assertEquals("9 Ok 0", Text(files.get(1)));
        // The copy equals the image's first 10000 sectors.
        assertArrayEquals(Arrays.copyOf(java.nio.file.Files.readAllBytes(image), 10000 * 512), files.get(0).Data());
        worker.Stop();
        worker.join(5000);
        // Stop followed by join leaves the worker stopped.
        assertTrue(worker.IsStopped());
    }

    @Test
    void SuspendHoldsFilesUntilResume() throws Exception {
        UnitCore unit = TestUnit.Unit();
        unit.SetCurrentReadWritable(TestUnit.Image(100));
        unit.StartProcessWithFiles(0, ProcessWithFilesType.Check, new int[]{1000});
        unit.SuspendProcessWithFiles();
        unit.SendFileRangesToProcess(Files(new Long[]{0L, 10L}));
        // Gives a suspended worker time in which it must not process the file.
        Thread.sleep(300);
        assertEquals(0, unit.FlushFilesProcess().size());
        unit.ResumeProcessWithFiles();
        // After resume, the held file is processed with number 0.
        assertEquals("0 Ok 0", Text(Flush(unit::FlushFilesProcess, 1).get(0)));
        unit.StopWorker();
    }
}
