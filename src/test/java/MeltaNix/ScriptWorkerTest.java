/*
 * Runs a script worker on the shared unit from TestUnit and checks the script log it fills, then
 * checks the arithmetic of DiskProcessStats on its own. StepScript moves ahead only when the test
 * releases a semaphore permit, so a test can read the log between steps. Start makes a 100-sector
 * image the current read-writable device and starts the worker on it. Because the unit is shared,
 * each worker test waits for or ends its worker before it returns.
 */
package MeltaNix;

import ATADevices.ATADisk;
import ATADevices.Enums.MediaScanType;
import MeltaNix.Scripts.DiskProcessStats;
import MeltaNix.Scripts.ScriptWorker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.util.concurrent.Semaphore;

import static org.junit.jupiter.api.Assertions.*;

/**
 * JUnit reads 10 as seconds, so a spin wait or semaphore acquire that never returns fails the test
 * instead of hanging the run.
 */
@Timeout(10)
class ScriptWorkerTest {
    /**
     * Counts 20,000 sectors done in steps of 5,000 that the test lets go, logging the percent after
     * each; throws when asked to stop.
     */
    static class StepScript extends ScriptWorker {
        final Semaphore __Steps = new Semaphore(0);
        final DiskProcessStats __Stats;

        StepScript(ATADisk disk) {
            super(disk);
            // The range 0 to 19999 is 20,000 sectors, so four steps of 5,000 end the loop, logging
            // 25, 50, 75 and 100 %.
            __Stats = new DiskProcessStats("Test", 0, 19999, disk);
        }

        @Override
        protected void Body() throws Exception {
            while (__Stats.SectorsProcessed() < 20000) {
                // The stop request is read only after a permit arrives, so a Stop made before the
                // release is seen on the next step.
                __Steps.acquire();
                if (StopRequested()) {
                    throw new IllegalStateException("stopped");
                }
                __Stats.IncreaseProcessedSectors(5000);
                GetLog().WriteLine(__Stats.PercentsDone());
            }
        }
    }

    static StepScript Start(UnitCore unit) throws Exception {
        ATADisk disk = TestUnit.Image(100);
        unit.SetCurrentReadWritable(disk);
        StepScript script = new StepScript(disk);
        unit.StartWorker(script);
        return script;
    }

    @Test
    void LogGrowsWhileTheScriptRunsAndEndsWithIt() throws Exception {
        UnitCore unit = TestUnit.Unit();
        StepScript script = Start(unit);
        script.__Steps.release();
        // The worker writes on its own thread, so the test spins until the first line shows up.
        while (unit.GetScriptLog().Text().isEmpty()) {
            Thread.onSpinWait();
        }
        // The script is now blocked waiting for its second permit, so the log cannot grow between
        // this check and the next.
        assertEquals("25 % \n", unit.GetScriptLog().Text());
        assertFalse(script.IsStopped());
        script.__Steps.release(3);
        // "Script ended" is added only after Body returns normally.
        unit.WaitWorker(script);
        assertEquals("25 % \n50 % \n75 % \n100 % \nScript ended\n", unit.GetScriptLog().Text());
        // Another kind of worker on the device: no script log.
        unit.MediaScanStart(0L, 99L, MediaScanType.Linear, 1000);
        assertEquals("", unit.GetScriptLog().Text());
        // Ending the scan leaves the shared unit idle for the other tests.
        unit.MediaScanEnd();
    }

    @Test
    void StopEndsTheScriptAndItsExceptionIsLogged() throws Exception {
        UnitCore unit = TestUnit.Unit();
        StepScript script = Start(unit);
        // One permit is enough after Stop: the body sees the request, throws, and the log records
        // the exception instead of "Script ended".
        script.Stop();
        script.__Steps.release();
        unit.WaitWorker(script);
        assertEquals("Script ended by java.lang.IllegalStateException: stopped\n", unit.GetScriptLog().Text());
    }

    @Test
    void StatsGivePercentTimeLeftIterationAndLastSector() throws Exception {
        DiskProcessStats stats = new DiskProcessStats("Reading", 1000, 100999, TestUnit.Image(1)) {
            {
                // The instance initializer of this anonymous subclass moves the start time back 60
                // s, so the rates below see one minute elapsed.
                __StartTime = System.currentTimeMillis() - 60000;
            }
        };
        // With nothing processed, the last sector is the one just before the start sector 1000.
        assertEquals(999, stats.LastProcessedSector());
        assertEquals("2 min", stats.TimeLeftInMinutes());
        stats.IncreaseProcessedSectors(1000);
        // The range 1000 to 100999 holds 100,000 sectors, and 1,000 of them is 1 %.
        assertEquals("1 % ", stats.PercentsDone());
        assertEquals(1999, stats.LastProcessedSector());
        // 512,000 bytes in 60 s is 8 bytes/ms, so the 99,000 sectors left take 103 min, shown + 2.
        assertEquals("1 h 45 min", stats.TimeLeftInMinutes());
        assertEquals(1, stats.IterationNumber());
        // With 1,000 sectors on the disk, the 1,001st sector starts pass 2.
        stats.SetTotalSectorCount(1000);
        // 1,000 processed sectors fill exactly one pass of a 1,000-sector disk, so the count stays
        // at 1.
        assertEquals(1, stats.IterationNumber());
        stats.IncreaseProcessedSectors(1);
        assertEquals(2, stats.IterationNumber());
    }
}
