/*
 * Tests hashing of test images: a linear MD5 and SHA-1 hash through the unit, and segment
 * verification where segments are added one at a time. It also checks per-segment hashes flushed
 * from a worker run on the test thread, and stopping on the first bad sector or on too many
 * errors. Digest builds the expected value from TestUnit.Data, with each bad sector replaced by
 * the DE AD pattern that the workers get.
 */
package MeltaNix;

import ATADevices.IntermediateResult;
import Hashing.ChecksumCollection;
import Hashing.HashType;
import MeltaNix.Workers.CalculateHashWorker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CalculateHashTest {
    /**
     * The digest of sectors first..last of a test image, the sectors in bad as the pattern DE AD.
     */
    static String Digest(String algorithm, long first, long last, long... bad) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        for (long lba = first; lba <= last; lba++) {
            for (int i = 0; i < 512; i++) {
                // binarySearch needs bad in ascending order, and every caller passes it sorted; a
                // bad sector's 512 bytes alternate DE and AD.
                digest.update(Arrays.binarySearch(bad, lba) >= 0 ? (byte) (i % 2 == 0 ? 0xDE : 0xAD) : TestUnit.Data(lba, i));
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Runs a worker over 0..9999 with MD5 on the test thread; "-" stands for the results taken out.
     */
    static List<String> Run(CalculateHashWorker[] worker, boolean stopOnFirstError, long maxErrors, long segmentSize,
                            String... badLines) throws Exception {
        TestUnit.Unit(); // configures the copy buffers
        // "DE AD" is the pattern hashed in place of unreadable sectors; segmentSize > 0 is passed
        // as the flag that turns segments on.
        worker[0] = new CalculateHashWorker(TestUnit.Image(10000, badLines), 0, 9999, EnumSet.of(HashType.MD5),
                new int[]{0}, "DE AD", (short) 2, maxErrors, 1000, stopOnFirstError, true, segmentSize > 0, segmentSize);
        // run is called on this thread, so all the work is done before the results are taken out.
        worker[0].run();
        // taken[0] is the number of sectors hashed and taken[1] the intermediate results, each
        // logged as type, result, LBA and count.
        Object[] taken = worker[0].TakeOutCalculatedSectorsNumber();
        List<String> log = new ArrayList<>(List.of("sectors " + taken[0]));
        for (IntermediateResult r : (IntermediateResult[]) taken[1]) {
            log.add(r.Type() + " " + r.Result() + " " + r.LBA() + ":" + r.SectorCount());
        }
        return log;
    }

    @Test
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a lost segment blocks for ever
    void LinearHashAndSegmentVerification() throws Exception {
        UnitCore unit = TestUnit.Unit();
        // Sector 9000 times out, yet the hash over 0..9999 completes: both digests count 9000 as
        // DE AD, and it is the first intermediate result.
        unit.SetCurrentReadWritable(TestUnit.Image(20000, "9000 timeout"));
        unit.StartCalculateHash(0, 9999, new int[]{3, 4}, EnumSet.of(HashType.MD5, HashType.SHA1), "DEAD",
                (short) 2, 0, 1000, false, true, false, 0);
        ChecksumCollection sums = unit.GetCalculateHashChecksum();
        assertArrayEquals(new int[]{3, 4}, sums.CalculatorIndexes());
        assertEquals(Digest("MD5", 0, 9999, 9000), sums.Checksums()[0].Digest());
        assertEquals(Digest("SHA-1", 0, 9999, 9000), sums.Checksums()[1].Digest());
        Object[] taken = unit.FlushCalculateHashResults();
        assertEquals(10000L, taken[0]);
        assertEquals(9000, ((IntermediateResult[]) taken[1])[0].LBA());

        // Each segment is hashed as it is given; first 0..4095, then each AddSegmentToVerify
        // returns the next segment's checksum.
        unit.StartSegmentedHashVerification(0, 4095, new int[]{0}, EnumSet.of(HashType.MD5), (short) 0, 0, 1000);
        assertEquals(Digest("MD5", 0, 4095), unit.GetVerifyingSegmentChecksum());
        unit.AddSegmentToVerify(4096, 8191);
        assertEquals(Digest("MD5", 4096, 8191), unit.GetVerifyingSegmentChecksum());
        // A segment that stops on a bad sector gives no checksum, and the next one is hashed anew.
        unit.AddSegmentToVerify(8192, 9999);
        unit.AddSegmentToVerify(4096, 8191);
        assertEquals(Digest("MD5", 4096, 8191), unit.GetVerifyingSegmentChecksum());
        // The one result left is the verify record from the bad sector inside 8192..9999.
        IntermediateResult[] log = (IntermediateResult[]) unit.FlushCalculateHashResults()[1];
        assertEquals(1, log.length);
        assertTrue(log[0] instanceof VerifyIntermediateResult);
        unit.StopWorker();
    }

    @Test
    void SegmentsAndTheFinalFlush() throws Exception {
        CalculateHashWorker[] worker = new CalculateHashWorker[1];
        // The 10000 sectors split into segments 0..4095, 4096..8191 and 8192..9999, and the bad
        // sector 5000 lies in the second.
        Run(worker, false, 0, 4096, "5000");
        assertEquals(Arrays.deepToString(new Object[]{new Object[]{0L, 4095L, new String[]{Digest("MD5", 0, 4095)}},
                        new Object[]{4096L, 8191L, new String[]{Digest("MD5", 4096, 8191, 5000)}}}),
                Arrays.deepToString(worker[0].FlushSegmentedHashes(false)));
        assertEquals(Arrays.deepToString(new Object[]{new Object[]{8192L, 9999L, new String[]{Digest("MD5", 8192, 9999)}}}),
                Arrays.deepToString(worker[0].FlushSegmentedHashes(true)));
        assertEquals(0, worker[0].FlushSegmentedHashes(true).length);
    }

    @Test
    void ErrorsStopTheHash() throws Exception {
        CalculateHashWorker[] worker = new CalculateHashWorker[1];
        // Stopping on the first error ends the hash at 500, so 700 is never reached and the digest
        // covers 0..499 only.
        assertEquals(List.of("sectors 500", "Error ReadError 500:1", "HashingStoppedOnFirstBad null 500:1"),
                Run(worker, true, 0, 0, "500", "700"));
        assertTrue(worker[0].IsStopped());
        assertEquals(Digest("MD5", 0, 499), worker[0].ChecksumCollection().Checksums()[0].Digest());
        // Two bad sectors in a row are under the limit of three; the count starts over after them.
        assertEquals(List.of("sectors 503", "Error ReadError 100:1", "Error ReadError 101:1", "Error ReadError 500:1",
                        "Error Timeout 501:1", "Error ReadError 502:1", "TooManyErrors null 502:1"),
                Run(worker, false, 3, 0, "100", "101", "500", "501 timeout", "502", "700"));
        // Sectors 0..502 were hashed with all five bad ones as DE AD, and the time-out at 501
        // counts toward the three in a row like the read errors.
        assertEquals(Digest("MD5", 0, 502, 100, 101, 500, 501, 502),
                worker[0].ChecksumCollection().Checksums()[0].Digest());
    }
}
