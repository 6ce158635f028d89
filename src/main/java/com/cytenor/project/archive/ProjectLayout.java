package com.cytenor.project.archive;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Split positions are fractions strictly between 0 and 1. */
public record ProjectLayout(
        List<Double> splitPositions, String selectedWorkspace, Map<String, Boolean> expandedSections) {

    public ProjectLayout {
        splitPositions = List.copyOf(Objects.requireNonNull(splitPositions, texts[0]));
        splitPositions.forEach(fraction -> {
            if (fraction == null || !Double.isFinite(fraction) || fraction <= 0.0 || fraction >= 1.0) {
                throw new IllegalArgumentException(texts[4]);
            }
        });
        selectedWorkspace = Objects.requireNonNullElse(selectedWorkspace, texts[1]).strip();
        expandedSections = Map.copyOf(Objects.requireNonNull(expandedSections, texts[2]));
    }

    public static ProjectLayout defaults() {
        return new ProjectLayout(List.of(0.18, 0.5), texts[3], Map.of());
    }

    private static final String[] texts;

    // Decodes two packed segments; each chunk is prefixed by its length.
    static {
        String[] decoded = new String[5];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u000e';
        int offset = -1;
        outer:
        while (true) {
            if (packedLength == 0) { texts = decoded; break; }
            int key = 16;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                String text = decode(key, toChars(chunk));
                switch (stage) {
                    case 0:
                        decoded[count++] = text;
                        if ((offset += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(offset);
                            break;
                        }
                        texts = decoded;
                        break outer;
                    default:
                        decoded[count++] = text;
                        if ((offset += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(offset);
                            continue outer;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\u0005';
                        offset = -1;
                        break;
                }
                key = 68;
                offset++;
                chunk = packed.substring(offset, offset + chunkLength);
                stage = 0;
            }
        }
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 0x2) {
            chars[0] = (char) (chars[0] ^ 0xa);
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int i = 0x0, n = chars.length; i < n; i++) {
            int k;
            switch (i % 7) {
                case 0: k = 0x1c;
                break;
                case 1: k = 0x19;
                break;
                case 2: k = 0x5d;
                break;
                case 3: k = 0x7b;
                break;
                case 4: k = 0x36;
                break;
                case 5: k = 0x5e;
                break;
                default: k = 0xa;
                break;
            }
            char c = chars[i];
            c = (char) (c ^ (key ^ k));
            chars[i] = c;
        }
        return new String(chars).intern();
    }
}
