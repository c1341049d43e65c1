/*
 * A timestamp and an optional value; ExperimentEngine uses the timestamp as the event's map key.
 */
package com.apptimize;

/**
 * When an event happened and the value it carries.
 */
public class EventData {

    final long timestamp;

    final Double value;

    public EventData(long timestamp, Double value) {
        this.timestamp = timestamp;
        this.value = value;
    }
}
