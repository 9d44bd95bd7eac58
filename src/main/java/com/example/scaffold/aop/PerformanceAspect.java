/*
 * Times every method under com.example.scaffold, except classes in the security package and
 * Spring's web filter package, and accumulates per-method counters in a concurrent map. The map
 * key is "SimpleClassName.methodName", so overloads and same-named classes in different packages
 * share one entry. Success and failure paths both add to the call count and the total time. Only
 * successes update the maximum, and only failures update the error count. getStats hands out a
 * copy of the map, and resetStats drops all entries.
 */
package com.example.scaffold.aop;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Globally timed AOP performance aspect that aggregates per-method metrics.
 */
@Aspect
@Component
public class PerformanceAspect {

    private static final Logger log = LoggerFactory.getLogger(PerformanceAspect.class);
    /**
     * Entries are created lazily on a method's first completed call.
     */
    private final Map<String, MethodStats> statsMap = new ConcurrentHashMap<>();

    /**
     * Atomic counters let concurrent calls update one entry without locking. Readers may see
     * counters from slightly different moments.
     */
    public static class MethodStats {
        public final AtomicLong totalCount = new AtomicLong();
        /**
         * Sum in nanoseconds over both successful and failed calls.
         */
        public final AtomicLong totalTime = new AtomicLong(); // nanoseconds
        /**
         * Truncated to whole milliseconds, so 2,999,999 ns counts as 2 ms.
         */
        public final AtomicLong maxTime = new AtomicLong();   // milliseconds
        public final AtomicLong errorCount = new AtomicLong();
    }

    @Around("execution(* com.example.scaffold..*.*(..)) && " +
            "!within(com.example.scaffold.security..*) && " +
            "!within(org.springframework.web.filter..*)")
    public Object monitorPerformance(ProceedingJoinPoint joinPoint) throws Throwable {
        String key = joinPoint.getTarget().getClass().getSimpleName() + "." + joinPoint.getSignature().getName();
        // nanoTime is monotonic, so durations are unaffected by system clock changes.
        long startTime = System.nanoTime();

        try {
            Object result = joinPoint.proceed();
            recordSuccess(key, System.nanoTime() - startTime);
            return result;
        } catch (Throwable ex) {
            recordError(key, System.nanoTime() - startTime);
            throw ex;
        }
    }

    private void recordSuccess(String key, long durationNanos) {
        // computeIfAbsent creates at most one MethodStats per key even when the first calls race.
        MethodStats stats = statsMap.computeIfAbsent(key, k -> new MethodStats());
        stats.totalCount.incrementAndGet();
        stats.totalTime.addAndGet(durationNanos);
        
        long durationMs = durationNanos / 1_000_000;
        // updateAndGet retries its compare-and-set until it wins, so a larger concurrent duration
        // is never overwritten by a smaller one.
        stats.maxTime.updateAndGet(current -> Math.max(current, durationMs));
    }

    private void recordError(String key, long durationNanos) {
        MethodStats stats = statsMap.computeIfAbsent(key, k -> new MethodStats());
        stats.totalCount.incrementAndGet();
        stats.errorCount.incrementAndGet();
        stats.totalTime.addAndGet(durationNanos);
    }

    public Map<String, MethodStats> getStats() {
        // Copies only the map. The MethodStats objects are shared, so their counters keep changing
        // after the copy is returned.
        return new ConcurrentHashMap<>(statsMap);
    }

    public void resetStats() {
        // Calls still in flight record into fresh entries once they finish.
        statsMap.clear();
    }
}
