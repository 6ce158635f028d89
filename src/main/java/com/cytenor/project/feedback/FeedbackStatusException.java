/*
 * Carries the HTTP status code of a non-2xx feedback response and is created only inside this
 * package, by FeedbackClient. Its message is a fixed prefix followed by the code.
 */
package com.cytenor.project.feedback;

/** Thrown when the feedback endpoint answers with a status outside the 2xx range. */
public final class FeedbackStatusException extends RuntimeException {
    private final int statusCode;

    /**
     * Computed once, when the class loads.
     */
    private static final String MESSAGE_PREFIX = decode(99, "");

    FeedbackStatusException(int statusCode) {
        // For example, status 503 gives MESSAGE_PREFIX followed by "503".
        super(MESSAGE_PREFIX + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    private static String decode(int key, String encoded) {
        char[] chars = encoded.toCharArray();
        // Empty input returns right away, before any XOR work.
        if (chars.length == 0) return "";
        if (chars.length < 2) {
            chars[0] ^= 0x75;
        }
        for (int j = 0; j < chars.length; j++) {
            int mask = switch (j % 7) {
                case 0 -> 104;
                case 1 -> 58;
                case 2 -> 73;
                case 3 -> 94;
                case 4 -> 65;
                case 5 -> 33;
                default -> 117;
            };
            chars[j] ^= key ^ mask;
        }
        return new String(chars).intern();
    }
}
