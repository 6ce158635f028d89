/*
 * Checks how WindowPreferences normalises its stored size, navigation width and split positions.
 */
package com.cytenor.project.preferences;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WindowPreferencesTest {

    @Test
    void storedValuesAreNormalised() {
        // The NaN height makes both width and height fall back to their defaults, not just the
        // height.
        WindowPreferences preferences = new WindowPreferences(10, 20, 800, Double.NaN, true, false, 500,
                Arrays.asList(0.01, null, Double.NaN, 0.5, 0.99));

        assertEquals(WindowPreferences.DEFAULT_WIDTH, preferences.width());
        assertEquals(WindowPreferences.DEFAULT_HEIGHT, preferences.height());
        // A navigation width of 500 comes back as 360, and 10 comes back as 224 below, so the
        // value is held within a range.
        assertEquals(360, preferences.navigationWidth());
        // The null and NaN entries are dropped, and the rest are clamped to between 0.05 and 0.95:
        // 0.01 becomes 0.05 and 0.99 becomes 0.95.
        assertEquals(List.of(0.05, 0.5, 0.95), preferences.splitPositions());
        assertEquals(224, new WindowPreferences(0, 0, 1_200, 800, false, true, 10, null).navigationWidth());
        // A null list becomes an empty list, whereas defaults() supplies two split positions.
        assertEquals(List.of(), new WindowPreferences(0, 0, 1_200, 800, false, true, 10, null).splitPositions());
        assertEquals(List.of(0.34, 0.62), WindowPreferences.defaults().splitPositions());
    }
}
