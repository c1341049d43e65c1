/*
 * Wraps an executor; the manager's shutdown stops the executors passed in here, as its test
 * checks.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

/**
 * Runs the SDK's tasks on an executor.
 */
class TaskRunner {

    private final ExecutorService executor;

    TaskRunner(ExecutorService executor) {
        this.executor = executor;
    }

    ExecutorService getExecutor() {
        return executor;
    }
}
