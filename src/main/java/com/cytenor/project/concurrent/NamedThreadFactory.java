/*
 * Creates unstarted platform threads named with a fixed prefix followed by a per-factory counter,
 * each with the same daemon setting and uncaught-exception handler. A static preferences array,
 * replaceable through setPreferences, is passed to MessagePacker when the class's message table is
 * built, and ManagedExecutors reads it through getPreferences for its own table.
 */
package com.cytenor.project.concurrent;

import com.cytenor.project.preferences.LanguagePreference;

import java.util.Objects;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {

    private final String namePrefix;
    private final boolean daemon;
    /**
     * Each factory counts separately, so every pool numbers its threads from 1; incrementAndGet
     * makes the first name the prefix plus "1" and keeps numbers unique when threads are created
     * concurrently.
     */
    private final AtomicInteger threadCounter = new AtomicInteger();
    private final Thread.UncaughtExceptionHandler exceptionHandler;

    private static LanguagePreference[] preferences = new LanguagePreference[1];
    // <editor-fold defaultstate="collapsed" desc="Localization">
    private static final String[] messages = MessagePacker.getMessages(new String[] {
        /* 0 */ "nm.<-cB+*b`aYw+<gIf1^Q<N?1>]l|REN+IBX+YQP54sXOMJc_*HCUx;RtC}MMYl2f)1X`4{6}q",
        /* 1 */ "/p-=-X|2ZV%@~-0<j8^I?^P=N=.{?B=f[}zG%1J*V6{^G3BA4hx9yTX2X3lQkpW42V@I9T1tUr#4w"
        }, preferences);
    // </editor-fold>

    public NamedThreadFactory(final String namePrefix, final boolean daemon, final Thread.UncaughtExceptionHandler exceptionHandler) {

        // A null, empty or whitespace-only prefix is rejected, so every thread name starts with
        // visible text.
        if (namePrefix == null || namePrefix.isBlank())
            throw new IllegalArgumentException(messages[0]);

        this.namePrefix = namePrefix;
        this.daemon = daemon;
        this.exceptionHandler = Objects.requireNonNull(exceptionHandler, messages[1]);
    }

    @Override
    public Thread newThread(final Runnable runnable) {

        final Thread thread = Thread.ofPlatform()
                                    .name(namePrefix + "" + threadCounter.incrementAndGet())
                                    .daemon(daemon)
                                    .unstarted(runnable);

        // Applies to throwables that escape the thread's run; tasks given to an executor's submit
        // have their exceptions captured in the returned Future, so those do not reach this
        // handler.
        thread.setUncaughtExceptionHandler(exceptionHandler);

        return thread;
    }

    // <editor-fold defaultstate="collapsed" desc="methods">
    public static void setPreferences(LanguagePreference[] prefs) { preferences = prefs;}

    public static LanguagePreference[] getPreferences() { return preferences; }
    // </editor-fold>

}
