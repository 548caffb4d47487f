package com.velsavan.ad.manager;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Limits how often one partner is asked for ads: at most MAX_CACHES_PER_WINDOW loads started per
 * partner within any WINDOW_MS (one hour).
 */
public class AdCacheLimitation {
    public static final int MAX_CACHES_PER_WINDOW = 100;
    private static final long WINDOW_MS = 60 * 60 * 1000L;

    private static final AdCacheLimitation instance = new AdCacheLimitation();

    /** partner -> start times (ms) of its loads inside the window, oldest first. */
    private final Map<String, Deque<Long>> cacheTimes = new HashMap<>();

    public static AdCacheLimitation getInstance() {
        return instance;
    }

    public synchronized void recordAdCache(String partner) {
        long now = System.currentTimeMillis();
        Deque<Long> times = timesOf(partner, now);
        times.addLast(now);
    }

    public synchronized boolean isNewCacheAvailable(String partner) {
        return timesOf(partner, System.currentTimeMillis()).size() < MAX_CACHES_PER_WINDOW;
    }

    public synchronized String dump() {
        StringBuilder text = new StringBuilder("\nAdCacheLimitation (max " + MAX_CACHES_PER_WINDOW + " per hour):");
        long now = System.currentTimeMillis();
        for (String partner : cacheTimes.keySet()) {
            text.append("\n  ").append(partner).append(" : ").append(timesOf(partner, now).size());
        }
        return text.toString();
    }

    /** The partner's load times, with those older than the window dropped. */
    private Deque<Long> timesOf(String partner, long now) {
        Deque<Long> times = cacheTimes.get(partner);
        if (times == null) {
            times = new ArrayDeque<>();
            cacheTimes.put(partner, times);
        }
        while (!times.isEmpty() && now - times.peekFirst() >= WINDOW_MS) {
            times.removeFirst();
        }
        return times;
    }
}
