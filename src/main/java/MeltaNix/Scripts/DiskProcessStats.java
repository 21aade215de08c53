package MeltaNix.Scripts;

import ATADevices.ATADevice;
import ATADevices.ATADisk;

import Common.Block;
import Common.Helper;
import Common.Strings;

import com.google.common.base.Preconditions;

import java.util.ArrayList;

public class DiskProcessStats  {

    /**
     * Disk to process information for
     */
    protected final ATADevice __Disk;

    /**
     * Operation started time
     */
    protected long __StartTime;

    /**
     * Log start time
     */
    protected long __LogStartTime;

    /**
     * Total count of sectors on the disk
     */
    protected long __TotalSectorCount;

    /**
     * Processed sectors count during this process
     */
    protected long __SectorsProcessed;

    /**
     * Start LBA of the process (reading or writing)
     */
    protected long __StartLBA;

    /**
     * End LBA of the process (reading or writing)
     */
    protected long __EndLBA;

    /**
     * Current LBA of the process (reading or writing)
     */
    protected long __CurrentLBA;

    /**
     * If validation is running - this is the last validated LBA
     */
    protected long __LastValidatedLBA;

    /**
     * Cached errors list count
     */
    protected long __ErrorCount;

    /**
     * Unit of the operation
     */
    protected String __SpeedStringMegaBytes;
    protected String __SpeedStringKiloBytes;

    /**
     * Used for disk reading state (restore state and so on)
     */
    protected String __State;

    /**
     * If the process should use multi-pass sectors process calculation
     */
    protected boolean __MultiPassSectorsProcessedCalculation;

    /**
     * If the process is completed
     */
    protected boolean __ProcessCompleted;

    /**
     * List of error blocks
     */
    protected ArrayList<Block> __Errors;

    /**
     * SYNC lock
     */
    final protected Object __LogLock;

    /**
     * Operation name
     */
    protected String __Operation;

    /// <summary>
    /// Initializes a new instance of the <see cref="DiskProcessStats" /> class.
    /// </summary>
    /// <param name="operation">The operation.</param>
    public DiskProcessStats(String operation, long startLBA, long endLBA, ATADevice disk) {
        if (operation == null) throw new IllegalArgumentException("operation");

        __Disk = Preconditions.checkNotNull(disk);
        __Operation = operation;

        __LastValidatedLBA = 0;

        __StartTime = System.currentTimeMillis();
        __LogLock = new Object();
        __LogStartTime = 0;

        __EndLBA = endLBA;
        __StartLBA = startLBA;
        // Long.MAX_VALUE until SetTotalSectorCount is called, which keeps IterationNumber at 1 and
        // avoids dividing by zero.
        __TotalSectorCount = Long.MAX_VALUE;
        __ErrorCount = 0;
        __SpeedStringMegaBytes = Strings.Get("MB/s");
        __SpeedStringKiloBytes = Strings.Get("KB/s");
        __State = "";
        __Errors = new ArrayList<>();
    }

    /**
     * Returns bytes per millisecond, i.e. about KB/s; 0 when no time has passed. Integer division
     * runs before widening to double.
     */
    private static double CalculateProcessSpeed(long sectorsProcessed, long timePassed) {
        double result = 0.0;

        if (timePassed > 0) {
            // The int 512 multiplies as long here, so large sector counts do not overflow int.
            result = sectorsProcessed * 512 / timePassed;
        }
        return result;
    }

    /**
     * Speed is scaled by 1024 to get bytes per second; at zero speed the result is still 1 minute.
     */
    private static int CalculateTimeLeft(long sectorProcessed, long timePassed, long totalSectorsToProcess) {
        /// Data to image in bytes
        long dataToImage = (totalSectorsToProcess - sectorProcessed) * 512;

        long speedInBytesPerSecond = (long) (CalculateProcessSpeed(sectorProcessed, timePassed) * 1024.0);

        /// Total time for the image, in seconds
        int result = speedInBytesPerSecond == 0 ? 0 : (int) (dataToImage / speedInBytesPerSecond);
        // Save to minutes from seconds
        result /= 60;

        // Round the minutes
        return result + 1;
    }

