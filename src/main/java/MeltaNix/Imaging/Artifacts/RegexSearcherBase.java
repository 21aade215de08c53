package MeltaNix.Imaging.Artifacts;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.ArrayList;

abstract class RegexSearcherBase implements IRegexSearcher {

    protected final ArtifactsDeque.MatchSerializer __Serializer;

    protected final ArrayList<String> __Patterns;

    protected RegexSearcherBase(ArtifactsDeque.MatchSerializer serializer, ArrayList<String> patterns) {
        __Serializer = serializer;
        __Patterns = patterns;
    }

    @Override
    public ArrayList<String> Patterns() {
        return __Patterns;
    }

    protected boolean BeforeSerialize(ByteBuffer actualMatch, int patternNumber) {
        return true;
    }

    @Override
    public void Match(
            ByteBuffer overlappedMatch,
            long globalMatchByteOffset,
            int matchOverlap,
            int patternNumber,
            boolean lastBlock,
            ArtifactsDeque artifacts) {

        Preconditions.checkNotNull(overlappedMatch);
        Preconditions.checkNotNull(artifacts);
        Preconditions.checkArgument(patternNumber >= 0 && patternNumber < __Patterns.size());

        // Narrows the window to the match itself by trimming matchOverlap bytes from each end;
        // restored below.
        overlappedMatch.position(overlappedMatch.position() + matchOverlap).limit(overlappedMatch.limit() - matchOverlap);

        int pos = overlappedMatch.position();

        if (!BeforeSerialize(overlappedMatch, patternNumber)) {
            return;
        }

        // Set ByteBuffer (match) creation to serializer so it will be send to destination buffer as user wish;
        // a slice, so that undoing the trim below leaves the match without the overlap
        __Serializer.Match = overlappedMatch.slice();

        // Set user real offset difference between reduced buffer match position and borned buffer
        __Serializer.GlobalMatchByteOffset = globalMatchByteOffset + matchOverlap;

        // A BeforeSerialize hook may advance position; the global offset moves by the same amount
        // so it still points at the first serialized byte.
        if (overlappedMatch.position() > pos) {
            __Serializer.GlobalMatchByteOffset += overlappedMatch.position() - pos;
        }

        // Undoes the trim on both ends, so the caller gets back its original position and limit
        // unless the hook moved them.
        overlappedMatch.position(overlappedMatch.position() - matchOverlap).limit(overlappedMatch.limit() + matchOverlap);

        // Add one serialized artifact into deque
        artifacts.AddOne(__Serializer);
    }
}
