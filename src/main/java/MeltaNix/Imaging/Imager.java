/*
 * Copies a source disk to its targets block by block over several passes, then may hash the first
 * target. In run, each pass walks the blocks left by the one before. ImageRange cuts them into
 * blocks and gathers the unread or jumped ones, while Copy reads, writes, looks for signatures and
 * artifacts, and logs. From other threads, the PC steers a run through volatile flags and fields
 * (pause, stop, jump, passes, error action) and drains results with the Flush methods, which take
 * out and reset what was gathered. Prepare must come before run, since it sets the disks, stats
 * and artifacts facade.
 */
package MeltaNix.Imaging;

import ATADevices.AHCIController;
import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;
import ATADevices.Enums.IntermediateType;
import ATADevices.IntermediateResult;
import ATADevices.ReadWritable;
import ATADevices.Threading.IDiskWorker;
import ATADevices.WritableDisk;
import Common.AtolaLogger;
import Common.Block;
import Common.BlockWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Pair;
import Hashing.Calculators.ChecksumCalculator;
import Hashing.ChecksumSegment;
import Hashing.DigestState;
import MeltaNix.DrivesMediator;
import MeltaNix.Imaging.Artifacts.ArtifactsFacade;
import MeltaNix.Scripts.DiskProcessStats;
import MeltaNix.Workers.ArtifactsFinder;
import MeltaNix.Workers.IHexViewable;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Images the source onto every target in passes: pass 1 copies the range, each later pass reads
 * again, with its own block size, what the earlier ones could not read or passed over.
 */
public class Imager implements IDiskWorker, IHexViewable {
    /**
     * Timeout passed to every ReadSectors call, in milliseconds.
     */
    private static final int READ_TIMEOUT_MS = 10000;

    private final RemoteImager __Remote;
    private final Settings __Settings;
    private final AHCIController[] __Controllers;
    private ATADisk __Source;
    private WritableDisk[] __Targets;
    /**
     * The source's stats first, then one a target.
     */
    private DiskProcessStats[] __Stats;
    /**
     * Filled by the imaging thread and drained by FlushLog on another; TakeOut copies and clears
     * it under the list's own lock.
     */
    private final List<IntermediateResult> __Log = Collections.synchronizedList(new ArrayList<>());
    /**
     * One calculator a hash type for the whole image and one for the current segment.
     */
    private final ChecksumCalculator[] __Hashes;
    private final ChecksumCalculator[] __SegmentHashes;
    /**
     * The LBA after the last one hashed.
     */
    private long __HashedLBA;
    private final List<ChecksumSegment> __Segments = Collections.synchronizedList(new ArrayList<>());
    private ArtifactsFacade __Artifacts;
    private volatile boolean __ArtifactsStopped;
    private final byte[][] __Signatures;
    private volatile boolean __SignaturesStopped;
    /**
     * Replaced rather than cleared by FlushSignatures; both that method and FindSignatures lock
     * this.
     */
    private Map<Long, Integer> __FoundSignatures = new HashMap<>();
    /**
     * Volatile because ApplySettingsOnServer swaps in a whole new array from another thread; the
     * pass loop rereads it at each check.
     */
    private volatile Pass[] __Passes;
    private volatile ConsecutiveErrorAction __ErrorAction;
    /**
     * Failed blocks in a row; reset by a good read, at each new pass, and whenever the action
     * fires.
     */
    private int __ConsecutiveErrors;
    /**
     * The running pass, numbered from 1.
     */
    private volatile int __Pass = 1;
    /**
     * Pass number and the LBA that pass goes on from.
     */
    private volatile Pair<Integer, Long> __Jump;
    private volatile boolean __Paused;
    private volatile boolean __Stopped;
    /**
     * Guarded by this: a second run returns at once, and a Stop before any run closes the facade.
     */
    private boolean __Started;
    private volatile boolean __Finished;
    /**
     * The last sector of the latest block copied, shown by the hex viewer.
     */
    private volatile BlockWithData __LastSector;

