/*
 * Saves a search checkpoint as a zip archive holding a JSON manifest, a JSON metadata entry and
 * the raw payload bytes, and loads such an archive back into a SearchCheckpoint. Writing hands a
 * callback to SafeFileWriter, and that callback opens a zip stream on the path it receives.
 * Reading first checks the entry count, name uniqueness and declared sizes. It then checks the
 * manifest's format and schema version before loading metadata and payload, and every entry read
 * is capped by readLimited. Entry names and error messages come from a string table built once in
 * the static initializer.
 */
package com.cytenor.project.export;

import com.cytenor.engine.api.search.SearchCheckpoint;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class CheckpointExchangeService {
    /**
     * Assigned in the static block only after STRINGS is filled, since it is taken from the table.
     */
    private static final String FORMAT;
    public static final int SCHEMA_VERSION = 1;
    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes; it caps the payload on write and every entry on read.
     */
    private static final long MAX_PAYLOAD_BYTES = 32 * 1024 * 1024L;
    private static final int MAX_ENTRIES = 16;
    /**
     * Unknown JSON properties are ignored, so manifests or metadata with extra fields still parse;
     * JavaTimeModule lets Instant fields round-trip.
     */
    private final ObjectMapper mapper = JsonMapper.builder().addModule(new JavaTimeModule()).disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();
    private static final String[] STRINGS;

    static {
        // The string table is stored as two packed segments; each entry is preceded by its length
        // and every segment is decoded with its own mask.
        String[] table = new String[25];
        // The returned count is the slot where the second segment starts writing.
        int count = unpackSegment("", 10, 39, table, 0);
        unpackSegment("", 15, 22, table, count);
        STRINGS = table;
        FORMAT = STRINGS[22];
    }

    /**
     * The null and size checks run before SafeFileWriter is called, so a rejected checkpoint
     * touches no file.
     */
    public void write(SearchCheckpoint checkpoint, Path path) throws IOException {
        SearchCheckpoint source = Objects.requireNonNull(checkpoint, STRINGS[0]);
        if (source.payload().length > MAX_PAYLOAD_BYTES) {
            throw new IOException(STRINGS[1]);
        }
        SafeFileWriter.write(Objects.requireNonNull(path, STRINGS[2]), target -> {
            // Closing the zip stream through try-with-resources writes the archive's central
            // directory before the callback returns.
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target))) {
                // savedAt records the time of writing, while the checkpoint's own createdAt is
                // kept in the metadata entry.
                writeEntry(zip, STRINGS[21], new Manifest(FORMAT, SCHEMA_VERSION, Instant.now()));
                writeEntry(zip, STRINGS[23], new Metadata(source.engineId(), source.engineVersion(), source.formatVersion(), source.createdAt(), source.metadata()));
                // The payload is stored as raw bytes, not as JSON.
                zip.putNextEntry(new ZipEntry(STRINGS[24]));
                zip.write(source.payload());
                zip.closeEntry();
            }
        });
    }

    public SearchCheckpoint read(Path path) throws IOException {
        Path absolute = Objects.requireNonNull(path, STRINGS[3]).toAbsolutePath().normalize();
        if (!Files.isRegularFile(absolute)) {
            throw new IOException(STRINGS[4] + absolute);
        }
        // Entry names are decoded as UTF-8, and a file that is not a valid zip fails here with an
        // IOException.
        try (ZipFile zip = new ZipFile(absolute.toFile(), StandardCharsets.UTF_8)) {
            validateEntries(zip);
            Manifest manifest = readEntry(zip, STRINGS[5], Manifest.class);
            if (!STRINGS[6].equals(manifest.format())) {
                throw new IOException(STRINGS[7]);
            }
            // The accepted range is 1 to SCHEMA_VERSION: a manifest with version 2 is rejected as
            // too new, and 0 is rejected as invalid.
            if (manifest.schemaVersion() > SCHEMA_VERSION) {
                throw new IOException(STRINGS[8] + manifest.schemaVersion() + STRINGS[9]);
            }
            if (manifest.schemaVersion() < 1) {
                throw new IOException(STRINGS[10]);
            }
            Metadata metadata = readEntry(zip, STRINGS[11], Metadata.class);
            // readLimited enforces the cap on bytes actually read, because validateEntries lets
            // entries with an unknown size (-1) through.
            byte[] bytes = readLimited(zip.getInputStream(getRequiredEntry(zip, STRINGS[12])), MAX_PAYLOAD_BYTES);
            return new SearchCheckpoint(metadata.engineId(), metadata.engineVersion(), metadata.formatVersion(), metadata.createdAt(), bytes, metadata.metadata());
        } catch (IllegalArgumentException e) {
            throw new IOException(STRINGS[13], e);
        }
    }

    /**
     * The value is serialized in full first, so a serialization failure happens before any entry
     * is opened.
     */
    private void writeEntry(ZipOutputStream stream, String name, Object value) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(value);
        stream.putNextEntry(new ZipEntry(name));
        stream.write(bytes); stream.closeEntry();
    }
    private <T> T readEntry(ZipFile file, String name, Class<T> type) throws IOException {
        try { return mapper.readValue(readLimited(file.getInputStream(getRequiredEntry(file, name)), MAX_PAYLOAD_BYTES), type); }
        catch (JsonProcessingException e) { throw new IOException(STRINGS[14] + name + STRINGS[15], e); }
    }
    /**
     * Duplicate names are rejected because getEntry would return only one of them.
     */
    private static void validateEntries(ZipFile file) throws IOException {
        if (file.size() > MAX_ENTRIES) {
            throw new IOException(STRINGS[16]);
        }
        Set<String> names = new HashSet<>();
        var entries = file.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!names.add(entry.getName())) {
                throw new IOException(STRINGS[17] + entry.getName());
            }
            if (entry.getSize() > MAX_PAYLOAD_BYTES) {
                throw new IOException(STRINGS[18] + entry.getName());
            }
        }
    }
    /**
     * A directory entry is treated the same as a missing one.
     */
    private static ZipEntry getRequiredEntry(ZipFile file, String name) throws IOException {
        ZipEntry entry = file.getEntry(name); if (entry == null || entry.isDirectory()) throw new IOException(STRINGS[19] + name); return entry;
    }
    /**
     * Bytes are counted as they arrive, so a stream that lies about its size is still stopped.
     * With the 32 MiB limit, exactly 33,554,432 bytes pass and one more byte fails. The input
     * stream is closed as well.
     */
    private static byte[] readLimited(InputStream stream, long limit) throws IOException {
        try (stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            long total = 0;
            int read;
            while ((read = stream.read(buffer)) >= 0) {
                total += read;
                if (total > limit) {
                    throw new IOException(STRINGS[20]);
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }
    private record Manifest(String format, int schemaVersion, Instant savedAt) {}
    private record Metadata(String engineId, String engineVersion, int formatVersion, Instant createdAt, Map<String, String> metadata) {}
    /**
     * The first entry's length is passed in as firstLength, and each later entry is preceded by
     * one char giving its length. The method returns the next free slot in the table.
     */
    private static int unpackSegment(String packed, int firstLength, int mask, String[] table, int count) {
        if (packed.isEmpty()) { java.util.Arrays.fill(table, count, table.length, ""); return count; }
        int length = firstLength;
        int index = 0;
        while (true) {
            table[count++] = unpack(packed.substring(index, index + length), mask);
            index += length;
            if (index >= packed.length()) {
                return count;
            }
            length = packed.charAt(index);
            index++;
        }
    }
    /**
     * Each char is XORed with the mask combined with a key that cycles with position modulo 7, and
     * the result is interned.
     */
    private static String unpack(String seed, int mask) {
        char[] chars = seed.toCharArray();
        if (chars.length < 2) chars[0] ^= 55;
        for (int i = 0; i < chars.length; i++) {
            int key = switch (i % 7) {
                case 0 -> 80; case 1 -> 26; case 2 -> 34; case 3 -> 122;
                case 4 -> 8; case 5 -> 104; default -> 55;
            };
            chars[i] ^= (mask ^ key);
        }
        return new String(chars).intern();
    }
}
