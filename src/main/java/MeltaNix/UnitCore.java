/*
 * Coordinates long-running disk jobs for a unit process: each connection thread binds a current
 * device, and each device has at most one registered worker at a time. A command handler first
 * calls SetCurrentReadWritable or SetCurrentClientDevice on its thread. A Start method then stops
 * that device's worker, builds a new one on the device, runs it as its own thread or on the
 * long-task pool, and registers it. The Flush, Take and control methods look the worker up by the
 * caller's device and return empty placeholders when none is registered. Initialize must run
 * before anything that uses the router, the mediator or the client device controller.
 */
package MeltaNix;

import ATADevices.ATADisk;
import ATADevices.Enums.CompareMethod;
import ATADevices.Enums.MediaScanType;
import ATADevices.GPIO.GPIOMediator;
import ATADevices.IntermediateResult;
import ATADevices.ReadWritable;
import ATADevices.Threading.IDiskWorker;
import ATADevices.WritableDisk;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.BlockWithData;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.FillType;
import Common.Enums.ProcessWithFilesType;
import Common.Helper;
import Common.HelperCharset;
import Common.Pair;
import Common.ProcessedFile;
import Common.Regex.HyperscanException;
import Common.ShellHelper;

import Communication.CommunicationClassMapping;
import Communication.CommunicationException;
import Communication.IOtherCommandPacketRouter;
import Communication.Tcp.TcpCommunicationException;
import Communication.Tcp.TcpPacketManager;

import MeltaNix.Communication.CommandPacketRouter;
import MeltaNix.Imaging.Artifacts.ArtifactsFacade;
import MeltaNix.Imaging.Imager;
import MeltaNix.Imaging.RemoteImager;
import MeltaNix.Imaging.RemoteSpeedStats;
import MeltaNix.Imaging.Settings;
import MeltaNix.Scripts.ScriptWorker;
import MeltaNix.Workers.ArtifactsFinder;
import MeltaNix.Workers.CalculateHashWorker;
import MeltaNix.Workers.CompareWorker;
import MeltaNix.Workers.FillEraser;
import MeltaNix.Workers.IHexViewable;
import MeltaNix.Workers.MediaScanner;
import MeltaNix.Workers.ProcessWithFilesWorker;
import MeltaNix.Workers.VerifySegmentedHashWorker;
import MeltaNix.Workers.WriteWorker;

import Hashing.ChecksumCollection;
import Hashing.ChecksumSegment;
import Hashing.DigestState;
import Hashing.HashType;

import ScriptEngine.ScriptLog;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Uninterruptibles;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

public final class UnitCore implements IConnectionCleaner {
    /**
     * Number of copy buffers passed to CopyBufferManager.Configure during Initialize.
     */
    private static final int COPY_BUFFER_COUNT = 10;
    /**
     * Size of the fixed long-task pool; tasks submitted while all 16 threads are busy wait in the
     * pool's queue rather than starting.
     */
    private static final int MAX_WORKER_COUNT = 16;
    /**
     * Lazily created singleton; it is created and read only through Instance, under
     * __InstanceLock.
     */
    private static UnitCore __Instance;
    private static final Object __InstanceLock = new Object();

    private CommandPacketRouter __Router;
    private DrivesMediator __DrivesMediator;
    private ClientDeviceMappingController __ClientDeviceController;
    /**
     * Current device of each connection thread, keyed by the Thread object; Device() returns null
     * for a thread that never set one.
     */
    protected final ConcurrentHashMap<Thread, ReadWritable> __ThreadToCurrentReadWritableMap =
            new ConcurrentHashMap<>();
    private boolean __IsInitialized = false;
    /**
     * One entry per device. Removing a worker stores null instead of deleting the key, so a
     * stopped device keeps its key and GetWorker returns null for it.
     */
    private final Map<ReadWritable, IDiskWorker> __DiskToWorkerMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Runs MediaScanner, Imager and any worker given to StartWorker; the other workers are threads
     * started with start().
     */
    private final ExecutorService __LongTaskPool;
    /**
     * Pool with parallelism 9, used only by RunAsync and handed out by ShortTaskPool.
     */
    private final ExecutorService __ShortTaskPool = new ForkJoinPool(9);

