/*
 * Owns three thread pools built from one worker count and one handler for uncaught errors: a
 * four-thread pool, a pool sized by the caller, and a single-thread scheduler. Each pool gets its
 * threads from a NamedThreadFactory that makes daemon threads and passes any uncaught throwable to
 * the caller's consumer. Closing shuts all three down against one shared timeout, three seconds
 * unless the package-private constructor is given another.
 */
package com.cytenor.project.concurrent;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class ManagedExecutors implements AutoCloseable {

    private final ExecutorService fixedExecutor;
    private final ExecutorService workerExecutor;
    private final ScheduledExecutorService scheduledExecutor;
    private final Duration timeout;
    // <editor-fold defaultstate="collapsed" desc="Localization">
    private static final String[] messages = MessagePacker.getMessages(new String[] {
        /* 0 */ "(nk~Mec_dj'c+0!9C86af.q",
        /* 1 */ "Yd.}+9Og?>PnBsq)<gI)Q'd4`#Y%3@3`+(c@|q",
        /* 2 */ "U.TkKbSK}}!&pa`xLO9+=*n*=QSB&f#jy5?7-_F`X^WRdO,$,gIcccurYGc{HRF+F^^-WkE#*H:I9Go8a<d6d3<a3c3~c.5JB/w",
        /* 3 */ "T.Tkgt,t.OfE\"6!<J\\}f<j1rI@.p5c{Y6!^-p36.z04shYYO;0$D^qnWF:+~cd+0A;Q)wm$*]@FS@D>z,gfMe~@`2.9<:z4}q",
        /* 4 */ "T.Tkrt,t.9CY+e7^]K0>qPSj`1#ZuW3JS&=@ws`\"gAk.\\0w/]pEQ;!D?BUnqcy023YI,-nC>5?i,jIgSX!AiO:<%}q",
        /* 5 */ "T.Tkwt,t.Zm<%U7QXC6\":9l{xI;.jdW$&@=QXUgZX?6XeBi~/WV0=0<p}q"
        }, NamedThreadFactory.getPreferences());
    // </editor-fold>

    public ManagedExecutors(final int workerThreads, final Consumer<Throwable> unhandledExcHandler) {
        this(workerThreads, unhandledExcHandler, Duration.ofSeconds(3));
    }

    ManagedExecutors(final int workerThreads, final Consumer<Throwable> unhandledExcHandler, final Duration timeout) {

        // The worker count is checked before any pool exists, so a count of zero or less fails
        // without leaving threads behind; the handler null-check likewise runs before the pools
        // are created.
        if (workerThreads < 1)
            throw new IllegalArgumentException(messages[0]);

        final Consumer<Throwable> requiredHandler = Objects.requireNonNull(unhandledExcHandler, messages[1]);

        // Adapts the consumer to the thread API's handler by dropping the thread argument, so the
        // consumer only ever sees the throwable.
        final Thread.UncaughtExceptionHandler exceptionHandler = (thread, exception) -> requiredHandler.accept(exception);

        // This pool always has four threads, whatever workerThreads is.
        fixedExecutor = Executors.newFixedThreadPool(4, new NamedThreadFactory(messages[2], true, exceptionHandler));
        workerExecutor = Executors.newFixedThreadPool(workerThreads, new NamedThreadFactory(messages[3], true, exceptionHandler));
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(messages[4], true, exceptionHandler));
        this.timeout = Objects.requireNonNull(timeout, messages[5]);
    }

    // <editor-fold defaultstate="collapsed" desc="Getters">
    public ExecutorService getFixedExecutor() { return fixedExecutor; }

    public ExecutorService getWorkerExecutor() { return workerExecutor; }

    public ScheduledExecutorService getScheduledExecutor() { return scheduledExecutor; }

    // </editor-fold>

    @Override
    public void close() {
        shutdownAll(List.of(fixedExecutor, workerExecutor, scheduledExecutor), timeout);
    }

    /**
     * Calls shutdown on every executor first, so all of them stop taking work and drain in
     * parallel, then waits on them in list order against a single deadline; an executor still
     * running when its wait ends is forced down with shutdownNow.
     */
    static void shutdownAll(final List<ExecutorService> executors, final Duration timeout) {

        executors.forEach(ExecutorService::shutdown);

        boolean interrupted = false;
        // all executors share one deadline
        final long deadlineNanos = System.nanoTime() + timeout.toNanos();

        for (final ExecutorService executor : executors) {

            // With a 3 s timeout, if the first executor takes 2.5 s to finish, the second may wait
            // only about 0.5 s; once the deadline has passed the clamp yields zero, so later waits
            // only check state and force down any executor still running.
            final long remainingNanos = Math.max(0, deadlineNanos - System.nanoTime());

            try {
                if (!executor.awaitTermination(remainingNanos, TimeUnit.NANOSECONDS))
                    executor.shutdownNow();

            } catch (final InterruptedException _) {
                // Catching InterruptedException clears the thread's interrupt status, so the loop
                // goes on to wait on and force down the remaining executors instead of stopping
                // early.
                interrupted = true;
                executor.shutdownNow();
            }
        }

        // Restores the interrupt status once at the end, so the caller still sees that an
        // interrupt happened.
        if (interrupted)
            Thread.currentThread().interrupt();
    }

}
