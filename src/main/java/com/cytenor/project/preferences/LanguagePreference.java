/*
 * Holds process-wide static state: a current preference and two int arrays, each stored and
 * returned by plain static accessors that neither copy the array nor synchronise access.
 */
package com.cytenor.project.preferences;

/** The user's language choice, read by the classes that hold localized text. */
public final class LanguagePreference {

    private static LanguagePreference current;

    private static int[] guard;

    private static int[] flags;

    private LanguagePreference() {
    }

    public static LanguagePreference current() {
        return current;
    }

    public static void setGuard(int[] value) {
        LanguagePreference.guard = value;
    }

    public static int[] guard() {
        return guard;
    }

    public static void setFlags(int[] value) {
        flags = value;
    }

    public static int[] getFlags() {
        return flags;
    }
}
