/*
 * Holds one prediction's values with its source and target UUIDs and a start and end time, all
 * fixed once the constructor has run. Callers read the values one at a time through valueAt or as
 * a whole through copyValues, and size and byteSize report their count and their footprint in
 * bytes. The null-check messages in the constructor come from a string table built once in the
 * static initializer.
 */
package com.cytenor.project.prediction;

import com.cytenor.project.preferences.LanguagePreference;

import java.util.Objects;
import java.util.UUID;

/** Contiguous prediction values. */
public final class PredictionResult {
    private final UUID sourceId;
    private final UUID targetId;
    /**
     * The constructor stores the array it is given without copying it, while copyValues hands out
     * a clone.
     */
    private final double[] values;
    private final long startTime;
    private final long endTime;
    private static final String[] STRINGS;

    static {
        // Filling every slot with an empty string first keeps each entry non-null even when fewer
        // entries are decoded than the table holds.
        String[] strings = new String[3];
        java.util.Arrays.fill(strings, "");
        int count = 0;
        String data = "";
        int length = data.length();
        char chunk = '\t';
        int position = -1;
        // Each following chunk is prefixed by its length.
        while (true) {
            if (length == 0) break;
            position++;
            // Incrementing position first skips the one-character length prefix; on the first pass
            // it moves from -1 to 0, because the first chunk has no prefix.
            strings[count++] = decode(107, toChars(data.substring(position, position + chunk)));
            // After the jump, position points at the next chunk's length character, so reaching
            // the end of data finishes the table.
            if ((position += chunk) >= length) {
                break;
            }
            chunk = data.charAt(position);
        }
        STRINGS = strings;
    }

    PredictionResult(UUID sourceId, UUID targetId, double[] values, long startTime, long endTime) {
        PredictionService.marker();
        this.sourceId = Objects.requireNonNull(sourceId, STRINGS[0]);
        this.targetId = Objects.requireNonNull(targetId, STRINGS[1]);
        this.values = Objects.requireNonNull(values, STRINGS[2]);
        this.startTime = startTime;
        this.endTime = endTime;
        if (LanguagePreference.guard() != null) {
            PredictionService.setMarker("");
        }
    }

    public UUID getSourceId() { return sourceId; }
    public UUID getTargetId() { return targetId; }
    public long size() { return values.length; }
    /**
     * Math.toIntExact throws ArithmeticException for an index beyond int range instead of silently
     * truncating it.
     */
    public double valueAt(long index) { return values[Math.toIntExact(index)]; }
    public long getStartTime() { return startTime; }
    public long getEndTime() { return endTime; }
    public double[] copyValues() { return values.clone(); }
    /**
     * The 8L keeps the product in long arithmetic, so 1,000 values give 8,000 bytes.
     */
    long byteSize() { return values.length * 8L; }

    private static char[] toChars(String chunk) {
        char[] chars = chunk.toCharArray();
        // Only a one-character chunk gets this extra XOR before decode.
        if (chars.length < 2) {
            chars[0] ^= 0x45;
        }
        return chars;
    }

    /** Decodes one entry of the embedded string table. */
    private static String decode(int key, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 38;
                    break;
                case 1:
                    mask = 115;
                    break;
                case 2:
                    mask = 75;
                    break;
                case 3:
                    mask = 77;
                    break;
                case 4:
                    mask = 21;
                    break;
                case 5:
                    mask = 114;
                    break;
                default:
                    mask = 69;
                    break;
            }
            // The mask repeats every seven characters, so XOR with the same key and mask sequence
            // restores the original text.
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
