/*
 * Reports project archive failures as an IOException subtype, so existing I/O error handling
 * catches them, optionally with a cause.
 */
package com.cytenor.project.archive;

import java.io.IOException;

/** Checked exception for project archive failures. */
public final class ProjectArchiveException extends IOException {

    public ProjectArchiveException(String message) {
        super(message);
    }

    public ProjectArchiveException(String message, Throwable cause) {
        super(message, cause);
    }
}
