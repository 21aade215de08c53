package MeltaNix.Imaging.Artifacts;

import Common.HelperCharset;

import java.nio.ByteBuffer;

/**
 * The records that the searchers find, kept until the PC flushes them. When full, a searcher waits
 * for the next flush; once stopped, records are dropped.
 */
class ArtifactsDeque {
    /**
     * Holds 1 MiB (1 << 20 bytes) of records between flushes.
     */
    private static final int CAPACITY = 1 << 20;

    private final ByteBuffer __Records = ByteBuffer.allocate(CAPACITY);
    private int __Count;
    private boolean __Stopped;

    static abstract class AbstractMatchSerializer {
        abstract void Serialize(ByteBuffer dest);

        abstract int MatchSize();

        /**
         * Writes the record of MatchSize() bytes into dest.
         */
        void Do(ByteBuffer dest) {
            Serialize(dest);
        }
    }

    static abstract class MatchSerializer extends AbstractMatchSerializer {
        ByteBuffer Match;
        long GlobalMatchByteOffset;
        Common.ArtifactType Type;
        HelperCharset Charset;

        MatchSerializer() {
        }

        MatchSerializer(HelperCharset charset, Common.ArtifactType type) {
            Charset = charset;
            Type = type;
        }
    }

    /**
     * Writes one record through the serializer at once, since searchers reuse theirs for the next
     * match.
     */
    synchronized void AddOne(AbstractMatchSerializer serializer) {
        int size = serializer.MatchSize();
        // Loops since notifyAll also wakes searchers whose record still does not fit.
        while (!__Stopped && __Records.remaining() < size) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Keeps the interrupt status for the caller; the record is dropped.
                Thread.currentThread().interrupt();
                return;
            }
        }
        if (__Stopped) {
            return;
        }
        // The serializer writes into a view of exactly size bytes, so the deque's position moves
        // only here.
        serializer.Do(__Records.slice(__Records.position(), size));
        __Records.position(__Records.position() + size);
        __Count++;
    }

    /**
     * [int count][records], a 4-byte 0 when empty; frees the room for waiting searchers.
     */
    synchronized ByteBuffer Flush() {
        __Records.flip();
        // e.g. records of 20 and 30 bytes give 54 bytes: count 2, then the 50 record bytes.
        ByteBuffer result = ByteBuffer.allocate(4 + __Records.remaining()).putInt(__Count).put(__Records);
        __Records.clear();
        __Count = 0;
        // Wakes the searchers waiting for room.
        notifyAll();
        return result.flip();
    }

    synchronized void Stop() {
        __Stopped = true;
        notifyAll();
    }
}
