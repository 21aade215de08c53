package MeltaNix.Workers;

import ATADevices.ReadWritable;
import ATADevices.Threading.IDiskWorker;
import Common.HelperCharset;
import Common.Regex.HyperscanException;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;

public class ArtifactsFinder extends Thread implements IDiskWorker {
    public ArtifactsFinder(ReadWritable device, long startSector, long endSector, ArrayList<String> regexes,
                           ArrayList<String> somRegexes, ArrayList<String> keywords, HelperCharset keywordsCharset,
                           boolean exif, int readyTimeoutAfterPowerCycle) throws HyperscanException, CharacterCodingException {
    }

    public ByteBuffer FlushArtifacts() {
        throw new UnsupportedOperationException();
    }

    public Object[] TakeOutAllResults() {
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
