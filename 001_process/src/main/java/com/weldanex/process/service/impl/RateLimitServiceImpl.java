/*
 * Enforces per-app-key request limits in memory with a per-second token bucket and a
 * per-calendar-day counter, each created on a key's first check and kept in concurrent maps. The
 * limit passed on that first check fixes the key's bucket or counter; later calls with other
 * limits reuse it until resetDailyCount drops the daily counter.
 */
package com.weldanex.process.service.impl;

import com.weldanex.process.service.RateLimitService;

import java.time.LocalDate;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 限流服务实现（内存版）
 */
@Service
public class RateLimitServiceImpl implements RateLimitService {
    private static final Logger log = LoggerFactory.getLogger(RateLimitServiceImpl.class);

    private final ConcurrentHashMap<String, TokenBucket> qpsBuckets = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, DailyCounter> dailyCounters = new ConcurrentHashMap<>();

    @Override
    public boolean checkQpsLimit(String appKey, int qpsLimit) {
        // Capacity and refill rate both equal qpsLimit, so a limit of 5 allows a burst of 5 and
        // regains 5 tokens per elapsed whole second.
        TokenBucket bucket = qpsBuckets.computeIfAbsent(appKey, k -> new TokenBucket(qpsLimit, qpsLimit));
        return bucket.tryConsume();
    }

    @Override
    public boolean checkDailyLimit(String appKey, int dailyLimit) {
        DailyCounter counter = dailyCounters.computeIfAbsent(appKey, k -> new DailyCounter(dailyLimit));
        return counter.tryIncrement();
    }

    @Override
    public void resetDailyCount(String appKey) {
        // The next checkDailyLimit for this key builds a fresh counter from zero with whatever
        // limit it is given.
        dailyCounters.remove(appKey);
    }

    // 令牌桶算法
    private static class TokenBucket {
        private final int capacity;
        private final AtomicInteger tokens;
        private final AtomicLong lastRefillTime;
        private final int refillRate;

        TokenBucket(int capacity, int refillRate) {
            this.capacity = capacity;
            this.refillRate = refillRate;
            this.tokens = new AtomicInteger(capacity);
            this.lastRefillTime = new AtomicLong(System.currentTimeMillis());
        }

        boolean tryConsume() {
            refill();
            int current;
            do {
                current = tokens.get();
                // Fails at once when empty; the loop repeats only if another thread changed the
                // count between the read and the CAS.
                if (current <= 0) return false;
            } while (!tokens.compareAndSet(current, current - 1));
            return true;
        }

        private void refill() {
            long now = System.currentTimeMillis();
            long lastTime = lastRefillTime.get();
            long elapsed = now - lastTime;
            // 按整秒推进补充时间（不足一秒的余量留到下次），CAS 保证并发时只补充一次
            if (elapsed >= 1000 && lastRefillTime.compareAndSet(lastTime, lastTime + elapsed / 1000 * 1000)) {
                // Example: rate 5 with 2400 ms elapsed adds 10 tokens, clipped to capacity, while
                // the clock moves on only 2000 ms.
                int tokensToAdd = (int) (elapsed / 1000) * refillRate;
                tokens.updateAndGet(current -> Math.min(capacity, current + tokensToAdd));
            }
        }
    }

    // 每日计数器
    private static class DailyCounter {
        private final int limit;
        private final AtomicInteger count;
        private volatile LocalDate lastDate;

        DailyCounter(int limit) {
            this.limit = limit;
            this.count = new AtomicInteger(0);
            this.lastDate = LocalDate.now();
        }

        boolean tryIncrement() {
            LocalDate today = LocalDate.now();
            if (!today.equals(lastDate)) {
                // Double-checked so only one thread zeroes the count when the date rolls over.
                synchronized (this) {
                    if (!today.equals(lastDate)) {
                        count.set(0);
                        lastDate = today;
                    }
                }
            }
            int current = count.get();
            if (current >= limit) return false;
            // Racing threads can push count past limit, but each increment between resets gets a
            // unique value, so at most limit calls return true.
            return count.incrementAndGet() <= limit;
        }
    }
}
