package com.cytenor.project.update;

import java.time.Instant;
import java.util.Objects;

/**
 * Immutable metadata for a newer release.
 *
 * @param version       validated, stripped release version
 * @param channel       validated, stripped release channel
 * @param publishedAt   publication instant
 */
public record AvailableUpdate(String version, String channel,
                              Instant publishedAt) {
    /** Messages restored from their encoded form at class initialization. */
    private static final String[] strings = new String[5];

    static {
        int next = decodeBlock("", '\u0007', 37, 0);
        decodeBlock("", '\u0016', 121, next);
    }

    public AvailableUpdate {
        version = required(version, strings[0], 80);
        channel = required(channel, strings[1], 30);
        publishedAt = Objects.requireNonNull(publishedAt,
                strings[2]);
    }

    private static String required(String value, String name, int maximum) {
        String stripped = Objects.requireNonNull(value, name).strip();
        if (stripped.isEmpty() || stripped.length() > maximum) {
            throw new IllegalArgumentException(name + strings[3]
                    + maximum + strings[4]);
        }
        return stripped;
    }

    /**
     * Decodes length-prefixed segments of a block into consecutive slots,
     * returning the next free slot.
     */
    private static int decodeBlock(String blob, int firstLength, int key,
                                   int next) {
        if (blob.isEmpty()) { java.util.Arrays.fill(strings, next, strings.length, ""); return next; }
        int position = 0;
        int length = firstLength;
        while (true) {
            strings[next++] = decode(key,
                    mask(blob.substring(position, position + length)));
            position += length;
            if (position >= blob.length()) {
                return next;
            }
            length = blob.charAt(position);
            position++;
        }
    }

    private static char[] mask(String segment) {
        char[] chars = segment.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x22;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int salt;
            switch (index % 7) {
                case 0:
                    salt = 5;
                    break;
                case 1:
                    salt = 84;
                    break;
                case 2:
                    salt = 81;
                    break;
                case 3:
                    salt = 27;
                    break;
                case 4:
                    salt = 50;
                    break;
                case 5:
                    salt = 92;
                    break;
                default:
                    salt = 34;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ salt));
        }
        return new String(chars).intern();
    }
}
