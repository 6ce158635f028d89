package com.cytenor.project.license;

import java.io.IOException;

/** The licence service refused an activation with this status. */
final class ActivationException extends IOException {
    private final int statusCode;

    ActivationException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    int getStatusCode() {
        return statusCode;
    }
}
