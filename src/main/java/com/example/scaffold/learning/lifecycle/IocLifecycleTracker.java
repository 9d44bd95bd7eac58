/*
 * Collects lifecycle events from the demo beans into one static, append-only log that callers can
 * copy or clear. The state is static so that record can be called from class static initializers
 * before any tracker bean exists.
 */
package com.example.scaffold.learning.lifecycle;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

@Component
public class IocLifecycleTracker {

    private static final AtomicLong SEQ = new AtomicLong(0);

    private static final CopyOnWriteArrayList<Map<String, Object>> EVENTS = new CopyOnWriteArrayList<>();

    /**
     * Synchronizing on the class ties seq numbering to list order, so stored events always have
     * increasing seq.
     */
    public static synchronized void record(String beanName, String scope, String phase, String detail) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("seq", SEQ.incrementAndGet());
        event.put("time", Instant.now().toString());
        event.put("beanName", beanName);
        event.put("scope", scope);
        event.put("phase", phase);
        event.put("detail", detail);
        EVENTS.add(event);
    }

    public List<Map<String, Object>> snapshot() {
        // Returns a copy, so callers cannot alter the shared log.
        return new ArrayList<>(EVENTS);
    }

    public void reset() {
        // Holds the same lock as record, so no event from another thread lands between the steps.
        synchronized (IocLifecycleTracker.class) {
            EVENTS.clear();
            SEQ.set(0);
            // After reset the log holds only this event, with seq 1.
            record("system", "n/a", "reset", "实验日志已重置");
        }
    }
}