    public Imager(RemoteImager remote, Settings settings, AHCIController[] controllers) {
        __Remote = remote;
        __Settings = settings;
        __Controllers = controllers;
        __Passes = settings.Passes;
        __ErrorAction = settings.ConsecutiveErrorAction;
        __Hashes = new ChecksumCalculator[settings.HashTypes.length];
        __SegmentHashes = new ChecksumCalculator[__Hashes.length];
        for (int i = 0; i < __Hashes.length; i++) {
            __Hashes[i] = new ChecksumCalculator(settings.HashTypes[i]);
            __SegmentHashes[i] = new ChecksumCalculator(settings.HashTypes[i]);
        }
        // The hash position starts at the range's first LBA, so GetHashEngineState is meaningful
        // before hashing begins.
        __HashedLBA = settings.FirstLBA;
        __Signatures = new byte[settings.Signatures.length][];
        for (int i = 0; i < __Signatures.length; i++) {
            __Signatures[i] = Helper.ConvertHexStringToBytes(settings.Signatures[i]);
        }
    }

    /**
     * Finds the disks and checks the range against each of them.
     */
    public void Prepare() throws Exception {
        DrivesMediator drives = new DrivesMediator(__Controllers);
        long first = __Settings.FirstLBA;
        long last = __Settings.LastLBA;
        // Checked first, so a bad block size fails before any disk is looked up.
        CheckPasses(__Settings.Passes);
        __Targets = new WritableDisk[__Settings.TargetIndexes.length];
        __Stats = new DiskProcessStats[__Targets.length + 1];
        for (int i = 0; i < __Stats.length; i++) {
            // Slot 0 is the source and slot i the target at TargetIndexes[i-1]; each disk must
            // hold the whole range, or IllegalArgumentException names that disk.
            ATADisk disk = drives.Disk(i == 0 ? __Settings.SourceIndex : __Settings.TargetIndexes[i - 1]);
            Preconditions.checkArgument(0 <= first && first <= last && last < disk.SectorCount(),
                    "LBA range out of %s", disk.ToModelString());
            __Stats[i] = new DiskProcessStats("Imaging", first, last, disk);
            if (i == 0) {
                __Source = disk;
            } else {
                __Targets[i - 1] = new WritableDisk(disk);
            }
        }
        // Made last, after every disk check has passed.
        __Artifacts = new ArtifactsFacade(__Settings.Regexes, __Settings.SOMRegexes, __Settings.Keywords,
                __Settings.KeywordsCharset, __Settings.Exif);
    }

    /**
     * A block is read into one copy buffer.
     */
    private static void CheckPasses(Pass[] passes) {
        for (Pass pass : passes) {
            // The upper bound keeps a block within one copy buffer and the artifact searchers'
            // tables; zero or negative sizes throw.
            Preconditions.checkArgument(0 < pass.BlockSize && pass.BlockSize <= ArtifactsFinder.BLOCK_SECTORS,
                    "Block size %s", pass.BlockSize);
        }
    }

    @Override
    public void run() {
        // Synchronized with Stop, so a run and an early Stop agree on who closes the facade.
        synchronized (this) {
            if (__Started) {
                return;
            }
            __Started = true;
        }
        try {
            for (DiskProcessStats stats : __Stats) {
                stats.InitializeStartTime();
            }
            // Pass 1 starts from the whole range as one block: FirstLBA 100 and LastLBA 199 give
            // Block(100, 100).
            List<Block> todo = Collections.singletonList(
                    new Block(__Settings.FirstLBA, __Settings.LastLBA - __Settings.FirstLBA + 1));
            // Ends when the passes run out, nothing is left, or Stop is called; the pass array is
            // reread at each check, so passes added by ApplySettingsOnServer count.
            for (; __Pass <= __Passes.length && !todo.isEmpty() && !__Stopped; __Pass++) {
                __Remote.PassStarted(__Pass);
                // Consecutive errors are counted within one pass only.
                __ConsecutiveErrors = 0;
                List<Block> left = new ArrayList<>();
                for (Block range : todo) {
                    ImageRange(range, left);
                }
                todo = left;
            }
            // Hashing follows only a run that was not stopped, and only when hash types were asked
            // for.
            if (__Hashes.length > 0 && !__Stopped) {
                Hash();
            }
        } catch (Exception e) {
            AtolaLogger.WriteError(e);
        } finally {
            // Always closes the facade and reports the end, even after an exception.
            __Artifacts.close();
            __Finished = true;
            __Remote.ImagingFinished();
        }
    }

