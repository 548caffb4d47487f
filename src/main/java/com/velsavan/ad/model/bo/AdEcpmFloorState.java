/*
 * Keeps per-partner eCPM sums, counts and cached averages for a group, plus volatile fields
 * describing the waterfall cycle and the bidding round. The three stats maps are touched only
 * inside synchronized methods. Those methods keep each cached average equal to sum divided by
 * count. The public volatile fields are read and written directly, without that lock.
 */
package com.velsavan.ad.model.bo;

import java.util.HashMap;
import java.util.Map;

public class AdEcpmFloorState {
    public AdInstanceGroup adInstanceGroup;
    public String groupKey;

    private final Map<String, Double> ecpmSumByPartner = new HashMap<>();
    private final Map<String, Integer> ecpmCountByPartner = new HashMap<>();
    private final Map<String, Double> averageEcpmCache = new HashMap<>();

    public volatile String waterfallCycleId;
    public volatile int ecpmRecordCount = 0;
    public volatile int currentWaterfallPriority = -1;
    public volatile boolean isWaterfallInProgress = false;
    public volatile boolean isBackupFinalePending = false; // 标记是否正在等待 Backup 播出

    // 多轮竞价支持
    public volatile int currentRound = 1;  // 当前轮次，从 1 开始
    public volatile int lastCompletedRound = 0;  // 上次完成的轮次

    // 维持核心逻辑的线程安全方法
    public synchronized void clearAll() {
        ecpmSumByPartner.clear();
        ecpmCountByPartner.clear();
        averageEcpmCache.clear();
        ecpmRecordCount = 0;
        currentRound = 1;  // 清理时重置轮次
    }

    public synchronized double getAverageEcpmForPartner(String partner) {
        if (partner == null) {
            return 0;
        }
        Double average = averageEcpmCache.get(partner);
        return average != null ? average : 0;
    }

    public synchronized int getCountForPartner(String partner) {
        if (partner == null) {
            return 0;
        }
        Integer count = ecpmCountByPartner.get(partner);
        return count != null ? count : 0;
    }

    /**
     * Keeps at most dataNumber samples per partner by removing one average-sized share before
     * adding the new bid, rather than the oldest value. Example with dataNumber 3: sum 6.0 and
     * count 3 become sum 4.0 and count 2, then a bid of 5.0 gives sum 9.0, count 3 and average
     * 3.0. Null partners and non-positive bids or limits are ignored.
     */
    public synchronized void recordEcpm(double bidPrice, String partner, int dataNumber) {
        if (partner == null || bidPrice <= 0 || dataNumber <= 0) {
            return;
        }
        double sum = ecpmSumByPartner.getOrDefault(partner, 0.0);
        int count = ecpmCountByPartner.getOrDefault(partner, 0);

        if (count >= dataNumber) {
            sum -= (count > 0 ? sum / count : 0);
            count--;
        }
        sum += bidPrice;
        count++;

        ecpmSumByPartner.put(partner, sum);
        ecpmCountByPartner.put(partner, count);
        averageEcpmCache.put(partner, count > 0 ? sum / count : 0);
    }

    /**
     * Overwrites a partner's stats as given; count must be positive, so the average division never
     * sees zero.
     */
    public synchronized void restoreStats(String partner, double sum, int count) {
        if (partner == null || count <= 0) {
            return;
        }
        ecpmSumByPartner.put(partner, sum);
        ecpmCountByPartner.put(partner, count);
        averageEcpmCache.put(partner, sum / count);
    }

    public synchronized Map<String, Double> safeAverageEcpmSnapshot() {
        return new HashMap<>(averageEcpmCache);
    }

    /**
     * Builds fresh per-partner maps from the sum map; a partner with no count entry reports count
     * 0 and avg 0.0.
     */
    public synchronized Map<String, Map<String, Object>> safeStatsSnapshot() {
        Map<String, Map<String, Object>> snapshot = new HashMap<>();
        for (Map.Entry<String, Double> entry : ecpmSumByPartner.entrySet()) {
            String partner = entry.getKey();
            double sum = entry.getValue();
            int count = ecpmCountByPartner.getOrDefault(partner, 0);
            Map<String, Object> stats = new HashMap<>();
            stats.put("sum", sum);
            stats.put("count", count);
            stats.put("avg", count > 0 ? sum / count : 0.0);
            snapshot.put(partner, stats);
        }
        return snapshot;
    }
}
