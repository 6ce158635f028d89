package com.cytenor.project.export;

import com.cytenor.project.archive.ProjectArchiveService;

import java.io.IOException;
import java.nio.file.Path;

/** Writes a file through a temporary file beside it, so the target is either old or complete. */
public final class SafeFileWriter {

    /** Writes the content to the temporary file it is given. */
    @FunctionalInterface
    public interface Body {
        void write(Path temporary) throws IOException;
    }

    private SafeFileWriter() {
    }

    /**
     * Runs the body on a temporary file beside the target, then moves it over the target (atomically
     * where the file system allows); the temporary file is deleted when the body or the move fails.
     */
    public static void write(Path target, Body body) throws IOException {
        ProjectArchiveService.writeAtomically(target.toAbsolutePath().normalize(), body);
    }
}
