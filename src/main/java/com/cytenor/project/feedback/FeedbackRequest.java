/*
 * Holds a feedback message, version and platform, and keeps each one non-null, stripped, non-empty
 * and within its own length limit. The compact constructor enforces these rules through
 * normalized, so an invalid record cannot be created. Error text comes from a string table built
 * in the static block. Constructing a record also reads FeedbackClient's shared flags and, when
 * they are null, sets LanguagePreference's flags.
 */
package com.cytenor.project.feedback;

import com.cytenor.project.preferences.LanguagePreference;

import java.util.Objects;

/** Feedback payload; every field is stripped and length-checked. */
public record FeedbackRequest(String message, String version, String platform) {

    /**
     * Limits are counted in String.length() chars after stripping.
     */
    public static final int MAX_MESSAGE_LENGTH = 10_000;

    private static final int MAX_VERSION_LENGTH = 128;

    private static final int MAX_PLATFORM_LENGTH = 512;

    private static final String[] STRINGS;

    static {
        // Entries 0 to 2 name the fields, and entries 3 to 5 are fragments of the error messages.
        String[] strings = new String[6];
        int count = unpack("", (char) 7, 127, strings, 0);
        unpack("", (char) 22, 8, strings, count);
        STRINGS = strings;
    }

    public FeedbackRequest {
        String[] flags = FeedbackClient.getFlags();
        // Fields are checked in order, so when several are invalid the exception concerns message.
        message = normalized(message, STRINGS[0], MAX_MESSAGE_LENGTH);
        version = normalized(version, STRINGS[1], MAX_VERSION_LENGTH);
        platform = normalized(platform, STRINGS[2], MAX_PLATFORM_LENGTH);

        if (flags == null) {
            LanguagePreference.setFlags(new int[5]);
        }
    }

    private static String normalized(String value, String name, int maxLength) {
        // For example, "  hi \n" becomes "hi", while "   " strips to empty and throws
        // IllegalArgumentException, and null throws NullPointerException with the field name.
        String normalized = Objects.requireNonNull(value, name).strip();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(name + STRINGS[3]);
        }
        if (normalized.length() > maxLength) {
            // For example, a version of 129 chars after stripping fails, and the limit 128 appears
            // in the message.
            throw new IllegalArgumentException(name + STRINGS[4] + maxLength + STRINGS[5]);
        }
        return normalized;
    }

    /**
     * Decodes the length-prefixed entries of one packed block into {@code target},
     * starting at {@code index}; returns the next free index.
     */
    private static int unpack(String packed, char firstLength, int key, String[] target, int index) {
        if (packed.isEmpty()) { java.util.Arrays.fill(target, index, target.length, ""); return index; }
        int length = packed.length();
        int position = -1;
        char entryLength = firstLength;
        while (true) {
            position++;
            // The loop works the same way as unpack in FeedbackClient, but with this class's own
            // decode.
            target[index++] = decode(key, packed.substring(position, position + entryLength));
            if ((position += entryLength) >= length) {
                return index;
            }
            entryLength = packed.charAt(position);
        }
    }

    private static String decode(int key, String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length < 2) {
            // The key and masks differ from FeedbackClient's decode, so packed blocks cannot be
            // shared between the two classes.
            chars[0] ^= 0x31;
        }
        for (int j = 0; j < chars.length; j++) {
            int mask = switch (j % 7) {
                case 0 -> 72;
                case 1 -> 46;
                case 2 -> 28;
                case 3 -> 32;
                case 4 -> 86;
                case 5 -> 10;
                default -> 49;
            };
            chars[j] ^= key ^ mask;
        }
        return new String(chars).intern();
    }
}