    /// <summary>
    /// Gets the passed time.
    /// </summary>
    public long TimePassed() {
        return System.currentTimeMillis() - __StartTime;
    }

    /// <summary>
    /// Increase processed sectors count in this process by specified value.
    /// </summary>
    /// <param name="sectorCount">The sector count.</param>
    public final void IncreaseProcessedSectors(long sectorCount) {
        __SectorsProcessed += sectorCount;
    }

    /// <summary>
    /// Increase processed sectors count in this process by specified value.
    /// </summary>
    /// <param name="currentBlock">The processed block.</param>
    public final void IncreaseProcessedSectors(Block currentBlock) {
        __SectorsProcessed += currentBlock.Count();
    }

    /// <summary>
    /// Returns the process speed value.
    /// </summary>
    public double Speed() {
        long timePassed = TimePassed();
        // Dividing by 1000 turns KB/s into MB/s for display.
        return CalculateProcessSpeed(__SectorsProcessed, timePassed) / 1000;
    }

    /// <summary>
    /// Returns the process speed value for the logging with a type name together.
    /// </summary>
    public String SpeedAsString() {
        String result = "";

        double speed = Speed();
        int roundedSpeed = (int) Math.round(speed);
        // Below 0.5 MB/s the value is shown in KB/s so it does not read as 0.
        if (roundedSpeed == 0) {
            result = Math.round(speed * 1000) + " " + __SpeedStringKiloBytes;
        } else {
            result = Math.round(speed) + " " + __SpeedStringMegaBytes;
        }

        return result;
    }

    /// <summary>
    /// Calculate Minutes left to complete the process
    /// </summary>
    /// <returns>Minute left to end</returns>
    public int CalculateTimeLeft() {
        // Adds a second minute on top of the private helper's rounding, so the smallest value
        // shown is 2.
        return CalculateTimeLeft(__SectorsProcessed, TimePassed(), SectorsScheduled()) + 1;
    }

    /// <summary>
    /// Minutes left to end
    /// </summary>
    public final String TimeLeftInMinutes() {
        return Helper.ConvertMinutesToString(CalculateTimeLeft());
    }

    /// <summary>
    /// Calculates percents done.
    /// </summary>
    public int CalculatePercentsDone() {
        // Zero scheduled sectors gives 0 percent instead of a division by zero.
        return SectorsScheduled() == 0L ? 0 : (int) ((__SectorsProcessed * 100) / SectorsScheduled());
    }

    /**
     * @see CalculatePercentsDone
     */
    public final String PercentsDone() {
        return String.valueOf(CalculatePercentsDone()) + " % ";
    }

    /// <summary>
    /// Updates the current lba.
    /// </summary>
    /// <param name="LBA">The lba.</param>
    public final void SetCurrentLBA(long LBA) {
        // Rejects negative LBAs only; there is no check against the start or end bounds.
        if (LBA < 0) {
            throw new IllegalArgumentException("LBA < 0");
        }

        __CurrentLBA = LBA;
    }

    /// <summary>
    /// Gets the start LBA of the process.
    /// </summary>
    public final long StartLBA() {
        return __StartLBA;
    }

    /// <summary>
    /// Gets end LBA of the process.
    /// </summary>
    public final long EndLBA() {
        return __EndLBA;
    }

    /// <summary>
    /// Gets the current LBA of the process.
    /// </summary>
    public final long CurrentLBA() {
        return __CurrentLBA;
    }

    /// <summary>
    /// Gets the current LBA as string of the process.
    /// </summary>
    public final String CurrentLBAAsString() {
        return Helper.Fs(__CurrentLBA);
    }

    /// <summary>
    /// Gets the Total sector count of the disk where this operation is processing.
    /// </summary>
    public final long TotalSectorCount() {
        return __TotalSectorCount;
    }

    /// <summary>
    /// Gets the sectors scheduled to process
    /// </summary>
    public final long SectorsScheduled() {
        // Both ends are inclusive: LBAs 0 to 99 give 100 sectors.
        return EndLBA() - StartLBA() + 1;
    }

