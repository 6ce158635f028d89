/*
 * Checks the shared executor set: the worker, fixed and scheduled executors run tasks, an
 * exception thrown by a task reaches the unhandled-failure callback, close shuts everything down,
 * and invalid settings fail at construction.
 */
package com.cytenor.project.concurrent;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ManagedExecutorsTest {

    @Test
    void executorsRunTasksReportFailuresAndShutDown() throws Exception {
        CompletableFuture<Throwable> unhandled = new CompletableFuture<>();
        ManagedExecutors executors = new ManagedExecutors(2, unhandled::complete, Duration.ofSeconds(1));
        CountDownLatch blocked = new CountDownLatch(1);

        assertEquals(6, executors.getWorkerExecutor().submit(() -> 2 * 3).get());
        // Threads of the fixed executor are daemon threads.
        assertTrue(executors.getFixedExecutor().submit(() -> Thread.currentThread().isDaemon()).get());
        assertEquals("done", executors.getScheduledExecutor().schedule(() -> "done", 10, TimeUnit.MILLISECONDS).get());
        // execute, unlike submit, lets the exception escape the task so it can reach the callback;
        // the wait below has a timeout, so a lost report fails the test instead of hanging it.
        executors.getWorkerExecutor().execute(() -> {
            throw new IllegalStateException("task failed");
        });
        assertEquals("task failed", unhandled.get(5, TimeUnit.SECONDS).getMessage());

        // This task waits on a latch that is never counted down, so it is still running when close
        // is called.
        executors.getFixedExecutor().execute(() -> {
            try {
                blocked.await();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        });
        // The fixed executor can only terminate within five seconds if close interrupts the
        // waiting task; the worker executor must already be terminated when close returns.
        executors.close();
        assertTrue(executors.getFixedExecutor().isShutdown());
        assertTrue(executors.getWorkerExecutor().isTerminated());
        assertTrue(executors.getFixedExecutor().awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    void invalidSettingsAreRefused() {
        // A count of 0 and a null failure handler are refused, and so is a blank first argument to
        // NamedThreadFactory.
        assertThrows(IllegalArgumentException.class, () -> new ManagedExecutors(0, failure -> { }));
        assertThrows(NullPointerException.class, () -> new ManagedExecutors(1, null));
        assertThrows(IllegalArgumentException.class, () -> new NamedThreadFactory(" ", true, (thread, failure) -> { }));
    }
}
