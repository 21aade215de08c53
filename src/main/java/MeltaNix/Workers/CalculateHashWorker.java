package MeltaNix.Workers;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Enums.IntermediateType;
import ATADevices.IntermediateResult;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Enums.DiskResult;
import Common.Helper;
import Hashing.Calculators.ChecksumCalculator;
import Hashing.ChecksumCollection;
import Hashing.ChecksumSegment;
import Hashing.DigestState;
import Hashing.HashType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Hashes a range of a disk: the linear hash of the whole range and/or one hash a segment of
 * segmentSize sectors, one calculator a hash type for each.
 */
public class CalculateHashWorker extends DiskWorkerThread {
    private final long __StartSector;
    private final long __EndSector;
    private final EnumSet<HashType> __HashTypes;
    private final int[] __HashCalculatorIndexes;
    /**
     * What an unreadable sector is hashed as: the pattern bytes repeated, zeros when it is empty.
     */
    private final byte[] __PatternSector = new byte[512];
    private final long __MaxConsecutiveErrorsCount;
    private final boolean __StopOnFirstError;
    private final boolean __CalculateLinearHash;
    private final long __SegmentSize;
    private volatile boolean __CalculateBySegments;

    private List<ChecksumCalculator> __Calculators;
    private List<ChecksumCalculator> __SegmentCalculators;
    /**
     * The finished segments not yet flushed; also the lock of the segment state below.
     */
    private final List<ChecksumSegment> __Segments = new ArrayList<>();
    private long __SegmentStart;
    /**
     * The first sector not yet hashed into the current segment.
     */
    private long __SegmentNext;

    /**
     * The results and log lines not yet taken out; also the lock of the sector count.
     */
    private final List<IntermediateResult> __Log = new ArrayList<>();
    private long __CalculatedSectors;

    private long __ConsecutiveErrors;
    /**
     * Set at the first bad sector when stopOnFirstError; ContinueProcess clears it.
     */
    private volatile boolean __StoppedOnFirstBad;

    public CalculateHashWorker(ATADisk disk, long startSector, long endSector, EnumSet<HashType> hashTypes,
                               int[] hashCalculatorIndexes, String pattern, short maxPowerCyclesIfTimeout,
                               long maxConsecutiveErrorsCount, int readyTimeoutAfterPowerCycle, boolean stopOnFirstError,
                               boolean calculateLinearHash, boolean calculateBySegments, long segmentSize) {
        super(disk);
        __StartSector = startSector;
        __EndSector = endSector;
        __HashTypes = hashTypes;
        __HashCalculatorIndexes = hashCalculatorIndexes;
        // Built once, so every unreadable sector is hashed from the same 512 bytes.
        FillSectors(ByteBuffer.wrap(__PatternSector), 0, 1, Helper.ConvertHexStringToBytes(pattern));
        __MaxPowerCycles = maxPowerCyclesIfTimeout;
        __MaxConsecutiveErrorsCount = maxConsecutiveErrorsCount;
        __ReadyTimeout = readyTimeoutAfterPowerCycle;
        __StopOnFirstError = stopOnFirstError;
        __CalculateLinearHash = calculateLinearHash;
        __CalculateBySegments = calculateBySegments;
        __SegmentSize = segmentSize;
        // The first segment begins at the range start and holds no sectors yet.
        __SegmentStart = __SegmentNext = startSector;
    }

    CalculateHashWorker(ATADisk disk, long startSector, long endSector, EnumSet<HashType> hashTypes,
                        int[] hashCalculatorIndexes, String pattern, short maxPowerCyclesIfTimeout,
                        long maxConsecutiveErrorsCount, int readyTimeoutAfterPowerCycle, boolean stopOnFirstError) {
        // Linear hash only, no segments.
        this(disk, startSector, endSector, hashTypes, hashCalculatorIndexes, pattern, maxPowerCyclesIfTimeout,
                maxConsecutiveErrorsCount, readyTimeoutAfterPowerCycle, stopOnFirstError, true, false, 0);
    }

    @Override
    public void run() {
        StartCalculators();
        try {
            // The range is inclusive: sectors 0..9 give a count of 10.
            StartProcess(__StartSector, __EndSector - __StartSector + 1, BLOCK_SECTORS);
        } finally {
            // Marks the worker stopped even when a read throws.
            Finish();
        }
    }

    /**
     * The linear hash; UnitCore calls it once the thread has ended.
     */
    public ChecksumCollection ChecksumCollection() {
        return new ChecksumCollection(__HashCalculatorIndexes, States(__Calculators));
    }

    /**
     * {sectors hashed, IntermediateResult[] results and log lines}, both since the last call.
     */
    public Object[] TakeOutCalculatedSectorsNumber() {
        synchronized (__Log) {
            // Read and cleared under one lock, so no count or line is lost or reported twice.
            Object[] result = {__CalculatedSectors, Helper.ConvertToArray(__Log, IntermediateResult.class)};
            __CalculatedSectors = 0;
            __Log.clear();
            return result;
        }
    }

    /**
     * The finished segments packed by ChecksumSegment.Pack; the final flush once the worker has
     * ended also closes the last, partial segment.
     */
    public Object[] FlushSegmentedHashes(boolean finalFlush) {
        synchronized (__Segments) {
            // Only after the thread has ended, so no read can add to it, and only when it holds
            // sectors.
            if (finalFlush && !isAlive() && __CalculateBySegments && __SegmentNext > __SegmentStart) {
                CloseSegment();
            }
            // Cleared after packing, so each segment is handed out once.
            Object[] result = ChecksumSegment.Pack(Helper.ConvertToArray(__Segments, ChecksumSegment.class));
            __Segments.clear();
            return result;
        }
    }

