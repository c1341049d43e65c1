/*
 * Serves experiment values from the store and keeps one user's in-memory record. That record holds
 * the keys that ran with their variants, running metric totals, timestamped events, and global and
 * per-user attributes. Metrics reach the event log only when flushKey turns a total into an event,
 * and each event is stamped with the global attributes current at that moment. Getters return new
 * outer maps, so callers can't change the engine's maps through them.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the stored experiments and keeps what ran, the metrics, the events and the attributes
 * of one user.
 */
public class ExperimentEngine {

    private final ExperimentStore store;

    private final String userId;

    private final Map<String, ApptimizeTestInfo> testInfos = new HashMap<String, ApptimizeTestInfo>();

    private final Map<String, Double> metrics = new HashMap<String, Double>();

    /**
     * Sorted by timestamp, so iteration yields events oldest first; an event whose timestamp is
     * already present replaces the earlier one.
     */
    private final Map<Long, Map<String, Object>> events = new TreeMap<Long, Map<String, Object>>();

    private final Map<String, Object> attributes = new HashMap<String, Object>();

    private final Map<UserAttributeKey, Map<String, Object>> userAttributes =
            new HashMap<UserAttributeKey, Map<String, Object>>();

    private Apptimize.OnExperimentRunListener experimentListener;

    public ExperimentEngine(ExperimentStore store, String userId) {
        this.store = store;
        this.userId = userId;
    }

    public ExperimentValue getValue(String key) {
        return store.get(key);
    }

    /**
     * Records a run only for keys present in the store. A code-block test is recorded by
     * experiment name and method name; any other value is recorded by its key and the value's
     * text, so double/price holding 3.0 becomes (double/price, 3.0). A repeat run of a key
     * overwrites its record, and the listener is told every time.
     */
    public void notifyRun(String key) {
        ExperimentValue value = store.get(key);
        if (value == null) {
            return;
        }
        ApptimizeTestInfo info;
        if (value instanceof ExperimentTest) {
            ExperimentTest test = (ExperimentTest) value;
            info = new ApptimizeTestInfo(test.getName(), test.getMethodName());
        } else {
            info = new ApptimizeTestInfo(key, String.valueOf(value.getValue()));
        }
        testInfos.put(key, info);
        if (experimentListener != null) {
            experimentListener.onExperimentRun(info.getTestName(), info.getVariantName());
        }
    }

    public void setDouble(String key, double value) {
        metrics.put(key, value);
    }

    /**
     * Starts from the value itself when no total exists: setDouble 2 followed by recordDouble 3
     * leaves 5.
     */
    public void recordDouble(String key, double value) {
        Double current = metrics.get(key);
        metrics.put(key, current == null ? value : current + value);
    }

    /**
     * Removing the total first means a second flush with no new values records nothing.
     */
    public void flushKey(String key) {
        Double value = metrics.remove(key);
        if (value != null) {
            recordEvent(key, new EventData(System.currentTimeMillis(), value),
                    new HashMap<String, Object>());
        }
    }

    public void recordEvent(String key, EventData eventData, Map<String, Object> map) {
        // Attributes go in first, so the key and value entries win over attributes of the same
        // name; the caller's map is filled in place and stored as is.
        map.putAll(attributes);
        map.put("key", key);
        map.put("value", eventData.value);
        events.put(eventData.timestamp, map);
    }

    public void setAttribute(String attributeID, Object attributeValue) {
        attributes.put(attributeID, attributeValue);
    }

    public void setUserAttribute(UserAttributeKey key, String attributeName, Object attributeValue) {
        userAttributesOf(key).put(attributeName, attributeValue);
    }

    public void setUserAttributes(UserAttributeKey key, Map<String, Object> attributes) {
        userAttributesOf(key).putAll(attributes);
    }

    public void removeUserAttribute(UserAttributeKey key) {
        userAttributes.remove(key);
    }

    public Map<String, Object> getUserAttributes(UserAttributeKey key) {
        return new HashMap<String, Object>(userAttributesOf(key));
    }

    private Map<String, Object> userAttributesOf(UserAttributeKey key) {
        Map<String, Object> map = userAttributes.get(key);
        if (map == null) {
            map = new HashMap<String, Object>();
            userAttributes.put(key, map);
        }
        return map;
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return new HashMap<String, ApptimizeTestInfo>(testInfos);
    }

    public Map<Long, Map<String, Object>> getEventsByTimestamp() {
        return new TreeMap<Long, Map<String, Object>>(events);
    }

    public String getUserId() {
        return userId;
    }

    public void setExperimentListener(Apptimize.OnExperimentRunListener experimentListener) {
        this.experimentListener = experimentListener;
    }
}
