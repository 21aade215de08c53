package MeltaNix.Imaging;

import ATADevices.AHCIController;
import ATADevices.IntermediateResult;
import ATADevices.ReadWritable;
import ATADevices.Threading.IDiskWorker;
import Common.Pair;
import Hashing.ChecksumSegment;
import Hashing.DigestState;

import java.nio.ByteBuffer;
import java.util.Map;

public class Imager implements IDiskWorker {
    public Imager(RemoteImager remote, Settings settings, AHCIController[] controllers) {
    }

    public void Prepare() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void run() {
    }

    public void Pause(boolean pause) {
    }

    public void ApplySettingsOnServer(Settings settings) {
    }

    public IntermediateResult[] FlushLog() {
        throw new UnsupportedOperationException();
    }

    public ByteBuffer FlushArtifacts() {
        throw new UnsupportedOperationException();
    }

    public void StopArtifacts() {
    }

    public void StopSignatures() {
    }

    public Map<Long, Integer> FlushSignatures() {
        throw new UnsupportedOperationException();
    }

    public void ManualJump(long lba, byte originPassNumber) {
    }

    public Pair<DigestState[], Long> GetHashEngineState() {
        throw new UnsupportedOperationException();
    }

    public ChecksumSegment[] FlushHashSegments() {
        throw new UnsupportedOperationException();
    }

    public RemoteSpeedStats[] GetSpeedStats() {
        throw new UnsupportedOperationException();
    }

    public ReadWritable Device() {
        return null;
    }

    public void Stop() {
    }

    public boolean IsStopped() {
        return true;
    }
}
