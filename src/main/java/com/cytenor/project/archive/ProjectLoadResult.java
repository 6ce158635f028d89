/*
 * Pairs a loaded project document with the warnings gathered while loading it, rejecting null
 * parts and keeping an unmodifiable copy of the warning list. The null-check messages come from a
 * table that a static initializer fills once by splitting a length-prefixed string into chunks and
 * decoding each one.
 */
package com.cytenor.project.archive;

import java.util.List;
import java.util.Objects;

/** A loaded project together with its warnings. */
public record ProjectLoadResult(ProjectDocument document, List<String> warnings) {

    public ProjectLoadResult {
        document = Objects.requireNonNull(document, texts[0]);
        warnings = List.copyOf(Objects.requireNonNull(warnings, texts[1]));
    }

    private static final String[] texts;

    // Decodes one packed segment; each chunk is prefixed by its length.
    static {
        String[] decoded = new String[2];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // Only the first chunk's length is given here; each later length is read from the
        // character after the previous chunk.
        char chunkLength = '\b';
        int offset = -1;
        while (true) {
            if (packedLength == 0) break;
            // Skips that length character, and starting from -1 makes the first chunk begin at
            // index 0.
            offset++;
            String text = decode(90, toChars(packed.substring(offset, offset + chunkLength)));
            decoded[count++] = text;
            if ((offset += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(offset);
        }
        texts = decoded;
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // A one-character chunk gets an extra XOR before the positional decoding.
        if (chars.length < 0x2) {
            chars[0] = (char) (chars[0] ^ 0x20);
        }
        return chars;
    }

    /**
     * Each character is XORed with the key combined with one of seven values picked by position
     * modulo 7, so position 8 reuses position 1's value.
     */
    private static String decode(int key, char[] chars) {
        for (int i = 0x0, n = chars.length; i < n; i++) {
            int k;
            switch (i % 7) {
                case 0: k = 0x25;
                break;
                case 1: k = 0x6a;
                break;
                case 2: k = 0x4b;
                break;
                case 3: k = 0x65;
                break;
                case 4: k = 0x68;
                break;
                case 5: k = 0x61;
                break;
                default: k = 0x20;
                break;
            }
            char c = chars[i];
            c = (char) (c ^ (key ^ k));
            chars[i] = c;
        }
        return new String(chars).intern();
    }
}
