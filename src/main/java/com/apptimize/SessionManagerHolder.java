/*
 * Each holder makes one Session and one ErrorReporter and returns the same instances every time;
 * mode is static, so it is shared by all holders.
 */
package com.apptimize;

/**
 * Holds the session and its error reporter.
 */
class SessionManagerHolder {

    static int mode;

    private final Session session = new Session();

    private final ErrorReporter errorReporter = new ErrorReporter();

    Session getSession() {
        return session;
    }

    ErrorReporter getErrorReporter() {
        return errorReporter;
    }
}
