// Example disk script: reads a range of the disk in blocks and logs its progress every 2048 sectors.
// java -cp target/classes:$(cat cp.txt) examples/ReadRangeScript.java <image> [firstLBA lastLBA]

import ATADevices.AHCIController;
import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Helper;
import MeltaNix.DrivesMediator;
import MeltaNix.Scripts.DiskProcessStats;
import MeltaNix.Scripts.ScriptWorker;
import MeltaNix.UnitCore;

import java.util.List;

public class ReadRangeScript extends ScriptWorker {
    /**
     * Sectors a read asks for. Only the last read of a range may take fewer.
     */
    private static final int BLOCK_SIZE = 128;
    private final DiskProcessStats __Stats;

    ReadRangeScript(ATADisk disk, long firstLBA, long lastLBA) {
        super(disk);
        __Stats = new DiskProcessStats("Reading", firstLBA, lastLBA, disk);
        __Stats.SetTotalSectorCount(disk.SectorCount());
    }

    @Override
    protected void Body() throws Exception {
        __Stats.InitializeStartTime();
        // StopRequested is checked before each block, so a stop ends the read between blocks and
        // never inside one.
        for (long lba = __Stats.StartLBA(); lba <= __Stats.EndLBA() && !StopRequested(); lba += BLOCK_SIZE) {
            // The last block is cut at the range end. First 0 and last 299 give reads of 128, 128
            // and 44 sectors.
            int count = (int) Math.min(BLOCK_SIZE, __Stats.EndLBA() + 1 - lba);
            CopyBuffer buffer = Device().ReadSectors(lba, count, IOMode.DMA, 1000);
            if (buffer.Result() != ATAResult.ataOk) __Stats.AddError(new Block(lba, count));
            // The buffer goes back whatever the result, since ReadSectors leaves freeing to the
            // caller.
            CopyBufferManager.Instance().Free(buffer);
            __Stats.IncreaseProcessedSectors(count);
            // Logs whenever the processed count lands on a multiple of 2048 (every 16 full blocks)
            // and after the last block.
            if (__Stats.SectorsProcessed() % 2048 == 0 || lba + count > __Stats.EndLBA()) {
                GetLog().WriteLine(String.format("%s, pass %d: %s%s of %s sectors, last %s, %d errors, %s, %s left",
                        __Stats.Operation(), __Stats.IterationNumber(), __Stats.PercentsDone(),
                        Helper.Fs(__Stats.SectorsProcessed()), Helper.Fs(__Stats.SectorsScheduled()),
                        Helper.Fs(__Stats.LastProcessedSector()), __Stats.ErrorCount(),
                        __Stats.SpeedAsString(), __Stats.TimeLeftInMinutes()));
            }
        }
    }

    // Starts the unit on the image as Main does and runs the script, printing its log as it grows.
    // The arguments are read first, so a bad one ends the script before the unit starts.
    public static void main(String[] args) throws Exception {
        ATADisk disk = new ATADisk(args[0]);
        // Only both bounds together set the range. A lone firstLBA is ignored and the whole disk
        // is read.
        long first = args.length > 2 ? Long.parseLong(args[1]) : 0;
        long last = args.length > 2 ? Long.parseLong(args[2]) : disk.SectorCount() - 1;
        UnitCore unit = UnitCore.Instance();
        unit.Initialize(new DrivesMediator(new AHCIController(List.of(disk))), null);
        unit.SetCurrentReadWritable(disk);
        ReadRangeScript script = new ReadRangeScript(disk, first, last);
        unit.StartWorker(script);
        int printed = 0;
        // Each pass prints only the text logged since the last pass, then sleeps 10 ms.
        while (!script.IsStopped()) {
            String log = unit.GetScriptLog().Text();
            System.out.print(log.substring(printed));
            printed = log.length();
            Helper.ThreadSleep(10);
        }
        unit.WaitWorker(script);
        // Prints what was logged after the last poll.
        System.out.print(unit.GetScriptLog().Text().substring(printed));
        // Ends the JVM even while other threads of the unit still run.
        System.exit(0);
    }
}
