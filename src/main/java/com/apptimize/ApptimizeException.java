/*
 * Checked exception for invalid SDK settings, carrying only a message.
 */
package com.apptimize;

/**
 * Thrown when the SDK settings are wrong.
 */
public class ApptimizeException extends Exception {

    public ApptimizeException(String message) {
        super(message);
    }
}
