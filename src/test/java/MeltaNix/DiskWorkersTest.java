/*
 * Tests the workers that fill, write and compare sectors of disk images, run either through
 * UnitCore or built directly. Each test first gets a unit from TestUnit.Unit() and then makes its
 * images. The helpers drain a worker by calling its take-out method in a loop until a condition
 * holds, and fail the test once a 10 s deadline passes. Results are turned into "Result:LBA:Count"
 * strings, so a whole sequence is checked with one assertEquals. Poke changes one byte so that a
 * compare has exactly one known differing sector.
 */
package MeltaNix;

import ATADevices.ATADisk;
import ATADevices.Enums.CompareMethod;
import ATADevices.WritableDisk;
import Common.DiskResultWithData;
import Common.Enums.FillType;
import Common.Pair;
import MeltaNix.Workers.CompareWorker;
import MeltaNix.Workers.FillEraser;
import MeltaNix.Workers.WriteWorker;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

class DiskWorkersTest {
    /**
     * Shared by both polling loops, so a worker that never sends its closing result fails the test
     * instead of hanging it.
     */
    static final long DEADLINE_MS = 10000;

    /**
     * Strings compare by value and print readably in failure messages, which the result objects
     * themselves may not.
     */
    static List<String> Records(DiskResultWithData[] results) {
        return Arrays.stream(results).map(r -> r.Result() + ":" + r.LBA() + ":" + r.Count()).toList();
    }

    /**
     * Takes out results as "Result:LBA:count" until done holds.
     */
    static List<String> Poll(Supplier<DiskResultWithData[]> takeOut, Predicate<List<String>> done) {
        List<String> records = new ArrayList<>();
        // The condition is tested before each take-out, and the assertion message carries the
        // records gathered so far, so a timeout shows how far the worker got.
        for (long deadline = System.currentTimeMillis() + DEADLINE_MS; !done.test(records); ) {
            assertTrue(System.currentTimeMillis() < deadline, records.toString());
            // A take-out may return an empty array, so the loop simply spins until results arrive.
            records.addAll(Records(takeOut.get()));
        }
        return records;
    }

    /**
     * Takes out compare results until finished: the LBAs that differ, then the read errors.
     */
    static List<Object> Compare(Supplier<Pair<Long[], Object[]>> takeOut) {
        List<Long> different = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        long deadline = System.currentTimeMillis() + DEADLINE_MS;
        for (boolean finished = false; !finished; ) {
            assertTrue(System.currentTimeMillis() < deadline);
            Pair<Long[], Object[]> results = takeOut.get();
            // The second member holds the read errors at [0] and the finished flag at [1]; the
            // last batch is still merged after the flag is set, so its differences are not lost.
            finished = (boolean) results.GetSecond()[1];
            different.addAll(Arrays.asList(results.GetFirst()));
            errors.addAll(Records((DiskResultWithData[]) results.GetSecond()[0]));
        }
        // The shape is List.of(differing LBAs, error records), matching assertions such as
        // List.of(List.of(4100L), List.of()).
        return List.of(different, errors);
    }

    /**
     * Used for workers built directly rather than through UnitCore; the worker must be started
     * before draining or the loop runs until the deadline.
     */
    static List<Object> Compare(CompareWorker worker) {
        worker.start();
        return Compare(worker::TakeOutAllResults);
    }

    /**
     * Changes the first byte of sector lba in the image.
     */
    static void Poke(Path image, long lba) throws Exception {
        try (var file = java.nio.channels.FileChannel.open(image, StandardOpenOption.WRITE)) {
            // Writes the bitwise complement of the byte TestUnit.Data gives for offset 0, so the
            // byte always differs from the generated one; for lba 77 the offset is 77 * 512 =
            // 39424.
            file.write(ByteBuffer.wrap(new byte[]{(byte) ~TestUnit.Data(lba, 0)}), lba * 512);
        }
    }