    /**
     * Copies the range block by block, adding to left what is not read or is jumped over.
     */
    private void ImageRange(Block range, List<Block> left) throws ATADeviceException {
        long end = range.NextAfterLastLBA();
        for (long lba = range.LBA(); lba < end; ) {
            // While paused, the loop polls every 10 ms; Stop also ends the wait.
            while (__Paused && !__Stopped) {
                Helper.ThreadSleep(10);
            }
            if (__Stopped) {
                return;
            }
            // Read once, so the check and the block use the same jump.
            Pair<Integer, Long> jump = __Jump;
            Block block;
            // A jump applies only to the pass it was made for, and only when it lies ahead; the
            // skipped stretch, cut at the range end, goes to left unread. At lba 1000 with a jump
            // to 1500 and end 1200, Block(1000, 200) is skipped.
            if (jump != null && jump.GetFirst() == __Pass && jump.GetSecond() > lba) {
                block = new Block(lba, Math.min(jump.GetSecond(), end) - lba);
                left.add(block);
            } else {
                // Normal step: the pass's block size, shortened at the range end; a size of 256 at
                // lba 1100 with end 1200 reads 100 sectors.
                block = new Block(lba, Math.min(__Passes[__Pass - 1].BlockSize, end - lba));
                if (!Copy(block)) {
                    left.add(block);
                }
            }
            lba = block.NextAfterLastLBA();
        }
    }

    /**
     * Hashes the image on the first target in LBA order, closing a segment at every SegmentSize
     * sectors and at the end.
     */
    private void Hash() throws ATADeviceException {
        long end = __Settings.LastLBA + 1;
        // Without a positive SegmentSize, the segment end works out to the range end, so the whole
        // range is one segment.
        long segmentSize = __Settings.SegmentSize > 0 ? __Settings.SegmentSize : end;
        for (long lba = __Settings.FirstLBA, segment = lba; lba < end && !__Stopped; ) {
            long segmentEnd = Math.min(end, segment + segmentSize);
            // Reads never cross a segment end: a 10000-sector segment with a block limit of 4096
            // is read as 4096, 4096 and 1808.
            int count = (int) Math.min(ArtifactsFinder.BLOCK_SECTORS, segmentEnd - lba);
            // Reads the first target, not the source, so the hashes cover what was written there.
            CopyBuffer buffer = __Targets[0].Disk().ReadSectors(lba, count, IOMode.DMA, READ_TIMEOUT_MS);
            try {
                // Locked, so GetHashEngineState sees digests and position from the same step.
                synchronized (this) {
                    for (int i = 0; i < __Hashes.length; i++) {
                        __Hashes[i].Update(buffer.Buffer());
                        __SegmentHashes[i].Update(buffer.Buffer());
                    }
                    // Advances both the loop variable and the position the PC polls.
                    __HashedLBA = lba += count;
                }
            } finally {
                CopyBufferManager.Instance().Free(buffer);
            }
            // A segment closes exactly at its end, which is also reached at the end of the range.
            if (lba == segmentEnd) {
                __Segments.add(new ChecksumSegment(segment, lba - 1, States(__SegmentHashes)));
                for (ChecksumCalculator calculator : __SegmentHashes) {
                    // The segment calculators restart for the next segment; the whole-image ones
                    // keep going.
                    calculator.Reset();
                }
                segment = lba;
            }
        }
    }

