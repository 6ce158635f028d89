package com.cytenor.project.license;

import java.io.IOException;

/** The licence service refused a refresh with this status. */
final class RefreshException extends IOException {
    private final int statusCode;

    RefreshException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    int getStatusCode() {
        return statusCode;
    }
}