    /// <summary>
    /// Gets the sectors processed.
    /// </summary>
    public final long SectorsProcessed() {
        return __SectorsProcessed;
    }

    /// <summary>
    /// Gets the sectors which have errors during the process.
    /// </summary>
    public long ErrorCount() {
        return __ErrorCount;
    }

    /// <summary>
    /// Current state (restore type for example .. not string in fault logger)
    /// </summary>
    public final String State() {
        return __State;
    }

    /**
     * @see State
     */
    public final void SetState(String state) {
        if (state == null) throw new IllegalArgumentException("state");
        __State = state;
    }

    /// <summary>
    /// Returns the last validated LBA (usually during imaging)
    /// </summary>
    public final long LastValidatedLBA() {
        return __LastValidatedLBA;
    }

    /// <summary>
    /// Returns the last validated LBA (usually during imaging) as string
    /// </summary>
    public final String LastValidatedLBAAsString() {
        return Helper.Fs(__LastValidatedLBA);
    }

    /// <summary>
    /// Last validated LBA (usually during imaging)
    /// </summary>
    public final void SetLastValidatedLBA(long lastValidatedLBA) {
        __LastValidatedLBA = lastValidatedLBA;
    }

    /// <summary>
    /// Initializes the start time.
    /// </summary>
    public void InitializeStartTime() {
        __StartTime = System.currentTimeMillis();
    }

    /// <summary>
    /// Sets the multi pass sectors processed calculation.
    /// </summary>
    public void SetMultiPassSectorsProcessedCalculation(boolean value) {
        __MultiPassSectorsProcessedCalculation = value;
    }

    public boolean MultiPassSectorsProcessedCalculation() {
        return __MultiPassSectorsProcessedCalculation;
    }

    /// <summary>
    /// Process errors count
    /// </summary>
    public final long ProcessErrorCount() {
        return __ErrorCount;
    }


    /// <summary>
    /// Iteration number in case several steps were used
    /// </summary>
    public final int IterationNumber() {
        // Counts passes over the disk: with 1000 total sectors, 1000 processed is pass 1 and 1001
        // is pass 2. With 0 processed it is also 1.
        return (int) (1 + (__SectorsProcessed - 1) / __TotalSectorCount);
    }

    /// <summary>
    /// Can the current process state be saved?
    /// </summary>
    public boolean CanBeSaved() {
        // Saving needs at least one processed sector.
        return SectorsProcessed() > 0;
    }

    /// <summary>
    /// Is the process completed? Imaging, reading and so on.
    /// </summary>
    public boolean ProcessCompleted() {
        return __ProcessCompleted;
    }

    /**
     * @see ProcessCompleted
     */
    public void SetProcessCompleted(boolean value) {
        __ProcessCompleted = value;
    }

    /**
     * @see TotalSectorCount
     */
    public void SetTotalSectorCount(long totalSectorCount) {
        __TotalSectorCount = totalSectorCount;
    }

    /**
     * Adds the error block.
     */
    public void AddError(Block block) {
        // The count and the list grow together, so ErrorCount always equals the list size.
        if (block == null) throw new IllegalArgumentException("block");

        __Errors.add(block);
        __ErrorCount++;
    }

    /**
     * Returns the stored Errors as an array.
     */
    public Block[] Errors() {
        return Helper.ConvertToArray(__Errors, Block.class);
    }

    public String DiskName() {
        // Only ATADisk has a model string; other devices give an empty name.
        if (__Disk instanceof ATADisk)
            return ((ATADisk) __Disk).ToModelString();

        return "";
    }

    public String Operation() {
        return __Operation;
    }

    public void SetOperation(String operation) {
        if (operation == null) throw new IllegalArgumentException("operation");
        __Operation = operation;
    }

    /**
     * Gets the last processed sector.
     */
    public long LastProcessedSector() {
        // Assumes a single forward pass from the start LBA; before any sector is processed it
        // returns StartLBA - 1.
        return __StartLBA + __SectorsProcessed - 1;
    }

    /**
     * Sets the processed sectors count directly.
     */
    public void SetProcessedSectors(long lbaCount) {
        __SectorsProcessed = lbaCount;
    }
}
