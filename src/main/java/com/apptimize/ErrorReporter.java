/*
 * Logs each reported code's name at warn level under the tag "ErrorReporter".
 */
package com.apptimize;

/**
 * Reports errors by logging their codes.
 */
class ErrorReporter {

    private final static String logTag = ErrorReporter.class.getSimpleName();

    void report(ErrorCode code) {
        ApptimizeLog.warn(logTag, code.name());
    }
}