    /**
     * Ends segment hashing and drops the segment in progress; the linear hash goes on.
     */
    public void StopSegmentHashing() {
        // The flush no longer closes the partial segment, and reads are no longer cut at segment
        // ends.
        __CalculateBySegments = false;
    }

    protected IntermediateResult CreateResult(IntermediateType type, long lba, int sectorCount) {
        return CreateResult(type, null, lba, sectorCount, null);
    }

    protected IntermediateResult CreateResult(IntermediateType type, DiskResult result, long lba, int sectorCount,
                                              ATAStatus status) {
        return new IntermediateResult(type, result, lba, sectorCount, status);
    }

    /**
     * Counts lbCount sectors as hashed; a result other than Ok is kept for the PC.
     */
    public void PutResultToCache(IntermediateResult result, long lbCount) {
        synchronized (__Log) {
            // Counted even when the result is not kept.
            __CalculatedSectors += lbCount;
            if (result.Type() != IntermediateType.Ok) {
                __Log.add(result);
            }
        }
    }

    public void AddLogLine(IntermediateResult logLine) {
        synchronized (__Log) {
            __Log.add(logLine);
        }
    }

    protected void StartCalculators() {
        __Calculators = new ArrayList<>();
        __SegmentCalculators = new ArrayList<>();
        for (HashType type : __HashTypes) {
            __Calculators.add(new ChecksumCalculator(type));
            __SegmentCalculators.add(new ChecksumCalculator(type));
        }
    }

    protected List<ChecksumCalculator> ChecksumCalculators() {
        return __Calculators;
    }

    /**
     * Hashes sectorCount sectors from startLba on the calling thread, in reads of at most blockSize
     * sectors that do not cross a segment end.
     */
    protected void StartProcess(long startLba, long sectorCount, long blockSize) {
        long end = startLba + sectorCount;
        __ConsecutiveErrors = 0;
        try {
            for (long lba = startLba, count; lba < end && !IsStopped(); lba += count) {
                count = Math.min(blockSize, end - lba);
                if (__CalculateBySegments) {
                    // Reads stop at the segment end: with segments of 1000 sectors from sector 0,
                    // the first read takes 1000 sectors, not 4096.
                    count = Math.min(count, __SegmentStart + __SegmentSize - lba);
                }
                Read(__Disk, lba, (int) count, this::Hash);
            }
        } catch (ATADeviceException ex) {
            AtolaLogger.WriteError(ex);
            // A device error ends the process; the hashes so far are kept.
            StopProcess();
        }
    }

    /**
     * Hashes the sectors read, or an unreadable one as the pattern, and applies the error rules.
     */
    private boolean Hash(long lba, int count, ByteBuffer data, DiskResult error) {
        IntermediateType type = IntermediateType.Ok;
        if (data != null) {
            __ConsecutiveErrors = 0;
        } else {
            // One log line for each bad sector, with the status read right after it.
            AddLogLine(CreateResult(IntermediateType.Error, error, lba, 1, __Disk.ReadStatusImmediate()));
            if (__StopOnFirstError) {
                // Counted as 0 sectors: the bad sector is neither hashed nor counted.
                PutResultToCache(CreateResult(IntermediateType.HashingStoppedOnFirstBad, lba, 1), 0);
                __StoppedOnFirstBad = true;
                return false;
            }
            data = ByteBuffer.wrap(__PatternSector);
            // A limit of 0 is never reached.
            if (++__ConsecutiveErrors == __MaxConsecutiveErrorsCount) {
                type = IntermediateType.TooManyErrors;
            }
        }
        if (__CalculateLinearHash) {
            for (ChecksumCalculator calculator : __Calculators) {
                calculator.Update(data);
            }
        }
        // Under the lock, because CloseSegment adds to the list that FlushSegmentedHashes drains.
        synchronized (__Segments) {
            if (__CalculateBySegments) {
                for (ChecksumCalculator calculator : __SegmentCalculators) {
                    calculator.Update(data);
                }
                __SegmentNext = lba + count;
                // Equality is enough: reads are cut at segment ends, so a segment fills exactly.
                if (__SegmentNext - __SegmentStart == __SegmentSize) {
                    CloseSegment();
                }
            }
        }
        // The sector that hits the error limit is still hashed and counted before the stop.
        PutResultToCache(CreateResult(type, lba, count), count);
        if (type == IntermediateType.TooManyErrors) {
            StopProcess();
        }
        return !IsStopped();
    }

    private void CloseSegment() {
        // The end is inclusive: start 0 and next 1000 give sectors 0..999.
        __Segments.add(new ChecksumSegment(__SegmentStart, __SegmentNext - 1, States(__SegmentCalculators)));
        for (ChecksumCalculator calculator : __SegmentCalculators) {
            // Reset only after the states are taken, so the next segment starts from an empty
            // hash.
            calculator.Reset();
        }
        // The next segment starts where this one ended.
        __SegmentStart = __SegmentNext;
    }

    private static DigestState[] States(List<ChecksumCalculator> calculators) {
        DigestState[] states = new DigestState[calculators.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = calculators.get(i).State();
        }
        return states;
    }

    /**
     * Lets the next StartProcess run after a stop on the first bad sector.
     */
    protected void ContinueProcess() {
        // Clears only the first-bad flag; a stop by StopProcess or Finish stays.
        __StoppedOnFirstBad = false;
    }

    protected void Finish() {
        __Stopped = true;
    }

    /**
     * Stops the StartProcess in progress after its current read.
     */
    protected void StopProcess() {
        __Stopped = true;
    }

    @Override
    public boolean IsStopped() {
        // Either flag ends the loop in StartProcess; only ContinueProcess clears the second.
        return __Stopped || __StoppedOnFirstBad;
    }
}
