/*
 * Tests the artifacts search end to end. It searches a generated image with one bad sector for
 * e-mail addresses and keywords, checks that a second search replaces a running one, and feeds
 * blocks to the search facade directly. Decode turns the binary record buffers that the searchers
 * flush into readable strings. WaitFinished polls the unit until its finished flag is set or 20
 * seconds pass.
 */
package MeltaNix;

import ATADevices.ATADisk;
import Common.Block;
import Common.HelperCharset;
import Common.Pair;
import Common.Regex.HyperscanException;
import MeltaNix.Imaging.Artifacts.ArtifactsFacade;
import MeltaNix.Workers.ArtifactsFinder;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ArtifactsFinderTest {
    /**
     * Passed both as the regex list and as the second expression list, which is why the expected
     * records hold both Regex and SOMRegex matches.
     */
    static final ArrayList<String> EMAIL = new ArrayList<>(List.of("[a-z]+@[a-z]+\\.[a-z]+"));

    /**
     * The records as the searchers write them: type, offset, and the text of the match window.
     */
    static List<String> Decode(ByteBuffer records) {
        List<String> result = new ArrayList<>();
        // The buffer opens with an int record count, and each record starts with a type byte. Type
        // 0 holds a short and a long, then a fixed 100-byte window. Type 1 holds a long and a
        // short window length. Type 2 holds a short, a long and an int window length. Any other
        // type is an Exif record of a long and two doubles, with no window.
        for (int i = records.getInt(); i > 0; i--) {
            byte type = records.get();
            String head;
            int length = 100;
            if (type == 0) {
                head = "Regex " + records.getShort() + " " + records.getLong();
            } else if (type == 1) {
                head = "Keyword " + records.getLong();
                length = records.getShort();
            } else if (type == 2) {
                head = "SOMRegex " + records.getShort() + " " + records.getLong();
                length = records.getInt();
            } else {
                result.add(String.format("Exif %d %.6f %.6f", records.getLong(), records.getDouble(), records.getDouble()));
                continue;
            }
            byte[] window = new byte[length];
            records.get(window);
            // Zeros are removed and the rest trimmed, so a padded window compares as its text
            // alone.
            result.add(head + " " + new String(window, StandardCharsets.US_ASCII).replace("\0", "").trim());
        }
        return result;
    }

    static Object[] WaitFinished(UnitCore unit) {
        long deadline = System.currentTimeMillis() + 20000;
        Object[] results;
        do {
            Common.Helper.ThreadSleep(5);
            results = unit.FlushArtifactsFinderResults();
        } while (!(Boolean) results[2] && System.currentTimeMillis() < deadline);
        return results;
    }

    @Test
    void SearchFindsEveryArtifactOnTheDisk() throws Exception {
        UnitCore unit = TestUnit.Unit();
        Path image = Files.createTempFile("artifacts", ".img");
        image.toFile().deleteOnExit();
        assertEquals(0, new ProcessBuilder("python3", "src/test/resources/artifacts_image.py", image.toString())
                .inheritIO().start().waitFor());
        // The .bad file beside the image marks LBA 15000 as unreadable, which gives the 1 error in
        // the expected {20000, 1, true}.
        Files.writeString(Path.of(image + ".bad"), "15000");
        unit.SetCurrentReadWritable(new ATADisk(image.toString()));
        // A keyword whose last byte is no word character, before a zero byte.
        unit.StartArtifactsFinder(0, 19999, EMAIL, EMAIL, new ArrayList<>(List.of("secret", "secret ")),
                HelperCharset.UTF8, true, 1000);
        assertArrayEquals(new Object[]{20000L, 1L, true}, WaitFinished(unit));
        List<String> records = new ArrayList<>();
        List<String> flushed;
        // Flushes repeat until one decodes to no records, so records spread over several flushes
        // are all gathered.
        while (!(flushed = Decode(unit.FlushArtifacts())).isEmpty()) {
            records.addAll(flushed);
        }
        String alice = "alice@example.com";
        String bob = "bob@example.org";
        assertEquals(List.of("Regex 0 2675 " + alice, "Regex 0 2676 " + alice, "Regex 0 2677 " + alice,
                "SOMRegex 0 2660 " + alice,
                "Regex 0 2097157 " + bob, "Regex 0 2097158 " + bob, "Regex 0 2097159 " + bob,
                "Keyword 4096001 secret", "Keyword 4096001 secret", "SOMRegex 0 2097144 " + bob, "Exif 4608000 50.510000 30.520000",
                "Exif 5120000 35.675000 139.691667"), records);

        // One pair comes back for each invalid expression, holding its index and the message;
        // "abc" at index 0 is valid, which leaves two pairs.
        Pair<Integer, String>[] errors = UnitCore.ValidateExpressions(new String[]{"abc", "a(", "[z-a]"});
        assertEquals(2, errors.length);
        assertEquals(1, errors[0].GetFirst());
        assertEquals(2, errors[1].GetFirst());
        assertEquals("Missing close parenthesis for group started at index 1.", errors[0].GetSecond());
        assertEquals("Range out of order in character class at index 3.", errors[1].GetSecond());
    }

    @Test
    void SecondSearchStopsTheFirst() throws Exception {
        UnitCore unit = TestUnit.Unit();
        ATADisk disk = TestUnit.Image(100);
        unit.SetCurrentReadWritable(disk);
        ArrayList<String> none = new ArrayList<>();
        // Every byte matches, so the deque fills up and the first search waits for a flush.
        unit.StartArtifactsFinder(0, 99, new ArrayList<>(List.of("[\\x00-\\xff]{60}")), none, none, HelperCharset.UTF8,
                false, 1000);
        // Finds the first search's thread among all live threads by the disk it works on.
        Thread first = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof ArtifactsFinder && ((ArtifactsFinder) t).Device() == disk).findFirst().get();
        // A second start with no patterns: the first thread must end within 10 s, and the unit
        // then reports the second search's 100 sectors with no errors.
        unit.StartArtifactsFinder(0, 99, none, none, none, HelperCharset.UTF8, false, 1000);
        first.join(10000);
        assertFalse(first.isAlive());
        assertArrayEquals(new Object[]{100L, 0L, true}, WaitFinished(unit));
    }

    /**
     * Blocks that do not follow each other on the disk are searched as apart: an address split
     * between them is no match, and offsets after the gap count from the new block.
     */
    @Test
    void GapBetweenBlocksRestartsTheSearch() throws Exception {
        // 'a(' in the second expression list makes the constructor throw instead of building a
        // facade.
        assertThrows(HyperscanException.class, () -> new ArtifactsFacade(EMAIL, new ArrayList<>(List.of("a(")),
                new ArrayList<>(), HelperCharset.UTF8, false));
        // More regexes live than the 10 native callbacks of a kind that JavaCPP allows: each still reports.
        List<ArtifactsFacade> live = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            live.add(new ArtifactsFacade(EMAIL, EMAIL, new ArrayList<>(), HelperCharset.UTF8, false));
        }
        ArtifactsFacade facade = new ArtifactsFacade(EMAIL, EMAIL, new ArrayList<>(), HelperCharset.UTF8, false);
        // A fresh facade flushes a record count of 0.
        assertEquals(List.of(), Decode(facade.Flush()));
        ByteBuffer block = ByteBuffer.allocateDirect(512);
        // The first block, sector 0, ends with "bob@exam" in bytes 504 to 511.
        block.put(504, "bob@exam".getBytes());
        facade.Feed(block, new Block(0, 1), false);
        block.clear().put(new byte[512]).clear().put("ple.org".getBytes()).position(200).put("x@y.zz".getBytes()).clear();
        facade.Feed(block, new Block(5, 1), true);
        // The flush after close still returns the records found before it.
        facade.close();
        for (ArtifactsFacade other : live) {
            other.close();
        }
        assertEquals(List.of("Regex 0 2765 x@y.zz", "Regex 0 2766 x@y.zz", "SOMRegex 0 2760 x@y.zz"),
                Decode(facade.Flush()));
    }
}