    /**
     * Runs once, from Instance, so Helper.FindBootDevice is called once per process.
     */
    private UnitCore() {
        __LongTaskPool = Executors.newFixedThreadPool(MAX_WORKER_COUNT);
        Helper.FindBootDevice();
    }

    /**
     * Registers name pairs for the communication layer. All calls share one try block, so an
     * exception from any Map call skips the pairs after it; the exception is logged, not rethrown.
     */
    private void MapCommunicationClasses() {
        try {
            CommunicationClassMapping.Map("Common.ATAStatus", "ATADevices.ATAStatus");
            CommunicationClassMapping.Map("ATADevices.ATARegisters", "ATADevices.ATARegisters");
            CommunicationClassMapping.Map("ATADevices.Enums.ATADeviceLocation", "ATADevices.ATADeviceLocation");
            CommunicationClassMapping.Map("ATADevices.Enums.IDERegister", "ATADevices.IDERegister");
            CommunicationClassMapping.Map("ATADevices.Enums.DataDirection", "ATADevices.DataDirection");
            CommunicationClassMapping.Map("Common.Enums.ATAResult", "ATADevices.ATAResult");
            CommunicationClassMapping.Map("Common.Enums.FillType", "ATADevices.FillType");
            CommunicationClassMapping.Map("Hashing.HashType", "Common.Hashing.HashType");
            CommunicationClassMapping.Map("ATADevices.Enums.MediaScanType", "ATADevices.MediaScanType");
            CommunicationClassMapping.Map("ATADevices.Enums.IOMode", "ATADevices.IOMode");
            CommunicationClassMapping.Map("ATADevices.Enums.ATADiskMode", "ATADevices.ATADiskMode");
            CommunicationClassMapping.Map("ATADevices.Enums.CompareMethod",
                    "MainApplication.GUI.Utils.Compare.CompareMethod");
            CommunicationClassMapping.Map("Common.Enums.ProcessWithFilesType",
                    "MainApplication.GUI.Files_Recovery.ProcessWithFilesType");
            CommunicationClassMapping.Map("Common.Enums.ProcessedFileResultType",
                    "MainApplication.GUI.Files_Recovery.FilesProcessResultType");
            CommunicationClassMapping.Map("ATADevices.Enums.ChannelMode", "ATADevices.ChannelMode");
            CommunicationClassMapping.Map("Common.Enums.AtolaLogType", "Common.AtolaLogType");
            CommunicationClassMapping.Map("MeltaNix.Imaging.Settings",
                    "MainApplication.GUI.Imaging.ServerImager.ServerImagingSettings");
            CommunicationClassMapping.Map("MeltaNix.Imaging.ConsecutiveErrorAction",
                    "MainApplication.GUI.Imaging.ServerImager.ServerConsecutiveErrorAction");
            CommunicationClassMapping.Map("MeltaNix.Imaging.Action",
                    "MainApplication.GUI.Imaging.Settings.ActionOnConsecutiveErrors");
            CommunicationClassMapping.Map("MeltaNix.Imaging.Pass",
                    "MainApplication.GUI.Imaging.ServerImager.ServerPass");
            CommunicationClassMapping.Map("Common.Block", "Common.BlockOfSectors");
            CommunicationClassMapping.Map("ATADevices.Enums.DriveFamily", "ATADevices.Magic.DriveFamily");
            CommunicationClassMapping.Map("ATADevices.Enums.IntermediateType", "Common.IntermediateType");
        } catch (CommunicationException e) {
            AtolaLogger.Write(e);
        }
    }

    private ReadWritable Device() {
        return __ThreadToCurrentReadWritableMap.get(Thread.currentThread());
    }

