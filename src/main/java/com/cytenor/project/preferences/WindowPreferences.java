/*
 * Window geometry and layout preferences. The compact constructor replaces missing or out-of-range
 * sizes with defaults, so every instance carries usable dimensions. defaults() supplies the
 * starting layout with no position.
 */
package com.cytenor.project.preferences;

import java.util.List;

public record WindowPreferences(
        double x,
        double y,
        double width,
        double height,
        boolean maximized,
        boolean navigationCollapsed,
        double navigationWidth,
        List<Double> splitPositions) {
    public static final double DEFAULT_WIDTH = 1_440;
    public static final double DEFAULT_HEIGHT = 900;

    public WindowPreferences {
        // A width of 900, NaN or infinity falls back to 1,440; the same rule applies to height.
        width = Double.isFinite(width) && width >= 1_100 ? width : DEFAULT_WIDTH;
        height = Double.isFinite(height) && height >= 720 ? height : DEFAULT_HEIGHT;
        // Widths below 64 reset to 224, while 500 is capped at 360.
        navigationWidth = Double.isFinite(navigationWidth) && navigationWidth >= 64
                ? Math.min(navigationWidth, 360)
                : 224;
        // A null list becomes empty; null and non-finite entries are dropped and the rest clamped,
        // so 1.2 becomes 0.95.
        splitPositions = splitPositions == null ? List.of() : splitPositions.stream()
                .filter(value -> value != null && Double.isFinite(value))
                .map(value -> Math.clamp(value, 0.05, 0.95))
                .toList();
    }

    public static WindowPreferences defaults() {
        return new WindowPreferences(
                Double.NaN,
                Double.NaN,
                DEFAULT_WIDTH,
                DEFAULT_HEIGHT,
                false,
                false,
                224,
                List.of(0.34, 0.62));
    }
}
