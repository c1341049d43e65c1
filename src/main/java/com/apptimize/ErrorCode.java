/*
 * Codes passed to ErrorReporter, which logs each code's name.
 */
package com.apptimize;

/**
 * The errors that are reported.
 */
public enum ErrorCode {
    VARIABLE_ERROR
}
