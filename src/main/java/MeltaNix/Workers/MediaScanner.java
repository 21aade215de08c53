package MeltaNix.Workers;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;
import ATADevices.Enums.MediaScanType;
import ATADevices.Enums.PortCommutation;
import ATADevices.ReadWritable;
import ATADevices.Threading.IDiskWorker;
import ATADevices.USB.USBChannel;
import ATADevices.USB.USBDevice;
import ATADevices.USB.USBFlash;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Инструмент сканирования поверхности с помощью Verify
 */
public class MediaScanner implements IDiskWorker, Runnable {

    /**
     * Largest number of sectors passed to one verify or read command; the last block of a range is
     * shorter.
     */
    private static final int BLOCK_SIZE = 2048;
    /**
     * The Fast scan skips SectorCount / 2000 sectors between sampled groups, so a disk of
     * 2,000,000 sectors skips 1000 at a time.
     */
    private static final long SKIP_SECTORS_DIVIDER = 2000L;

    /**
     * Milliseconds without a TakeOut call before the scan stops itself; the same value is used as
     * the ready wait after a channel reset.
     */
    private static final int MEDIA_SCAN_TAKEOUT_TIMEOUT = 40 * 1000;
    /**
     * Cap on results held in the cache and on results handed out by one TakeOutAllResults call.
     */
    private static final int MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT = 1000;

    /**
     * Стартовый LBA сканирования поверхности.
     */
    private final long __StartLBA;

    /**
     * Конечный LBA сканирования поверхности.
     */
    private final long __EndLBA;

    /**
     * Таймаут
     */
    private final int __Timeout;

    /**
     * Тип сканирования поверхности.
     */
    private final MediaScanType __Type;

    /**
     * Диск для которого проводится сканирование поверхности.
     */
    private final ATADisk __Disk;

    /**
     * Флаг показывающий остановлено ли сканирование поверхности.
     */
    private volatile boolean __Stopped;

    /**
     * Список полученных результатов сканирования поверхности.
     */
    private final ConcurrentHashMap<Long, ATAResultWithData> __LBAToVerifyResultMap;

    /**
     * Последнее время вызова функции TakeOutResults.
     */
    private volatile long __LastTakeOutTime;

    /**
     * Флаг показывающий завершено ли сканирование поверхности.
     */
    private volatile boolean __Completed;


    /**
     * Конструктор.
     * @param disk Диск для которого проводится сканирование поверхности.
     * @param startLBA Стартовый LBA.
     * @param endLBA Конечный LBA.
     * @param type Тип сканирования поверхности.
     * @param timeout Таймаут
     */
    public MediaScanner(ATADisk disk, long startLBA, long endLBA, MediaScanType type, int timeout){

        if(endLBA < startLBA){
            throw new IllegalArgumentException("MediaScanner: endLBA < startLBA");
        }
        if(type == null){
            throw new IllegalArgumentException("type");
        }
        if(disk == null){
            throw new IllegalArgumentException("disk");
        }

        __Disk = disk;
        __StartLBA = startLBA;
        __EndLBA = endLBA;
        __Timeout = timeout;
        __Type = type;
        __Stopped = false;
        __LBAToVerifyResultMap = new ConcurrentHashMap<>();
        __Completed = false;
    }


    /**
     * Добавить полученный результат сканирования
     * @param currentLBA Текущий LBA.
     * @param res Результат сканирования.
     */
    private void PutResultToCache(long currentLBA, ATAResultWithData res){

        // Producer back-pressure: the scan thread spins until the consumer drains results, but
        // gives up and drops the result once stopped so Stop can finish, or once no TakeOut call
        // came for MEDIA_SCAN_TAKEOUT_TIMEOUT, when the scan stops itself.
        while (__LBAToVerifyResultMap.size() >= MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT) {

            if (__Stopped || (System.nanoTime() - __LastTakeOutTime) / 1000000 >= MEDIA_SCAN_TAKEOUT_TIMEOUT) {
                __Stopped = true;
                return;
            }
            Helper.ThreadSleep(1);
        }
        __LBAToVerifyResultMap.put(currentLBA, res);
    }

    /**
     *
     * @param currentLBA Текущий LBA.
     * @return Возвращает True если был достигнут конец сканирования, False иначе.
     */
    private boolean IsEndReached(long currentLBA){
        boolean result;
        // Fast moves forward like Linear, so both end past __EndLBA; Backward ends below
        // __StartLBA.
        if(__Type == MediaScanType.Linear || __Type == MediaScanType.Fast) {
            result = currentLBA > __EndLBA;
        }
        else if(__Type == MediaScanType.Backward){
            result = currentLBA < __StartLBA;
        }
        else {
            throw new UnsupportedOperationException("MediaScanType: " + __Type);
        }
        return result;
    }

