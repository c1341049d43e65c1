package com.apptimize;

/**
 * The options the SDK was started with.
 */
public class ApptimizeOptions {
}
