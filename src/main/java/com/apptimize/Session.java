package com.apptimize;

/**
 * The running session of the SDK.
 */
public class Session {
}
