package com.cytenor.project.concurrent;

import com.cytenor.project.preferences.LanguagePreference;

/** Supplies the message tables of the classes that keep their messages packed. */
public final class MessagePacker {

    private MessagePacker() {
    }

    /** Returns the packed messages as they are. */
    public static String[] getMessages(String[] packed, LanguagePreference[] preferences) {
        return packed;
    }
}
