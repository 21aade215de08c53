package MeltaNix.Workers;

import ATADevices.ATADisk;
import ATADevices.Enums.IntermediateType;
import ATADevices.IntermediateResult;
import ATADevices.ReadWritable;
import ATADevices.Threading.IDiskWorker;
import Common.ATAStatus;
import Common.Enums.DiskResult;
import Hashing.Calculators.ChecksumCalculator;
import Hashing.ChecksumCollection;
import Hashing.HashType;

import java.util.EnumSet;
import java.util.List;

public class CalculateHashWorker extends Thread implements IDiskWorker {
    public CalculateHashWorker(ATADisk disk, long startSector, long endSector, EnumSet<HashType> hashTypes,
                               int[] hashCalculatorIndexes, String pattern, short maxPowerCyclesIfTimeout,
                               long maxConsecutiveErrorsCount, int readyTimeoutAfterPowerCycle, boolean stopOnFirstError,
                               boolean calculateLinearHash, boolean calculateBySegments, long segmentSize) {
    }

    CalculateHashWorker(ATADisk disk, long startSector, long endSector, EnumSet<HashType> hashTypes,
                        int[] hashCalculatorIndexes, String pattern, short maxPowerCyclesIfTimeout,
                        long maxConsecutiveErrorsCount, int readyTimeoutAfterPowerCycle, boolean stopOnFirstError) {
    }

    public ChecksumCollection ChecksumCollection() {
        throw new UnsupportedOperationException();
    }

    public Object[] TakeOutCalculatedSectorsNumber() {
        throw new UnsupportedOperationException();
    }

    public Object[] FlushSegmentedHashes(boolean finalFlush) {
        throw new UnsupportedOperationException();
    }

    public void StopSegmentHashing() {
    }

    protected IntermediateResult CreateResult(IntermediateType type, long lba, int sectorCount) {
        throw new UnsupportedOperationException();
    }

    protected IntermediateResult CreateResult(IntermediateType type, DiskResult result, long lba, int sectorCount,
                                              ATAStatus status) {
        throw new UnsupportedOperationException();
    }

    public void PutResultToCache(IntermediateResult result, long lbCount) {
    }

    public void AddLogLine(IntermediateResult logLine) {
    }

    protected void StartCalculators() {
    }

    protected List<ChecksumCalculator> ChecksumCalculators() {
        throw new UnsupportedOperationException();
    }

    protected void StartProcess(long startLba, long sectorCount, long blockSize) {
    }

    protected void ContinueProcess() {
    }

    protected void Finish() {
    }

    protected void StopProcess() {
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
