package com.cytenor.project.license;

import java.math.BigInteger;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Canonical application version text: three numbers without leading zeros, then any pre-release or build part. */
final class VersionNormalizer {

    private static final Pattern VERSION =
            Pattern.compile("[vV]?(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?([-+][0-9A-Za-z.+-]+)?");

    private VersionNormalizer() {
    }

    /**
     * @throws NullPointerException     for null
     * @throws IllegalArgumentException for text that is not a version
     */
    static String normalize(String version) {
        Matcher matcher = VERSION.matcher(Objects.requireNonNull(version, "version").strip());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a version: " + version);
        }
        StringBuilder canonical = new StringBuilder();
        for (int group = 1; group <= 3; group++) {
            String number = matcher.group(group);
            canonical.append(group > 1 ? "." : "").append(number == null ? "0" : new BigInteger(number).toString());
        }
        return matcher.group(4) == null ? canonical.toString() : canonical.append(matcher.group(4)).toString();
    }
}
