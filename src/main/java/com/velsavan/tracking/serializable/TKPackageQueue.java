/*
 * Keeps a per-provider FIFO of TKPackage objects, saves it to a file, and sends it in order
 * through a TKPackageSender. All instances share one single-thread scheduled executor, and the
 * i-prefixed methods run on it, so queue edits, file I/O and sends run one at a time across every
 * provider. initWithQueue loads the saved queue and starts a loop in which iSendFirstPackage
 * always reschedules itself. The loop sends the head package and removes it only after a success,
 * an invalid URL, or a sender exception. Each save first trims the oldest packages beyond the size
 * limit.
 */
package com.velsavan.tracking.serializable;

import android.content.Context;

import com.velsavan.core.LogTool;
import com.velsavan.core.util.FileUtil;
import com.velsavan.tracking.manager.TKManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class TKPackageQueue {
    private static final String TAG = "tortanix";
    //基本のキューサイズ：1000
    private static final int PACKAGE_QUEUE_MAX_SIZE = 1000;

    /**
     * Static, so one thread serves every queue, and a slow send for one provider delays sends and
     * writes for all the others.
     */
    private final static ScheduledExecutorService senderService = Executors.newSingleThreadScheduledExecutor();
    protected TKPackageSender packageSender;
    private String providerName;

    private String queueName;
    private final boolean isUseZipStorage;

    /**
     * Null until iReadPackageQueue runs on the executor. addPackage tasks submitted after
     * initWithQueue run later on the same thread, so they find it set.
     */
    protected ConcurrentLinkedQueue<TKPackage> packageQueue;

    /**
     * Hash of the queue contents at the last read or write. iWritePackageQueue compares against it
     * and skips writing when the hash is unchanged.
     */
    protected int writtenHashCode = 0;
    /**
     * Counts consecutive failed sends of the head package. It is reset to 0 after a success and
     * drives the backoff delay.
     */
    protected int retryCount = 0;

    private int queueSize = 0;

    public TKPackageQueue() {
        this.isUseZipStorage = false;
    }

    public void initWithQueue(String providerName, TKPackageSender packageSender) {
        this.initWithQueue(providerName, PACKAGE_QUEUE_MAX_SIZE, packageSender);
    }

    public void initWithQueue(String providerName, int queueSize, TKPackageSender packageSender) {
        this.packageSender = packageSender;
        // Only the sender is stored on the calling thread. The name, size and file load are set on
        // the executor.
        senderService.submit(() -> {
            iInitWithQueue(providerName, queueSize);
        });
    }

    private void iInitWithQueue(String providerName, int queueSize) {
        this.providerName = providerName;
        //名前設定　＋キューのサイズ設定
        this.queueName = "io.zentk.serializable.queue." + providerName;
        this.queueSize = queueSize;
        //ファイルからキューを読む
        iReadPackageQueue();
        //送られなかったパケットを送る
        iSendFirstPackage();
        LogTool.i(TAG, "iInitWithQueue: %s, size: %d", providerName, queueSize);
    }

    //一定時間(秒)後に先頭のパケットの送信を試す
    protected void scheduleSendFirstPackage(long secondLater) {
        try {
            senderService.schedule(this::iSendFirstPackage, secondLater, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            LogTool.e(TAG, "Failed to schedule send package task:" + e);
        }
    }

    /**
     * @brief 処理待ちのパケットを送る
     */
    protected void iSendFirstPackage() {
        try{
            // An empty queue is checked again in 5 seconds, which keeps the loop alive so that
            // packages added later are picked up.
            if (packageQueue.isEmpty()) {
                scheduleSendFirstPackage(5);
                return;
            }
            // peek leaves the package at the head, so a failed send retries that same package and
            // order is kept.
            TKPackage tkPackage = packageQueue.peek();

            if (tkPackage == null) {
                scheduleSendFirstPackage(5);
                return;
            }
            LogTool.v(TAG, "iSendFirstPackage on queue: %s", getQueueName());
            // A package with an invalid URL is removed and the queue is saved at once. The next
            // head is then tried without delay.
            if (!tkPackage.isUrlValid()) {
                LogTool.w(TAG, "pack has Invalid URL, skip the pack.");
                packageQueue.poll();
                notifyPackageQueueChanged();
                iWritePackageQueue();
                scheduleSendFirstPackage(0);
                return;
            }

            try{
                boolean result = packageSender.sendPackage(tkPackage);
                if(result){
                    //成功
                    packageQueue.poll();
                    retryCount = 0;
                    notifyPackageQueueChanged();
                    iWritePackageQueue();
                    scheduleSendFirstPackage(0);
                }else{
                    //失敗: 指数的に待ち時間を延ばす（最大60秒）
                    retryCount++;
                    // The delay in seconds is 10, 20 and 40 for retryCount 1 to 3. For retryCount
                    // 4, 2^4*5 = 80, which the next line caps at 60.
                    int delay = (int)Math.pow(2,retryCount)*5;
                    delay = Math.min(delay,5*12);
                    scheduleSendFirstPackage(delay);
                }
                return;
            }catch(Exception e){
                // An exception from the sender removes the head package and the loop moves on at
                // once.
                LogTool.e(TAG,"pack is not able to be sent, and can not be handled, just remove and skip.");
                packageQueue.poll();
                scheduleSendFirstPackage(0);
                return;
            }
        } catch(Exception e){
            // Any other failure retries the whole step after 1 second, so the loop keeps running.
            LogTool.e(TAG, "Error on tracking thread : ", e.getMessage());
            scheduleSendFirstPackage(1);
        }
    }


    protected void notifyPackageQueueChanged() {
        //prod環境では通知しない
        if (TKManager.getInstance().isProduction()) {
            return;
        }
        EventBus.getDefault().post(new TKPackageQueueChangedEvent(providerName, getQueueCopy()));
    }

    public void addPackage(TKPackage tkPackage) {
        senderService.submit(() -> {
            iAddPackage(tkPackage);
        });
    }

    private void iAddPackage(TKPackage tkPackage) {
        packageQueue.offer(tkPackage);
        notifyPackageQueueChanged();
        // The save runs 1 second later on the same thread, so the file can briefly lag behind the
        // in-memory queue.
        senderService.schedule(this::iWritePackageQueue, 1, TimeUnit.SECONDS);

    }

    public String getQueueName() {
        return queueName;
    }

    public int getQueueSize() {
        return packageQueue.size();
    }

    public int getQueueMaxSize() {
        return queueSize;
    }

    public List<TKPackage> getQueueCopy() {
        return new ArrayList<>(packageQueue);
    }

    void iReadPackageQueue() {
        try {
            // Loads the serialized queue from a file named queueName. On failure or a null result,
            // the queue starts empty.
            packageQueue = (ConcurrentLinkedQueue<TKPackage>) FileUtil.readObjectFromFile(
                    TKManager.getInstance().getContext(),
                    queueName,
                    queueName,
                    ConcurrentLinkedQueue.class);

            LogTool.v(TAG, "read queue from file: %s, queueSize: %d", queueName, packageQueue != null ? packageQueue.size() : 0);
        } catch (Exception e) {
            LogTool.e(TAG, "Failed to read %s file (%s)", queueName, e.getMessage());
            packageQueue = null;
        }

        if (packageQueue != null) {
            LogTool.d(TAG, "Package handler read %d packages", packageQueue.size());
            notifyPackageQueueChanged();
        } else {
            packageQueue = new ConcurrentLinkedQueue<TKPackage>();
        }

        writtenHashCode = Arrays.hashCode(packageQueue.toArray());
        LogTool.v(TAG, "ReadPackageQueue, read %d packs, hashCode: (%d)", packageQueue.size(), writtenHashCode);
    }

    void iWritePackageQueue() {
        int removeCount = 0;
        //最大サイズを超えた分は古いものから削る
        while (packageQueue.size() > this.queueSize) {
            packageQueue.poll();
            removeCount++;
        }
        if (removeCount > 0) {
            LogTool.v(TAG, "%d packages skipped.", removeCount);
        }

        if (Arrays.hashCode(packageQueue.toArray()) == writtenHashCode) {
            //同じ内容が既に書き込まれている場合は何もしない
            return;
        }

        FileUtil.writeObjectToFile(
                packageQueue,
                TKManager.getInstance().getContext(),
                queueName,
                queueName
        );

        LogTool.v(TAG, "%d packages (%d) wrote to file: %s, size: %d", packageQueue.size(), writtenHashCode, queueName, TKManager.getInstance().getContext().getFileStreamPath(queueName).length());
        // Updated after the write, so the next call compares against the contents now on disk.
        writtenHashCode = Arrays.hashCode(packageQueue.toArray());
    }

    public static class TKPackageQueueChangedEvent {
        List<TKPackage> packageList;
        String providerName;

        public TKPackageQueueChangedEvent(String providerName, List<TKPackage> packageList) {
            this.providerName = providerName;
            this.packageList = packageList;
        }

        public List<TKPackage> getPackageList() {
            return packageList;
        }

        public String getProviderName() {
            return providerName;
        }
    }
}
