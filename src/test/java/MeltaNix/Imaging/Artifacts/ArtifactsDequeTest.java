/*
 * Tests that ArtifactsDeque makes a producer wait when a record does not fit until Flush empties
 * it, and that after Stop an add returns instead of waiting. A flushed buffer starts with an int
 * record count; an empty deque flushes to just those four bytes.
 */
package MeltaNix.Imaging.Artifacts;

import Common.HelperCharset;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ArtifactsDequeTest {
    @Test
    void FullDequeWaitsForAFlushAndAStoppedOneDrops() throws Exception {
        ArtifactsDeque deque = new ArtifactsDeque();
        // Empty: only the four-byte count, which is 0.
        assertEquals(ByteBuffer.allocate(4), deque.Flush());
        // A record of more than half the deque: the second one has to wait for a flush.
        SimpleMatchSerializer serializer = new SimpleMatchSerializer(HelperCharset.UTF16LE, Common.ArtifactType.Keyword);
        serializer.Match = ByteBuffer.allocate(600000);
        deque.AddOne(serializer);
        serializer.Match.rewind();
        Thread producer = new Thread(() -> deque.AddOne(serializer));
        producer.start();
        long deadline = System.currentTimeMillis() + 10000;
        // Spins until the producer is parked; a 10 s deadline keeps a non-blocking deque from
        // hanging the test.
        while (producer.getState() != Thread.State.WAITING && System.currentTimeMillis() < deadline) {
            Thread.onSpinWait();
        }
        assertEquals(Thread.State.WAITING, producer.getState());
        ByteBuffer records = deque.Flush();
        // One record: the 4-byte count, 14 serializer bytes besides the match, and the 600000
        // match bytes; the second add is still waiting.
        assertEquals(4 + 14 + 600000, records.remaining());
        assertEquals(1, records.getInt());
        producer.join(10000);
        deque.Stop();
        // The count of 1 is the producer's record, added after the earlier flush; this add after
        // Stop was dropped.
        deque.AddOne(serializer);
        assertEquals(1, deque.Flush().getInt());
    }
}