    private static DigestState[] States(ChecksumCalculator[] calculators) {
        DigestState[] result = new DigestState[calculators.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = calculators[i].State();
        }
        return result;
    }

    /**
     * Copy and clear happen under the list's own lock, so an add between them cannot be lost.
     */
    private static <T> T[] TakeOut(List<T> list, Class<T> type) {
        synchronized (list) {
            T[] result = Helper.ConvertToArray(list, type);
            list.clear();
            return result;
        }
    }

    /**
     * Notes every sector of a block read that starts with a signature.
     */
    private synchronized void FindSignatures(ByteBuffer data, Block block) {
        // Stops early once StopSignatures is set; each sector is matched against the signatures in
        // order, and the first one that fits wins.
        for (int sector = 0; sector < block.Count() && !__SignaturesStopped; sector++) {
            for (int i = 0; i < __Signatures.length; i++) {
                if (data.slice(sector * 512, __Signatures[i].length).equals(ByteBuffer.wrap(__Signatures[i]))) {
                    // The key is the sector's absolute LBA: sector 3 of a block at LBA 800 gives
                    // 803.
                    __FoundSignatures.put(block.LBA() + sector, i);
                    break;
                }
            }
        }
    }

    /**
     * Copies a block to every target, zeros where it cannot be read; answers whether it was read.
     */
    private boolean Copy(Block block) throws ATADeviceException {
        int count = (int) block.Count();
        // The outcome of the read comes back in the buffer's result, not as an exception.
        CopyBuffer buffer = __Source.ReadSectors(block.LBA(), count, IOMode.DMA, READ_TIMEOUT_MS);
        try {
            ByteBuffer data = buffer.Buffer();
            boolean ok = buffer.Result() == ATAResult.ataOk;
            DiskResult result = ok ? DiskResult.Ok
                    : buffer.Result() == ATAResult.ataRDYTimeout ? DiskResult.Timeout : DiskResult.ReadError;
            IntermediateType type = ok ? IntermediateType.Ok : IntermediateType.Error;
            if (ok) {
                __ConsecutiveErrors = 0;
                FindSignatures(data, block);
                if (!__ArtifactsStopped) {
                    // The block counts as last for the artifact search when it reaches past
                    // LastLBA, that is, when it ends the range.
                    __Artifacts.Feed(data, block, block.NextAfterLastLBA() > __Settings.LastLBA);
                }
            } else {
                // Unread sectors are written to the targets as zeros, and the block counts against
                // the source's stats.
                data.put(new byte[count * 512]).flip();
                __Stats[0].AddError(block);
                ConsecutiveErrorAction action = __ErrorAction;
                // Fires on the ErrorCount-th failed block in a row, then counts afresh; with no
                // action set, failures never stop or jump.
                if (action != null && ++__ConsecutiveErrors >= action.ErrorCount) {
                    __ConsecutiveErrors = 0;
                    type = IntermediateType.TooManyErrors;
                    if (action.Action == Action.Stop) {
                        __Stopped = true;
                    } else {
                        // The jump lands JumpSize sectors past the failed block: with a next LBA
                        // of 5000 and a JumpSize of 1000, this pass goes on from 6000.
                        __Jump = new Pair<>(__Pass, block.NextAfterLastLBA() + action.JumpSize);
                    }
                }
            }
            // The block's last sector is copied out for the hex viewer before the buffer is freed;
            // the absolute get leaves the position alone.
            byte[] sector = new byte[512];
            data.get(count * 512 - 512, sector);
            __LastSector = new BlockWithData(block.NextAfterLastLBA() - 1, 1, sector);
            for (int i = 0; i < __Targets.length; i++) {
                // Each target gets its own duplicate, so no write moves the shared position; a
                // failed write is counted against that target but does not make the block unread.
                if (__Targets[i].WriteSectors(block.LBA(), data.duplicate()) != ATAResult.ataOk) {
                    result = DiskResult.WriteError;
                    __Stats[i + 1].AddError(block);
                }
            }
            // Sectors count as done once read, or once the last pass has tried them.
            boolean done = ok || __Pass >= __Passes.length;
            for (DiskProcessStats stats : __Stats) {
                stats.SetCurrentLBA(block.LBA());
                stats.IncreaseProcessedSectors(done ? count : 0);
            }
            __Log.add(new IntermediateResult(type, result, block.LBA(), count, null));
            return ok;
        } finally {
            // Freed on every path, also when a write or the artifact feed throws.
            CopyBufferManager.Instance().Free(buffer);
        }
    }

