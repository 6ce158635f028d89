package com.cytenor.project.license;

import java.io.IOException;

/** The licence service refused a deactivation with this status. */
final class DeactivationException extends IOException {
    private final int statusCode;

    DeactivationException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    int getStatusCode() {
        return statusCode;
    }
}
