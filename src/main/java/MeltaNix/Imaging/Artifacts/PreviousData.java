package MeltaNix.Imaging.Artifacts;

import java.nio.ByteBuffer;

class PreviousData {
    PreviousData(int length) {
    }

    void Clear() {
    }

    void PushData(ByteBuffer data) {
    }

    boolean IsEmpty() {
        return true;
    }

    void CopyToMatch(ByteBuffer match, int offset) {
    }

    int Size() {
        return 0;
    }
}
