/*
 * Checks that PlatformDirectories normalises its paths and that ensureCreated creates every folder
 * and returns an equal instance.
 */
package com.cytenor.project.storage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlatformDirectoriesTest {

    @Test
    void ensureCreatedMakesEveryFolder(@TempDir Path root) throws Exception {
        // The dot and dot-dot segments are resolved on construction, so recovery equals
        // data/app/recovery.
        PlatformDirectories directories = new PlatformDirectories(root.resolve("data/./app"),
                root.resolve("data/app/logs"), root.resolve("data/app/x/../recovery"), root.resolve("tmp/app"));

        assertEquals(root.resolve("data/app/recovery"), directories.recovery());
        // ensureCreated returns a value equal to its receiver, so calls can be chained.
        assertEquals(directories, directories.ensureCreated());
        for (Path folder : new Path[] {directories.applicationData(), directories.logs(), directories.recovery(),
                directories.temporary()}) {
            assertTrue(Files.isDirectory(folder), folder.toString());
        }
    }
}