    /**
     * Throws when the thread has no device or its device is not an ATADisk. Start methods call
     * StopWorker before this, so the current worker is already stopped when the exception is
     * thrown.
     */
    private ATADisk Disk() {
        ReadWritable disk = Device();
        if (disk != null && disk instanceof ATADisk) {
            return (ATADisk) disk;
        }

        throw new IllegalArgumentException("Current device is not found");
    }

    /**
     * Uses the calling thread's device as the key; the worker object is not stopped here.
     */
    private void RemoveWorker() {
        __DiskToWorkerMap.put(Device(), null);
    }

    private void RemoveWorker(ReadWritable device) {
        __DiskToWorkerMap.put(device, null);
    }

    /**
     * Keys by the worker's own device, not the caller's, so ImagingPrepare registers the imager
     * under its source device.
     */
    private <T extends IDiskWorker> void AddWorker(T worker) {
        __DiskToWorkerMap.put(worker.Device(), worker);
    }

    private <T extends IDiskWorker> T GetWorker() {
        return GetWorker(Device());
    }

    private <T extends IDiskWorker> T GetWorker(ReadWritable device) {
        // The map is synchronized, since the threads of several connections start and stop
        // workers; unlike a concurrent map it takes null, for a device with no worker.
        if (__DiskToWorkerMap.isEmpty()) {
            return null;
        }
        try {
            // A null device falls back to the calling thread's current device.
            return (T) __DiskToWorkerMap.get(device == null ? Device() : device);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * Installs with rpm -iv and logs the output, but success is judged by a later rpm -q on the
     * file name without its extension. For example, "gdisk.rpm" queries "gdisk", and an exit code
     * of 0 means installed. A package that was already installed therefore counts as success.
     */
    private boolean InstallOnePackage(String rpm) {
        String rpmRes = ShellHelper.RunShellCommand(String.format("/bin/rpm -iv \"%s\"", rpm));
        AtolaLogger.Write(rpmRes);
        return ShellHelper.RunShellCommandFull(String.format("/bin/rpm -q \"%s\"",
                Files.getNameWithoutExtension(rpm))).ExitCode() == 0;
    }

    /**
     * For each package file present in the working directory, tries an install; on failure it
     * remounts root read-write and retries once. Missing files are skipped. The flag is set before
     * the remount, so the finally block restores read-only even if the remount or retry throws.
     */
    private void CheckAndInstallRPMPackages() {
        boolean needsRemount = false;
        try {
            for (String rpm : new String[]{"fuse-libs.rpm", "gdisk.rpm", "exfat-utils.rpm"
            }) {
                if (java.nio.file.Files.isRegularFile(Paths.get(rpm))
                        && !InstallOnePackage(rpm)) {
                    needsRemount = true;
                    Helper.RemountRootRW();
                    AtolaLogger.Write("Remounting r/w...");
                    if (InstallOnePackage(rpm)) {
                        AtolaLogger.Write(String.format("Package %s OK", rpm));
                    } else {
                        AtolaLogger.WriteCritical("Error installing package " + rpm);
                    }

                }
            }
        } finally {
            if (needsRemount) {
                Helper.RemountRootRO();
            }
        }
    }

    /**
     * Stops any previous worker first, because one device can have only one worker. Unlike the
     * thread-based workers, the scanner runs on the long-task pool.
     */
    void MediaScanStart(Long startLBA, Long endLBA, MediaScanType mediaScanType, int timeout) {
        //one device can have one media scanner
        StopWorker();
        MediaScanner mediaScanner = new MediaScanner(Disk(), startLBA, endLBA,
                mediaScanType, timeout);
        __LongTaskPool.execute(mediaScanner);
        AddWorker(mediaScanner);
    }

    void MediaScanEnd() {
        // Stops the scanner and clears its map entry; it does nothing when no worker is registered
        // for the device.
        MediaScanner scanner = (MediaScanner) __DiskToWorkerMap.get(Device());
        if (scanner != null) {
            scanner.Stop();
            RemoveWorker();
        }
    }

    ATAResultWithData[] MediaScanFlushResults() {
        MediaScanner scanner = GetWorker();
        if (scanner == null) {
            return new ATAResultWithData[0];
        }
        return scanner.TakeOutAllResults();
    }

    void StartFillEraser(Long startLBA, Long endLBA, FillType type, String pattern)
            throws CopyBufferAllocationException {
        StopWorker();  //one device - one worker
        try {
            FillEraser eraser = new FillEraser(new WritableDisk(Disk()), startLBA,
                    endLBA, type, pattern);
            eraser.start();
            AddWorker(eraser);
        } catch (CopyBufferAllocationException ex) {
            AtolaLogger.WriteError(ex);
            throw ex;
        }
    }

    void StartDisksComparing(List<ATADisk> targets, long startSector, long endSector,
                             short maxPowerCycles) {
        StopWorker();

        // Checked after StopWorker, so a null or empty list still stops the device's running
        // worker before throwing.
        if (targets == null || targets.isEmpty()) {
            throw new IllegalArgumentException("targets");
        }

        // Disk-to-disk mode: the pattern is null and the LBA-pattern flag is false.
        CompareWorker worker = new CompareWorker(Disk(), targets, startSector, endSector,
                null, false, maxPowerCycles);
        worker.start();
        AddWorker(worker);
    }

    void StartComparingWithPattern(long startSector, long endSector, CompareMethod compareMethod,
                                   String pattern, short maxPowerCycles) {
        StopWorker();

        // Only CompareMethod.LBANumber sets the LBA-pattern flag; every other method passes the
        // pattern string with the flag false.
        boolean isLBAPattern = compareMethod == CompareMethod.LBANumber;
        CompareWorker worker = new CompareWorker(Disk(), null, startSector, endSector,
                pattern, isLBAPattern, maxPowerCycles);
        worker.start();
        AddWorker(worker);
    }

    Pair<Long[], Object[]> FlushComparingResults() {
        CompareWorker worker = GetWorker();
        if (worker != null) {
            return worker.TakeOutAllResults();
        }
        // Placeholder when no compare worker is registered: an empty sector array, plus an object
        // array holding an empty array and false.
        return new Pair<>(new Long[]{}, new Object[]{new Object[]{}, false});
    }

    void StartCalculateHash(long startSector, long endSector, int[] hashCalculatorIndexes,
                            EnumSet<HashType> hashType, String pattern,
                            short maxPowerCyclesIfTimeout, long maxConsecutiveErrorsCount,
                            int readyTimeoutAfterPowerCycle, boolean stopOnFirstError,
                            boolean calculateLinearHash, boolean calculateBySegments,
                            long segmentSize) {
        StopWorker();

        // Forwards every setting to the worker; note that the constructor takes hashType before
        // hashCalculatorIndexes, the reverse of this method's parameter order.
        CalculateHashWorker worker = new CalculateHashWorker(Disk(),
                startSector, endSector, hashType, hashCalculatorIndexes, pattern,
                maxPowerCyclesIfTimeout, maxConsecutiveErrorsCount,
                readyTimeoutAfterPowerCycle, stopOnFirstError, calculateLinearHash,
                calculateBySegments, segmentSize);

        worker.start();
        AddWorker(worker);
    }

    /**
     * Stops the device's running worker first, as the other start methods do. It uses Device()
     * rather than Disk(), so it also accepts non-ATA devices.
     */
    public void StartArtifactsFinder(long startSector, long endSector,
                                     ArrayList<String> regularExpressions,
                                     ArrayList<String> somRegularExpressions,
                                     ArrayList<String> keywords, HelperCharset keywordsCharset,
                                     boolean artifactExif,
                                     int readyTimeoutAfterPowerCycle) throws HyperscanException, CharacterCodingException {
        //One device can have one ArtifactsFinder
        StopWorker();
        // Gets its device from Device() rather than Disk(), so the device does not have to be an
        // ATADisk.
        ArtifactsFinder worker = new ArtifactsFinder(Device(), startSector, endSector,
                regularExpressions, somRegularExpressions, keywords, keywordsCharset, artifactExif,
                readyTimeoutAfterPowerCycle);
        worker.start();
        AddWorker(worker);
    }

    public ByteBuffer FlushArtifacts() {
        ArtifactsFinder artifactsFinder = GetWorker();
        if (artifactsFinder != null) {
            return artifactsFinder.FlushArtifacts();
        }
        // Placeholder when no finder is registered: a 4-byte direct buffer holding the int 0.
        // clear() resets position to 0 and limit to 4, so a reader sees exactly one zero int.
        return ByteBuffer.allocateDirect(4).putInt(0).clear();
    }

    public Object[] FlushArtifactsFinderResults() {
        ArtifactsFinder artifactsFinder = GetWorker();
        if (artifactsFinder != null) {
            return artifactsFinder.TakeOutAllResults();
        }
        return new Object[0];
    }

    void StartProcessWithFiles(int index, ProcessWithFilesType processType,
                               int[] settings) {
        StopWorker();

        ProcessWithFilesWorker worker = new ProcessWithFilesWorker(Disk(), index,
                processType, settings);
        worker.start();
        AddWorker(worker);

    }

    /**
     * Suspend, resume and range submission do nothing when the device has no registered files
     * worker.
     */
    void SuspendProcessWithFiles() {
        ProcessWithFilesWorker worker = this.GetWorker();
        if (worker != null) {
            worker.Suspend();
        }
    }

    void ResumeProcessWithFiles() {
        ProcessWithFilesWorker worker = this.GetWorker();
        if (worker != null) {
            worker.Resume();
        }
    }

    void SendFileRangesToProcess(ArrayList<Long[]> ranges) {
        ProcessWithFilesWorker worker = this.GetWorker();
        if (worker != null) {
            worker.AddFilesToProcessList(ranges);
        }
    }

    ArrayList<ProcessedFile> FlushFilesProcess() {
        ArrayList<ProcessedFile> result = new ArrayList<>();

        ProcessWithFilesWorker worker = GetWorker();
        if (worker != null) {
            result = worker.TakeOutResults();
        }

        return result;
    }

    /**
     * Only signals the worker to stop; it neither waits for the worker nor clears its map entry,
     * which StopWorker does next.
     */
    void StopWorkerInternal() {
        IDiskWorker worker = GetWorker();
        if (worker != null) {
            worker.Stop();
        }
    }

    void StopWorkerInternal(ReadWritable device) {
        IDiskWorker worker = GetWorker(device);
        if (worker != null) {
            worker.Stop();
        }
    }

    ChecksumCollection GetCalculateHashChecksum() {
        ChecksumCollection result = null;
        CalculateHashWorker worker = GetWorker();
        if (worker != null) {
            try {
                // Blocks the caller until the hash thread ends. On interrupt it logs, restores the
                // interrupt flag and returns null.
                worker.join();
                result = worker.ChecksumCollection();
            } catch (InterruptedException ex) {
                AtolaLogger.Write(ex);
                Thread.currentThread().interrupt();
            }
        }

        return result;
    }

    Object[] FlushCalculateHashResults() {
        Object[] result = new Object[0];
        CalculateHashWorker worker = GetWorker();
        if (worker != null) {
            result = worker.TakeOutCalculatedSectorsNumber();
        }

        return result;
    }

    /**
     * Blocks reach the writer only through PutBlockInWritingQueue on the same thread's device.
     * Blocks sent while no writer is registered are dropped.
     */
    void StartWriteWorker() {
        StopWorker();
        WriteWorker writer = new WriteWorker(Disk());
        writer.start();
        AddWorker(writer);
    }

    void PutBlockInWritingQueue(long LBA, long LBCount, byte[] data) {
        WriteWorker writer = GetWorker();
        if (writer != null) {
            writer.PutBlockToWriteCache(new BlockWithData(LBA, LBCount, data));
        }
    }

    DiskResultWithData[] FlushWritingResults() {
        DiskResultWithData[] result = new DiskResultWithData[0];
        WriteWorker writer = GetWorker();
        if (writer != null) {
            result = writer.TakeOutAllResults();
        }

        return result;
    }

    DiskResultWithData[] FlushFillEraserResults() {
        DiskResultWithData[] result = new DiskResultWithData[0];
        FillEraser eraser = GetWorker();
        if (eraser != null) {
            result = eraser.TakeOutAllResults();
        }
        return result;
    }

    public IntermediateResult[] ImagingFlushLogs() {
        Imager imager = this.GetWorker();
        if (imager != null) {
            return imager.FlushLog();
        }
        return new IntermediateResult[0];
    }

    public ByteBuffer ImagingFlushArtifacts() {
        Imager imager = this.GetWorker();
        if (imager != null) {
            return imager.FlushArtifacts();
        } else {
            return ByteBuffer.allocateDirect(4).putInt(0).clear();
        }
    }

    public void ImagingStopArtifacts() {
        Imager imager = this.GetWorker();
        if (imager != null) {
            imager.StopArtifacts();
        }
    }

    public void ImagingStopSignatures() {
        Imager imager = this.GetWorker();
        if (imager != null) {
            imager.StopSignatures();
        }
    }

    public static Pair<Integer, String>[] ValidateExpressions(String[] expressions) {
        return ArtifactsFacade.ValidateExpressions(expressions);
    }

    /**
     * Returns null rather than an empty map when no imager is registered.
     */
    public Map<Long, Integer> ImagingFlushSignatures() {
        Imager imager = this.GetWorker();
        if (imager != null) {
            return imager.FlushSignatures();
        }
        return null;
    }

    public void ManualJump(long lba, byte originPassNumber) {
        Imager imager = this.GetWorker();
        if (imager != null) {
            imager.ManualJump(lba, originPassNumber);
        }
    }

    public BlockWithData GetLastSectorForHexViewer() {
        // Whatever worker is registered is cast to IHexViewable, so this serves any worker type
        // that implements it.
        IHexViewable hexViewer = (IHexViewable) this.GetWorker();
        if (hexViewer != null) {
            return hexViewer.GetHexViewerSector();
        }

        return null;
    }

    //region Remote imaging
    public void StartImaging() {
        // Finds the imager only if the calling thread's device is the one ImagingPrepare
        // registered it under. Otherwise checkNotNull throws NullPointerException and nothing is
        // submitted.
        Imager imager = this.GetWorker();
        Preconditions.checkNotNull(imager);
        __LongTaskPool.execute(imager);
    }

    public void ImagingPrepare(Settings settings) throws Exception {
        Preconditions.checkNotNull(settings);
        // The imager works through a RemoteImager over the command router and the mediator's
        // controllers, so both must exist from Initialize.
        RemoteImager remoteImager = new RemoteImager(__Router);
        Imager imager = new Imager(remoteImager, settings,
                __DrivesMediator.GetControllers());
        imager.Prepare();
        // Prepare runs before registration, so if it throws, no imager is registered and the
        // source's worker runs on; else that worker is stopped, as the other start methods do.
        StopWorker(imager.Device());
        AddWorker(imager);
    }

    public void ImagingPause(boolean pause) throws Exception {
        Imager imager = this.GetWorker();
        if (imager != null) {
            imager.Pause(pause);
        }
    }

    public void ImagingApplySettingsOnServer(Settings settings) throws Exception {
        Preconditions.checkNotNull(settings);
        Imager imager = this.GetWorker();
        if (imager != null) {
            imager.ApplySettingsOnServer(settings);
        }
    }

    public void ImagingBeginStop() {
        Imager imager = this.GetWorker();
        if (imager == null) {
            return;
        }
        imager.Stop();
    }

    public static UnitCore Instance() {
        // Creation is guarded by the lock, so concurrent first calls still build exactly one
        // instance.
        synchronized (__InstanceLock) {
            if (__Instance == null) {
                __Instance = new UnitCore();
            }
        }

        return __Instance;
    }

    public DrivesMediator Mediator() {
        return __DrivesMediator;
    }

    public void Initialize(DrivesMediator mediator,
                           IOtherCommandPacketRouter dseRouter) throws TcpCommunicationException {
        if (mediator == null) {
            throw new IllegalArgumentException("mediator");
        }

        // Package installation runs before any other setup. If it throws, nothing is assigned and
        // __IsInitialized stays false.
        CheckAndInstallRPMPackages();

        // The mediator is stored before the router is built, because the router constructor
        // receives it.
        __DrivesMediator = mediator;
        GPIOMediator.Instance().AttachEventHander(__DrivesMediator);
        __Router = new CommandPacketRouter(__DrivesMediator, this,
                dseRouter);

        __ClientDeviceController = new ClientDeviceMappingController(__Router);
        MapCommunicationClasses();
        // Copy buffers are configured last, with the AHCI controller's native buffers from the
        // given mediator.
        CopyBufferManager.Instance().Configure(COPY_BUFFER_COUNT, 2097152,
                mediator.AHCIController().NativeBuffers());

        // Set only after every step succeeds, so a thrown exception leaves the core reported as
        // uninitialized.
        __IsInitialized = true;
    }

    public boolean IsInitialized() {
        return __IsInitialized;
    }

    public int ControllerCount() {
        // Needs Initialize to have set the mediator first.
        return __DrivesMediator.GetControllers().length;
    }

    public void Stop() {
        try {
            // Both stops share one try, so if the router stop throws, the mediator stop is skipped
            // and the error is only logged.
            __Router.Stop();
            __DrivesMediator.Stop();
        } catch (Throwable e) {
            AtolaLogger.WriteError(e);
        }
    }

    /**
     * Stops the calling thread's device worker and clears its entry. It does not wait for the
     * worker to finish.
     */
    public void StopWorker() {
        StopWorkerInternal();
        RemoveWorker();
    }

    public void StopWorker(ReadWritable device) {
        StopWorkerInternal(device);
        RemoveWorker(device);
    }

    @Override
    public void CleanUpOnConnection() {
        // Stops the workers and waits for their ends before it frees copy buffers no matter who
        // owns them, so no running worker loses its buffer. Workers stay in the map, with their
        // entries not cleared. A worker thread is joined, since a hash worker reports stopped as
        // soon as it is asked to stop.
        for (IDiskWorker worker : new ArrayList<>(__DiskToWorkerMap.values())) {
            // Entries cleared by RemoveWorker hold null and are skipped.
            if (worker != null) {
                worker.Stop();
                if (worker instanceof Thread) {
                    Uninterruptibles.joinUninterruptibly((Thread) worker);
                } else {
                    WaitWorker(worker);
                }
            }
        }

        CopyBufferManager.Instance().FreeAllIgnoringOwners();
    }

    /**
     * The worker is registered after it is handed to the pool, under its own device, without
     * stopping any earlier worker for that device.
     */
    public void StartWorker(IDiskWorker worker) {
        Preconditions.checkNotNull(worker);
        __LongTaskPool.execute(worker);
        AddWorker(worker);
    }

    /**
     * Short tasks go to the fork-join pool, not to the long-task pool used by workers.
     */
    public <T> Future<T> RunAsync(Callable<T> callable) {
        return __ShortTaskPool.submit(callable);
    }

    public Future<?> RunAsync(Runnable runnable) {
        return __ShortTaskPool.submit(runnable);
    }

    public ExecutorService ShortTaskPool() {
        return __ShortTaskPool;
    }

    /**
     * Polls every 100 ms with no timeout, so the caller blocks until the worker reports it has
     * stopped.
     */
    public void WaitWorker(IDiskWorker worker) {
        while (!worker.IsStopped()) {
            Helper.ThreadSleep(100L);
        }
    }

    public String GetLocalIP() {
        return TcpPacketManager.Instance().GetLocalIP();
    }

    public Pair<DigestState[], Long> GetChecksumCalculationState() {
        Imager imager = this.GetWorker();
        if (imager != null) {
            return imager.GetHashEngineState();
        }

        // When no imager is registered, returns no digest states and -1 as the second value.
        return new Pair<>(new DigestState[]{}, -1L);
    }

    public Object[] GetImagingSegmentedCalculationState() {
        Imager imager = this.GetWorker();
        if (imager != null) {
            ChecksumSegment[] flushResult = imager.FlushHashSegments();
            // A null flush result and a missing imager both yield an empty array.
            if (flushResult != null) {
                return ChecksumSegment.Pack(flushResult);
            }
        }
        return new Object[0];
    }

    public RemoteSpeedStats[] ImagingGetSpeedStats() {
        Imager imager = this.GetWorker();
        if (imager != null) {
            return imager.GetSpeedStats();
        }

        return new RemoteSpeedStats[0];
    }

    public ScriptLog GetScriptLog() {
        // Any registered worker that is not a ScriptWorker yields an empty log, not an error.
        Object scriptWorker = this.GetWorker();
        if (scriptWorker instanceof ScriptWorker) {
            return ((ScriptWorker) scriptWorker).GetLog();
        }

        return new ScriptLog("");
    }
    //endregion

    //Segmented hashing

    Object[] FlushSegmentedCalculateHashResults(boolean finalFlush) {
        Object[] result = new Object[0];
        CalculateHashWorker worker = GetWorker();
        if (worker != null) {
            // finalFlush is forwarded to the worker, which decides which segments to return.
            result = worker.FlushSegmentedHashes(finalFlush);
        }

        return result;
    }

    public void StopSegmentedCaclulateHash() {
        CalculateHashWorker worker = GetWorker();
        if (worker != null) {
            worker.StopSegmentHashing();
        }
    }

    public void StartSegmentedHashVerification(long startSector, long endSector,
                                               int[] hashCalculatorIndexes,
                                               EnumSet<HashType> hashTypes,
                                               short maxPowerCyclesIfTimeout,
                                               long maxConsecutiveErrorsCount,
                                               int readyTimeoutAfterPowerCycle) {
        StopWorker();

        // Segments to check are supplied afterwards, one range at a time, through
        // AddSegmentToVerify on the same thread's device.
        VerifySegmentedHashWorker worker = new VerifySegmentedHashWorker(Disk(),
                startSector, endSector, hashTypes, hashCalculatorIndexes,
                maxPowerCyclesIfTimeout, maxConsecutiveErrorsCount,
                readyTimeoutAfterPowerCycle);

        worker.start();
        AddWorker(worker);
    }

    public void AddSegmentToVerify(long startLba, long endLba) {
        VerifySegmentedHashWorker worker = GetWorker();
        if (worker != null) {
            worker.AddSegmentToVerify(startLba, endLba);
        }
    }

    public String GetVerifyingSegmentChecksum() {
        // Returns an empty string when no verification worker is registered.
        String result = "";
        VerifySegmentedHashWorker worker = GetWorker();
        if (worker != null) {
            result = worker.GetVerifyingSegmentChecksum();
        }

        return result;
    }

    //region Client device mapping

    public void CreateClientDeviceMapping(byte deviceId) {
        // The controller is created in Initialize, so mapping calls need the core to be
        // initialized.
        __ClientDeviceController.Map(deviceId);
    }

    public void UnmapClientDevice(byte deviceId) {
        __ClientDeviceController.Unmap(deviceId);
    }

    public void SetCurrentClientDevice(byte deviceId) {
        // An unknown id leaves the thread's current device unchanged.
        ClientDeviceReader device = __ClientDeviceController.GetDevice(deviceId);
        if(device != null) {
            SetCurrentReadWritable(device);
        }
    }

    public void SetCurrentReadWritable(ReadWritable device) {
        // Binds the device to the calling thread only; later Start and Flush calls from this
        // thread act on it until it is replaced.
        __ThreadToCurrentReadWritableMap.put(Thread.currentThread(), device);
    }
    
    //endregion
}
