/*
 * Keeps project archives as files in one normalized directory and passes serialization to the
 * service, while this class picks the file names and checks the paths. Saving derives the target
 * from the document id. Loading and deleting by path first require the file to sit directly in the
 * directory with the expected suffix, and listing returns matching files with the newest first. A
 * separate marker file records a timestamp and a random id. Every literal comes from a string
 * table that the static initializer fills once, when the class loads, before any constructor or
 * method can run.
 */
package com.cytenor.project.archive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Manages the archive files in one directory.
 */
public final class ArchiveStore {
    /**
     * Assigned inside the static block from the table's sixth slot, so it is set before any
     * instance exists.
     */
    private static final String markerFileName;

    /**
     * Stored absolute and normalized so that checkArchivePath can compare parents with plain
     * equals.
     */
    private final Path directory;
    private final ProjectArchiveService service;
    private static final String[] STRINGS;

    // Builds the encoded string table used by this class.
    static {
        // Pre-filled so that any slot the loop never reaches still holds a non-null string.
        String[] table = new String[11];
        java.util.Arrays.fill(table, "");
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\t';
        int index = -1;
        outer:
        while (true) {
            // When there is nothing to read, the table is published as it stands; each exit path
            // assigns both static finals because Java requires definite assignment.
            if (packedLength == 0) { STRINGS = table; markerFileName = table[5]; break; }
            int key = 85;
            index++;
            // The length of each chunk comes from the char just before it; only the first chunk
            // uses chunkLength's starting value.
            String chunk = packed.substring(index, index + chunkLength);
            int stage = -1;
            while (true) {
                String decoded = decode(key, toChars(chunk));
                // Stage -1 reads the first packed string with key 85; once that is used up, a
                // second packed string is read with key 43 at stage 0, and using that up ends the
                // outer loop.
                switch (stage) {
                    case 0:
                        table[count++] = decoded;
                        if ((index += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(index);
                            break;
                        }
                        STRINGS = table;
                        markerFileName = ArchiveStore.STRINGS[5];
                        break outer;
                    default:
                        table[count++] = decoded;
                        if ((index += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(index);
                            continue outer;
                        }
                        packed = "";
                        packedLength = ""
                                .length();
                        chunkLength = '\u0012';
                        index = -1;
                        break;
                }
                key = 43;
                index++;
                chunk = packed.substring(index, index + chunkLength);
                stage = 0;
            }
        }
    }

    public ArchiveStore(Path directory, ProjectArchiveService service) {
        this.directory = Objects.requireNonNull(directory, STRINGS[0]).toAbsolutePath().normalize();
        this.service = Objects.requireNonNull(service, STRINGS[1]);
    }

    /**
     * Writes the marker file with the current time and a random id.
     *
     * @return whether the marker file already existed
     */
    public boolean writeMarker() throws IOException {
        // Created first so that the write does not fail when the directory is missing.
        Files.createDirectories(directory);
        Path marker = directory.resolve(STRINGS[2]);
        // Checked before writing, because the write creates the file and a later check would
        // always be true.
        boolean alreadyExists = Files.isRegularFile(marker);
        String content = STRINGS[3] + Instant.now() + System.lineSeparator()
                + STRINGS[4] + UUID.randomUUID();
        // TRUNCATE_EXISTING drops any longer earlier content, so only the new timestamp and id
        // remain.
        Files.writeString(
                marker,
                content,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);
        return alreadyExists;
    }

    public void deleteMarker() throws IOException {
        // deleteIfExists makes a missing marker a no-op rather than an error.
        Files.deleteIfExists(directory.resolve(markerFileName));
    }

    /** Saves one document to the archive file named by its id. */
    public Path save(ProjectDocument document) throws IOException {
        Files.createDirectories(directory);
        Path target = archivePath(document.id());
        service.save(target, document);
        return target;
    }

    /** Returns archive files sorted by newest modification first. */
    public List<Path> listArchives() throws IOException {
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(directory)) {
            // Sorted by modification time, newest first; a file whose time can't be read gets
            // Long.MIN_VALUE and so ends up last after reversal.
            return files
                    .filter(path -> path.getFileName().toString().endsWith(STRINGS[9]))
                    .sorted(Comparator.comparingLong(ArchiveStore::lastModified).reversed())
                    .toList();
        }
    }

    /** Loads one archive file. */
    public ProjectLoadResult load(Path archive) throws IOException {
        // Going through checkArchivePath rejects paths outside this store before the service reads
        // anything.
        Path checked = checkArchivePath(archive);
        return service.load(checked);
    }

    /** Deletes one archive file only if it belongs to this store. */
    public void deleteArchive(Path archive) throws IOException {
        Path checked = checkArchivePath(archive);
        Files.deleteIfExists(checked);
    }

    public void deleteArchiveById(UUID projectId) throws IOException {
        // A null id is rejected; the file named by the id plus the suffix is removed, and nothing
        // happens if it is absent.
        Files.deleteIfExists(archivePath(Objects.requireNonNull(projectId, STRINGS[6])));
    }

    private Path archivePath(UUID projectId) {
        return directory.resolve(projectId + STRINGS[7]);
    }

    private Path checkArchivePath(Path archive) {
        Path normalized = Objects.requireNonNull(archive, STRINGS[8]).toAbsolutePath().normalize();
        // Only direct children pass: for example directory/sub/a fails because its parent is
        // directory/sub, and normalize has already resolved any ".." segments.
        if (!normalized.getParent().equals(directory)
                || !normalized.getFileName().toString().endsWith(STRINGS[9])) {
            throw new IllegalArgumentException(STRINGS[10]);
        }
        return normalized;
    }

    private static long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            // A failed read returns the smallest long instead of throwing, so one unreadable file
            // does not abort the whole listing.
            return Long.MIN_VALUE;
        }
    }

    private static char[] toChars(String chunk) {
        char[] chars = chunk.toCharArray();
        // A one-char chunk gets an extra XOR with 0x43 before it is decoded.
        if (chars.length < 2) {
            chars[0] ^= 0x43;
        }
        return chars;
    }

    /**
     * XORs each char with key XOR a mask that repeats every 7 positions; for example, position 8
     * reuses position 1's mask of 29. The result is interned.
     */
    private static String decode(int key, char[] chars) {
        for (int position = 0; position < chars.length; position++) {
            int mask;
            switch (position % 7) {
                case 0:
                    mask = 120;
                    break;
                case 1:
                    mask = 29;
                    break;
                case 2:
                    mask = 46;
                    break;
                case 3:
                    mask = 117;
                    break;
                case 4:
                    mask = 65;
                    break;
                case 5:
                    mask = 75;
                    break;
                default:
                    mask = 67;
                    break;
            }
            chars[position] = (char) (chars[position] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
