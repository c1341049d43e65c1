/*
 * Key-to-value map backed by a ConcurrentHashMap, so reads and writes from different threads need
 * no outside lock, and a null key or value throws NullPointerException.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stored experiments, by key.
 */
public class ExperimentStore {

    private final Map<String, ExperimentValue> values = new ConcurrentHashMap<String, ExperimentValue>();

    public void put(String key, ExperimentValue value) {
        values.put(key, value);
    }

    public ExperimentValue get(String key) {
        return values.get(key);
    }
}