    public void Pause(boolean pause) {
        __Paused = pause;
    }

    /**
     * Takes the passes not yet started and the consecutive-error action.
     */
    public void ApplySettingsOnServer(Settings settings) {
        // New block sizes are checked before anything changes.
        CheckPasses(settings.Passes);
        // Passes up to and including the running one are kept from the current list. Running pass
        // 2 of 3 with a new list of 4 gives [old1, old2, new3, new4]; a new list of 1 gives [old1,
        // old2], so the run ends after pass 2.
        int kept = Math.min(__Pass, __Passes.length);
        Pass[] passes = Arrays.copyOf(settings.Passes, Math.max(kept, settings.Passes.length));
        System.arraycopy(__Passes, 0, passes, 0, kept);
        __Passes = passes;
        __ErrorAction = settings.ConsecutiveErrorAction;
    }

    public IntermediateResult[] FlushLog() {
        return TakeOut(__Log, IntermediateResult.class);
    }

    /**
     * [int count][records] found since the last call.
     */
    public ByteBuffer FlushArtifacts() {
        return __Artifacts.Flush();
    }

    /**
     * Also lets go of a feed that waits for a full record deque to be flushed.
     */
    public void StopArtifacts() {
        // The flag comes first so Copy stops feeding; the deque's Stop then releases a feed
        // waiting for room.
        __ArtifactsStopped = true;
        __Artifacts.Stop();
    }

    public void StopSignatures() {
        __SignaturesStopped = true;
    }

    /**
     * The sectors found since the last call, LBA to signature index.
     */
    public synchronized Map<Long, Integer> FlushSignatures() {
        Map<Long, Integer> result = __FoundSignatures;
        // Handed over whole; a new map takes later finds.
        __FoundSignatures = new HashMap<>();
        return result;
    }

    /**
     * Moves the running pass on to lba, leaving what it passes over to the next pass.
     */
    public void ManualJump(long lba, byte originPassNumber) {
        // A jump meant for any pass other than the running one is ignored.
        if (originPassNumber == __Pass) {
            __Jump = new Pair<>((int) originPassNumber, lba);
        }
    }

    public synchronized Pair<DigestState[], Long> GetHashEngineState() {
        // Locked together with Hash's update step, so the digests and the LBA match.
        return new Pair<>(States(__Hashes), __HashedLBA);
    }

    public ChecksumSegment[] FlushHashSegments() {
        return TakeOut(__Segments, ChecksumSegment.class);
    }

    public RemoteSpeedStats[] GetSpeedStats() {
        // One entry per disk, source first, in the order of __Stats.
        RemoteSpeedStats[] result = new RemoteSpeedStats[__Stats.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new RemoteSpeedStats(__Stats[i]);
        }
        return result;
    }

    @Override
    public BlockWithData GetHexViewerSector() {
        return __LastSector;
    }

    @Override
    public ReadWritable Device() {
        return __Source;
    }

    /**
     * Ends after the current block. Not yet run, it closes the facade and is finished (a later run
     * only ends).
     */
    @Override
    public void Stop() {
        // Set before taking the lock, so a running block loop sees it at once.
        __Stopped = true;
        StopArtifacts();
        synchronized (this) {
            // Only when run has not begun; otherwise run's finally does the closing.
            if (!__Started) {
                __Artifacts.close();
                __Finished = true;
            }
        }
    }

    @Override
    public boolean IsStopped() {
        // True only once run's finally or an early Stop has finished, not merely when a stop was
        // asked for.
        return __Finished;
    }
}