    /**
     * Установить параметры проверки сканирования
     * @param currentLBA Текущий LBA.
     * @param lastLBA Последний LBA.
     * @return Изменение.
     */
    private long SetVerifiedBlockChange(long currentLBA, long lastLBA){
        long lbaDifference;
        long size;
        // Backward counts from the block end down to lastLBA with no +1, because currentLBA there
        // is one past the block still to read.
        if(__Type.equals(MediaScanType.Backward)) {
            lbaDifference = currentLBA - lastLBA;
        }
        else {
            lbaDifference = lastLBA - currentLBA + 1;
        }

        // The result is clamped to BLOCK_SIZE and is 0 once the range is used up; for example, 5
        // sectors left forward gives 5, and 5000 gives 2048.
        size = lbaDifference < BLOCK_SIZE ? lbaDifference : BLOCK_SIZE;
        return __Type.equals(MediaScanType.Backward) ? -size : size;
    }

    /**
     * Сканировать поверхность в прямом или обратном направлении.
     */
    private void ScanLinearOrBackward(){

        // Backward starts one past the end and then steps back by a whole block, so the first read
        // covers the top sectors of the range: with end 9999 and start 0, it reads from 7952 for
        // 2048 sectors.
        long currentLBA = __Type.equals(MediaScanType.Backward) ? __EndLBA + 1 : __StartLBA;
        long lastLBA = __Type.equals(MediaScanType.Backward) ? __StartLBA : __EndLBA;
        long verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
        if(__Type.equals(MediaScanType.Backward)) {
            currentLBA += verifyChange;
        }
        __LastTakeOutTime = System.nanoTime();
        boolean isDiskHangUp = false;
        boolean readSectorsInstead = false;
        try {

            // The end check runs only at the top, and after both stop checks, so a stop between
            // commands never issues another one.
            while (!IsEndReached(currentLBA)) {
                if (__Stopped) {
                    break;
                }
                long verifySize = Math.abs(verifyChange);


                if(__Stopped) {
                    break;
                }

                ATAResultWithData res;

                if(readSectorsInstead) {
                    res = ReadSectors(currentLBA, verifySize);
                }
                else {
                    // The cast to short is safe only because verifySize never exceeds BLOCK_SIZE.
                    res = __Disk.ReadVerify(currentLBA, (short) verifySize, __Timeout);
                    // Once a flash device answers a verify faster than the threshold, every later
                    // block is read for real, because such a verify does not reflect the medium.
                    if(IsSSDWithUnrealVerifySpeed(res)) {
                        readSectorsInstead = true;
                    }
                }

                // The result is tagged with the sector count actually requested, since the last
                // block may be shorter than BLOCK_SIZE.
                res.SetSectorCount((int) verifySize);
                PutResultToCache(currentLBA, res);

                if (res.Result() == ATAResult.ataRDYTimeout) {

                    isDiskHangUp = ProcessTimeout();
                }

                if(__Stopped) {
                    break;
                }
                // Linear advances before recomputing the block size; Backward must recompute
                // first, because its step depends on where the next block starts.
                if (__Type == MediaScanType.Linear) {
                    currentLBA += verifyChange;
                    // When the step is 0 the range is exhausted, and a one-sector nudge pushes
                    // currentLBA past the end so the loop exits.
                    if (verifyChange == 0) {
                        currentLBA++;
                    }
                }
                verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);

                if (__Type == MediaScanType.Backward) {
                    currentLBA += verifyChange;
                    if(verifyChange == 0){
                        currentLBA--;
                    }
                }

                long currentTakeOutTime = System.nanoTime();
                // Time since the last TakeOut call, in milliseconds; if no consumer polls for 40
                // s, the scan is treated as abandoned.
                int time = (int) ((currentTakeOutTime - __LastTakeOutTime) / 1000000);

                if (time >= MEDIA_SCAN_TAKEOUT_TIMEOUT) {

                    __Stopped = true;
                    break;
                }
            }

        }
        catch(ATADeviceException ex){
            AtolaLogger.Write(ex);
            isDiskHangUp = true;
        }
        finally {
            // The terminating record marks the end of the stream for the consumer: a hang-up (or a
            // device error) at the position reached, or a normal finish.
            if (isDiskHangUp) {
                PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataHangUp, 0));
            } else {
                PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataOk, 0));
            }
        }
    }

    /**
     * Возвращает признак неверной скорости работы диска.
     * @param res Результат сканирования, нужен чтобы определить результат сканирования и скорость сканирования.
     * @return True если результат и скорость сканирования указывает на то что данный диск SSD или флешка и быстро сканирует, иначе false.
     */
    private boolean IsSSDWithUnrealVerifySpeed(ATAResultWithData res) {
        // A successful verify in under 1,000,000 ns is taken as too fast for a real surface check;
        // this applies only to SSD and USB flash devices.
        return (__Disk.IsSSD() || __Disk instanceof USBFlash)&& res.Result() == ATAResult.ataOk && res.Time() < 1000000;
    }

    /**
     * Прочитать сектора.
     * @param currentLBA Текущий LBA.
     * @param verifySize Кол-во секторов.
     * @return Результат сканирования.
     */
    private ATAResultWithData ReadSectors(long currentLBA, long verifySize) throws ATADeviceException {
        // The buffer comes from a shared pool and must be returned with Free once the status has
        // been extracted.
        CopyBuffer buffer = __Disk.ReadSectors(currentLBA, (int) verifySize, IOMode.DMA, __Timeout);
        ATAResultWithData res = Helper.ConvertToATAResultWithData(buffer.Result());
        //освобождаем буфер.
        CopyBufferManager.Instance().Free(buffer);
        return res;
    }

    /**
     * Быстрое сканирование поверхности.
     */
    private void ScanFast(){

        long currentLBA = __StartLBA;
        long lastLBA = __EndLBA;
        long verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
        __LastTakeOutTime = System.nanoTime();
        long skipChange = __Type.equals(MediaScanType.Fast) ? (__Disk.SectorCount() / SKIP_SECTORS_DIVIDER) : 0; //Кол-во пропускаемых секторов
        boolean isDiskHangUp = false;
        boolean readSectorsInstead = false;
        try {

            scanLoop:
            while (!IsEndReached(currentLBA)) {

                if(__Stopped) {
                    break;
                }
                // Each group reads up to two blocks with results reported, then skips ahead, then
                // reads up to three more blocks whose results are not cached.
                for (int i = 0; i < 2; i++) {

                    long verifySize = Math.abs(verifyChange);

                    // The status is read before each command so the device is polled between the
                    // sampled commands.
                    __Disk.ReadStatusImmediate();
                    if(__Stopped) {
                        break scanLoop;
                    }

                    ATAResultWithData res;

                    if(readSectorsInstead) {
                        res = ReadSectors(currentLBA, verifySize);
                    }
                    else {
                        res = __Disk.ReadVerify(currentLBA, (short) verifySize, __Timeout);
                        if(IsSSDWithUnrealVerifySpeed(res)) {
                            readSectorsInstead = true;
                        }
                    }

                    res.SetSectorCount((int) verifySize);
                    PutResultToCache(currentLBA, res);

                    if (res.Result() == ATAResult.ataRDYTimeout) {

                        isDiskHangUp = ProcessTimeout();
                    }

                    if(__Stopped) {
                        break scanLoop;
                    }

                    currentLBA += verifyChange;
                    verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);

                    if (verifyChange == 0) {
                        break;
                    }
                }

                //Скип сектора на диске.
                currentLBA += skipChange;
                // The skip can jump past the range end, which finishes the scan without a partial
                // read.
                if (currentLBA > lastLBA) {
                    break;
                }
                verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
                if(verifyChange == 0){
                    break;
                }

                for (int i = 0; i < 3; i++) {

                    long verifySize = Math.abs(verifyChange);
                    __Disk.ReadStatusImmediate();
                    if(__Stopped) {
                        break scanLoop;
                    }

                    // This pass always uses verify and ignores readSectorsInstead, and its results
                    // are never put in the cache.
                    ATAResultWithData res = __Disk.ReadVerify(currentLBA, (short) verifySize, __Timeout);

                    if (res.Result() == ATAResult.ataRDYTimeout) {

                        isDiskHangUp = ProcessTimeout();
                    }

                    if(__Stopped) {
                        break scanLoop;
                    }

                    currentLBA += verifyChange;
                    verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);

                    if (verifyChange == 0) {
                        break;
                    }
                }

                long currentTakeOutTime = System.nanoTime();
                int time = (int) ((currentTakeOutTime - __LastTakeOutTime) / 1000000);

                if (time >= MEDIA_SCAN_TAKEOUT_TIMEOUT) {

                    __Stopped = true;
                    break;
                }
            }

        }
        catch(ATADeviceException ex){
            AtolaLogger.Write(ex);
            isDiskHangUp = true;
        }
        finally {

            if (isDiskHangUp) {
                PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataHangUp, 0));
            } else {
                // On a normal finish the end record is keyed just past the range, regardless of
                // where the skips left currentLBA.
                PutResultToCache(__EndLBA + 1, new ATAResultWithData(ATAResult.ataOk, 0));
            }
        }
    }

    /**
     * Обработчик сканирования при таймауте
     * @return Возвращает True если произошел сбой диска, иначе false.
     */
    private boolean ProcessTimeout(){

        // After a stop the timeout is expected from an abort, so no channel reset is done.
        if(__Stopped){
            return false;
        }
        boolean isDiskHangUp = false;
        //Сброс канала.
        __Disk.Channel().Reset(__Disk.Location());
        if (!__Disk.Channel().IsDeviceAttached()) {
            //Диск не найден после сброса канала, останавливаем сканирование.
            __Stopped = true;

        } else{

            // Only a device that is still present but never becomes ready is reported as hung.
            if (__Disk.WaitRDY(MEDIA_SCAN_TAKEOUT_TIMEOUT) != ATAResult.ataOk) {
                isDiskHangUp = true;
                __Stopped = true;
            }
        }
        return isDiskHangUp;
    }

    /**
     * Основной цикл работы проверки сканирования.
     */
    @Override
    public void run() {
        try {
            // Clears any abort left by an earlier worker, so the first command is not cancelled at
            // once.
            __Disk.CancelAbortCurrentOperation();
            if(__Type.equals(MediaScanType.Fast)) {
                ScanFast();
            }
            else{
                ScanLinearOrBackward();
            }
        }catch(Throwable e){
            AtolaLogger.WriteError(e);
        }
        finally {
            __Completed = true;
            __Disk.CancelAbortCurrentOperation();
        }
    }

    /**
     * Останавливает работу проверки сканирования.
     */
    @Override
    public void Stop() {

        // The in-flight command is aborted first so the scan thread returns quickly enough to see
        // __Stopped.
        __Disk.AbortCurrentOperation();
        __Stopped = true;
        int counter = 0;
        boolean isUsb = __Disk.Channel().Port() == PortCommutation.USB;
        //Ожидаем пока закончится работа потока сканирования.
        while (!__Completed) {
            Helper.ThreadSleep(1);
            // counter is set to -1 after the hard abort, so the hard abort happens only once,
            // after about 1000 sleeps of 1 ms.
            if(counter >= 0) {
                ++counter;
            }
            //Завершаем работу, если USB Not ready.
            if (isUsb && counter >= 1000) {
                counter = -1;
                USBChannel channel = (USBChannel) __Disk.Channel();
                USBDevice device = channel.USBDevice();
                if (device != null) {
                    device.HardAbortOperation();
                }
            }
        }
        // Clears the abort flag again after the thread has finished, leaving the disk usable.
        __Disk.CancelAbortCurrentOperation();
    }

    /**
     * @return Возвращает True если объект остановлен, False иначе.
     */
    @Override
    public boolean IsStopped() {
        return __Stopped;
    }

    /**
     * @return Возвращает анализируемое устройство.
     */
    @Override
    public ReadWritable Device() {
        return __Disk;
    }

    /**
     * Получить результат сканирования.
     * @param LBA LBA результата.
     * @return Результат сканирования.
     */
    public ATAResultWithData TakeOutResult(long LBA){
        // Each TakeOut call resets the idle timer that keeps the scan running.
        __LastTakeOutTime = System.nanoTime();
        ATAResultWithData result = __LBAToVerifyResultMap.get(LBA);

        if(result != null) {
            //Если результат есть, удаляем его из списка, нельзя чтобы он несколько взяли.
            __LBAToVerifyResultMap.remove(LBA);
        }
        return result;
    }

    /**
     * Возвращает все результаты сканирования.
     * @return Все результаты сканирования.
     */
    public ATAResultWithData[] TakeOutAllResults(){

        __LastTakeOutTime = System.nanoTime();
        int currentResultCount = 0;
        // Keys are copied to a snapshot, since the scan thread keeps adding entries while they are
        // read.
        List<Long> sortedKeys = new ArrayList<>(__LBAToVerifyResultMap.keySet());
        int size = sortedKeys.size();
        if(size > MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT){
            size = MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT;
        }

        Collections.sort(sortedKeys);
        // Results are returned in scan order: ascending, or descending for Backward.
        if(__Type == MediaScanType.Backward){
            Collections.reverse(sortedKeys);
        }

        ArrayList<ATAResultWithData> result = new ArrayList<>(size);

        for (long value : sortedKeys) {
            ATAResultWithData ataRes = __LBAToVerifyResultMap.get(value);
            // A missing key stops the pass, so results are never handed out with a gap in them.
            if(ataRes == null) break;
            //Переопределяем LBA текущего результата сканирования.
            ataRes.SetSectorInfo(value);
            //Переводим наносек в микросекунды.
            ataRes.SetTime(ataRes.Time() / 1000);
            result.add(ataRes);
            ++currentResultCount;
            //Удаляем полученный результат.
            __LBAToVerifyResultMap.remove(value);
            if(currentResultCount >= MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT){
                break;
            }
        }

        return Helper.ConvertToArray(result, ATAResultWithData.class);
    }

    /**
     * @return Возвращает True если работа по сканированию завершена, False иначе.
     */
    public boolean IsCompleted(){
        return __Completed;
    }
}