    @Test
    void EraseWithPatternThenCompareThroughUnitCore() throws Exception {
        UnitCore unit = TestUnit.Unit();
        Path image = TestUnit.ImageFile(4200);
        unit.SetCurrentReadWritable(new ATADisk(image.toString()));
        // The range is inclusive: 0..4099 is 4100 sectors.
        unit.StartFillEraser(0L, 4099L, FillType.Pattern, "DE AD BE EF 01");
        // One 4096-sector block, the remaining 4 sectors, and a closing record at 4100 with count
        // 0 that marks the end.
        assertEquals(List.of("Ok:0:4096", "Ok:4096:4", "Ok:4100:0"),
                Poll(unit::FlushFillEraserResults, r -> r.size() == 3));
        byte[] bytes = Files.readAllBytes(image);
        // The pattern restarts in each sector: byte 510 takes pattern[0] (510 % 5 = 0), byte 511
        // takes pattern[1], and byte 0 of the next sector takes pattern[0] again.
        for (int i = 0; i < 4100 * 512; i++) {
            assertEquals(new byte[]{(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF, 1}[i % 512 % 5], bytes[i]);
        }
        // Sector 4100 lies just past the fill range and keeps its generated content.
        assertEquals(TestUnit.Data(4100, 0), bytes[4100 * 512]);

        // Sector 4100 is compared but was not filled, so it is the only difference, and there are
        // no read errors.
        unit.StartComparingWithPattern(0, 4100, CompareMethod.Pattern, "DEADBEEF01", (short) 0);
        assertEquals(List.of(List.of(4100L), List.of()), Compare(unit::FlushComparingResults));
        assertThrows(IllegalArgumentException.class, () -> unit.StartDisksComparing(List.of(), 0, 9, (short) 0));
    }

    @Test
    void WriteWorkerWritesQueuedBlocksInOrderThroughUnitCore() throws Exception {
        UnitCore unit = TestUnit.Unit();
        Path image = TestUnit.ImageFile(5000);
        unit.SetCurrentReadWritable(new ATADisk(image.toString()));
        unit.StartWriteWorker();
        // 4100 sectors of 3s; its first sector is set to 1s below, after the copies for LBA 10
        // have been queued.
        byte[] big = new byte[4100 * 512];
        Arrays.fill(big, (byte) 3);
        unit.PutBlockInWritingQueue(10, 1, new byte[512]);
        // This covers sectors 10 and 11 with zeros; the later ones in sector 11 prove the queue is
        // written in order.
        unit.PutBlockInWritingQueue(10, 2, new byte[1024]);
        Arrays.fill(big, 0, 512, (byte) 1);
        unit.PutBlockInWritingQueue(11, 1, Arrays.copyOf(big, 512));
        // Writes sectors 100..4199: the first holds 1s and the rest hold 3s.
        unit.PutBlockInWritingQueue(100, 4100, big);
        assertEquals(List.of("Ok:10:1", "Ok:10:2", "Ok:11:1", "Ok:100:4100"),
                Poll(unit::FlushWritingResults, r -> r.size() == 4));
        unit.StopWorker();
        byte[] bytes = Files.readAllBytes(image);
        assertEquals(0, bytes[10 * 512 + 511]);
        assertEquals(1, bytes[11 * 512 + 511]);
        // 4199 is the last sector of the big write (100 + 4100 - 1).
        assertEquals(3, bytes[4199 * 512 + 511]);
        // Sector 4200 is just past the write and is unchanged.
        assertEquals(TestUnit.Data(4200, 0), bytes[4200 * 512]);

        // A new connection stops the writers, and waits for their ends, before it frees the copy buffers.
        ATADisk other = TestUnit.Image(1);
        unit.SetCurrentReadWritable(other);
        unit.StartWriteWorker();
        // Picks the WriteWorker thread bound to the new device from all live threads.
        Thread writer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof WriteWorker && ((WriteWorker) t).Device() == other).findFirst().get();
        unit.CleanUpOnConnection();
        // CleanUpOnConnection returned only after that writer had ended.
        assertFalse(writer.isAlive());
    }

    @Test
    void LBANumberFillIsWhatTheLBACompareExpects() throws Exception {
        TestUnit.Unit();
        Path image = TestUnit.ImageFile(300);
        ATADisk disk = new ATADisk(image.toString());
        FillEraser eraser = new FillEraser(new WritableDisk(disk), 0, 299, FillType.LBANumber, null);
        eraser.start();
        // 300 sectors in one block, then the closing record at 300.
        assertEquals(List.of("Ok:0:300", "Ok:300:0"), Poll(eraser::TakeOutAllResults, r -> r.size() == 2));
        byte[] bytes = Files.readAllBytes(image);
        // Sector 258 = 0x0102, stored little-endian in eight bytes and repeated: 02 01 00 00 00 00
        // 00 00 02 01.
        assertArrayEquals(new byte[]{2, 1, 0, 0, 0, 0, 0, 0, 2, 1}, Arrays.copyOfRange(bytes, 258 * 512, 258 * 512 + 10));
        // 259 * 512 - 8 starts the last 8-byte group of sector 258, so -7 is that group's second
        // byte, which is 1.
        assertEquals(1, bytes[259 * 512 - 7]);
        // With no targets and the flag set, the worker checks the sectors against their LBA-number
        // content; a fresh fill has no differences.
        assertEquals(List.of(List.of(), List.of()), Compare(new CompareWorker(disk, null, 0, 299, null, true, (short) 0)));
        Poke(image, 77);
        assertEquals(List.of(List.of(77L), List.of()), Compare(new CompareWorker(disk, null, 0, 299, null, true, (short) 0)));
    }

    @Test
    void CompareWithTargetsReportsEachDifferenceOnceAndReadErrors() throws Exception {
        TestUnit.Unit();
        // The source has an unreadable sector at 4200.
        ATADisk source = TestUnit.Image(5000, "4200");
        Path first = TestUnit.ImageFile(5000);
        Path second = TestUnit.ImageFile(5000);
        // The first target differs at 5, 4000 and 4500 and the second at 5 and 7; 5 is expected
        // once, in a sorted union.
        for (long lba : new long[]{5, 4000, 4500}) {
            Poke(first, lba);
        }
        Poke(second, 5);
        Poke(second, 7);
        List<ATADisk> targets = List.of(new ATADisk(first.toString()), new ATADisk(second.toString()));
        // The block with the unreadable sector 4200 is read again a sector at a time.
        assertEquals(List.of(List.of(5L, 7L, 4000L, 4500L), List.of("ReadError:4200:1")),
                Compare(new CompareWorker(source, targets, 0, 4999, null, false, (short) 3)));
    }

    @Test
    void TimeoutPowerCyclesUpToTheLimitThenCountsAsError() throws Exception {
        TestUnit.Unit();
        AtomicInteger powerCycles = new AtomicInteger();
        // Counts power cycles instead of doing one.
        ATADisk disk = new ATADisk(TestUnit.ImageFile(100, "10 timeout").toString()) {
            @Override
            public void PowerCycle() {
                powerCycles.incrementAndGet();
            }
        };
        // Sector 10 times out on every read and ends up as a single Timeout error.
        assertEquals(List.of(List.of(), List.of("Timeout:10:1")),
                Compare(new CompareWorker(disk, List.of(TestUnit.Image(100)), 0, 99, null, false, (short) 2)));
        // The count of 2 matches the (short) 2 passed to the worker.
        assertEquals(2, powerCycles.get());
    }
}
