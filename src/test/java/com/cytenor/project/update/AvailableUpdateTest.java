/*
 * Checks that AvailableUpdate strips its version and channel and rejects blank or over-long values
 * and a null publish time.
 */
package com.cytenor.project.update;

import org.junit.jupiter.api.Test;

import java.time.Instant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AvailableUpdateTest {

    @Test
    void versionAndChannelAreStrippedAndBounded() {
        Instant published = Instant.parse("2026-11-01T00:00:00Z");
        // The surrounding spaces and the tab are stripped, so the two records are equal.
        assertEquals(new AvailableUpdate("2.1.0", "stable", published),
                new AvailableUpdate(" 2.1.0 ", " stable\t", published));

        assertThrows(IllegalArgumentException.class, () -> new AvailableUpdate(" ", "stable", published));
        // A version of 81 characters and a channel of 31 are refused.
        assertThrows(IllegalArgumentException.class, () -> new AvailableUpdate("1".repeat(81), "stable", published));
        assertThrows(IllegalArgumentException.class, () -> new AvailableUpdate("2.1.0", "c".repeat(31), published));
        assertThrows(NullPointerException.class, () -> new AvailableUpdate("2.1.0", "stable", null));
    }
}
