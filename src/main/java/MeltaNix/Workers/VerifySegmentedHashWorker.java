package MeltaNix.Workers;

import ATADevices.ATADisk;
import ATADevices.Enums.IntermediateType;
import ATADevices.IntermediateResult;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Enums.DiskResult;
import Common.Pair;

import MeltaNix.VerifyIntermediateResult;

import Hashing.Calculators.ChecksumCalculator;
import Hashing.HashType;

import java.util.EnumSet;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Класс алгоритма контрольного подсчета хеша посегментного чтения диска.
 */
public class VerifySegmentedHashWorker extends CalculateHashWorker {

    /**
     * Сегмент на анализ
     */
    private ArrayBlockingQueue<Pair<Long, Long>> __SegmentToCalculate;
    /**
     * Результат подсчета контрольной суммы сегмента
     */
    private ArrayBlockingQueue<String> __VerifyingSegmentChecksum;
    /**
     * Флаг показывающий что работа завершена
     */
    private boolean __IsTerminated = false;

    /**
     * Конструктор.
     *
     * @param device                    Устройство.
     * @param hashTypes                 Типы хешей.
     * @param maxPowerCyclesIfTimeout   Максимальное количество power cycle.
     * @param maxConsecutiveErrorsCount Максимальное количество повторных ошибок.
     */
    public VerifySegmentedHashWorker(ATADisk device, long startSector, long endSector, EnumSet<HashType> hashTypes, int[] hashCalculatorIndexes, short maxPowerCyclesIfTimeout, long maxConsecutiveErrorsCount,
                               int readyTimeoutAfterPowerCycle) {
        super(device, startSector, endSector, hashTypes, hashCalculatorIndexes, "", maxPowerCyclesIfTimeout, maxConsecutiveErrorsCount, readyTimeoutAfterPowerCycle, true);
        setName("VerifySegmentedHashWorker - " + hashCalculatorIndexes[0]);
        __SegmentToCalculate = new ArrayBlockingQueue<>(1);
        __VerifyingSegmentChecksum = new ArrayBlockingQueue<>(1);
        try {
            __SegmentToCalculate.put(new Pair<>(startSector, endSector));
        } catch (InterruptedException ex) {
            AtolaLogger.Write(ex);
        }
    }

    /**
     * Создать новый объект представляющий преобразованный результат
     *
     * @param lba           LBA
     * @param sectorCount   Sector count
     *
     */
    @Override
    protected IntermediateResult CreateResult(IntermediateType type, long lba, int sectorCount){
        return new VerifyIntermediateResult(type, lba, sectorCount);
    }

    /**
     * Создать новый объект представляющий преобразованный результат
     *
     * @param result        Результат
     * @param lba           LBA
     * @param sectorCount   Sector count
     */
    @Override
    protected IntermediateResult CreateResult(IntermediateType type, DiskResult result, long lba, int sectorCount, ATAStatus status){
        return new VerifyIntermediateResult(type, result, lba, sectorCount, status);
    }

    @Override
    public void run() {

        StartCalculators();

        try {

            if (ChecksumCalculators().size() < 1)
                throw new IllegalArgumentException("__ChecksumCalculators.size() < 1");

            ChecksumCalculator currentCalculator = ChecksumCalculators().get(0);

            // One segment is handled per pass; the queue capacity of 1 makes AddSegmentToVerify
            // block until the previous segment has been taken.
            while (!__IsTerminated) {

                Pair<Long, Long> segment = __SegmentToCalculate.take();

                //В Stop бросает дамми значение, чтобы завершить чтение заглушки.
                if(__IsTerminated) {
                    break;
                }

                // Inclusive bounds: the segment (100, 199) covers 100 sectors, and it is read in
                // chunks of at most 4096.
                long sectorsLeft = segment.GetSecond() - segment.GetFirst() + 1;

                StartProcess(segment.GetFirst(), sectorsLeft, Math.min(BLOCK_SECTORS, sectorsLeft));

                if(__IsTerminated) {
                    break;
                }

                // The checksum is published only for a segment that ran to the end; the caller
                // blocks in GetVerifyingSegmentChecksum until it arrives.
                if(!IsStopped()) {
                    __VerifyingSegmentChecksum.put(currentCalculator.GetChecksum());
                }

                ContinueProcess();

                // The calculator is reset so the next segment's hash does not include earlier
                // data.
                currentCalculator.Reset();
            }

        } catch (InterruptedException ex) {
            AtolaLogger.Write(ex);
        }

        Finish();
    }

    /**
     * Добавить полученный результат чтения диска
     * @param intermediateResult    Результат
     * @param lbCount               Полученное количество данных диска
     */
    @Override
    public void PutResultToCache(IntermediateResult intermediateResult, long lbCount) {
        // Stopped-on-first-bad results are not forwarded, so they never reach the result cache.
        if (intermediateResult.Type() == IntermediateType.HashingStoppedOnFirstBad) return;

        super.PutResultToCache(intermediateResult, lbCount);
    }

    @Override
    public void Stop() {
        __IsTerminated = true;
        // A placeholder segment wakes a run thread that is blocked in take, so it can see
        // __IsTerminated; add does not block, since the queue is known to be empty.
        if (__SegmentToCalculate.size() <= 0) {
            __SegmentToCalculate.add(new Pair<Long, Long>(0L, 0L));
        }
        // Clears any unread checksum so the queue is empty once the worker stops.
        __VerifyingSegmentChecksum.clear();
        StopProcess();
    }

    @Override
    public void AddLogLine(IntermediateResult logLine){
        super.AddLogLine(new VerifyIntermediateResult(logLine));
    }

    /**
     * Добавить сегмент на чтение диска
     *
     * @param startLba  Стартовый LBA сегмента
     * @param endLba    Конечный LBA сегмента
     */
    public void AddSegmentToVerify(long startLba, long endLba) {
        try {
            __SegmentToCalculate.put(new Pair<>(startLba, endLba));
        } catch (InterruptedException ex) {
            AtolaLogger.Write(ex);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Получить контрольный подсчет хеша результата сегмента
     *
     * @return хеш верификации сегмента
     */
    public String GetVerifyingSegmentChecksum() {
        try {
            return __VerifyingSegmentChecksum.take();
        } catch (InterruptedException ex) {
            AtolaLogger.Write(ex);
            Thread.currentThread().interrupt();
            // On interrupt the caller gets no checksum.
            return null;
        }
    }
}
