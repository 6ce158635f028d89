/*
 * Wraps a JSON settings tree in a versioned envelope (schema version, export time, settings) and
 * writes it through SafeFileWriter, then reads such files back by checking the version and
 * unwrapping the settings object. Both directions deep-copy the tree, so callers never share nodes
 * with the envelope or the parser. Error messages come from STRINGS, which the static initializer
 * fills when the class loads.
 */
package com.cytenor.project.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Objects;

/** Portable search settings. */
public final class SearchSettingsExchangeService {
    /**
     * Written into every envelope and used as the ceiling in readSettings, so while this is 2 a
     * file reporting 3 is rejected.
     */
    public static final int schemaVersion = 2;

    private final ObjectMapper mapper = JsonMapper.builder().build();

    public void writeSettings(JsonNode settings, Path path) throws IOException {
        // Null settings fail here, before any file is touched; the timestamp is the ISO-8601 text
        // of the current Instant.
        SettingsEnvelope envelope = new SettingsEnvelope(
                schemaVersion,
                Instant.now().toString(),
                Objects.requireNonNull(settings, STRINGS[0]).deepCopy());
        // Serialization runs inside the SafeFileWriter callback and targets the path it supplies,
        // not the caller's path directly.
        SafeFileWriter.write(path, target -> mapper.writerWithDefaultPrettyPrinter()
                .writeValue(target.toFile(), envelope));
    }

    public JsonNode readSettings(Path path) throws IOException {
        Objects.requireNonNull(path, STRINGS[1]);
        JsonNode root = mapper.readTree(path.toFile());
        // A missing field yields a missing node, so asInt falls back to 1 and such files count as
        // version 1.
        int version = root.path(STRINGS[2]).asInt(1);
        // Only newer versions are refused; older ones such as 1 pass through without any
        // migration.
        if (version > schemaVersion)
            throw new IOException(STRINGS[3] + version + STRINGS[4]);
        // An absent field also gives a missing node, which fails isObject and lands on the same
        // error.
        JsonNode settings = root.path(STRINGS[5]);
        if (!settings.isObject())
            throw new IOException(STRINGS[6]);
        return settings.deepCopy();
    }

    /**
     * Jackson maps the record's component names to the JSON field names.
     */
    private record SettingsEnvelope(int schemaVersion, String exportedAt, JsonNode settings) {}

    private static char[] mask(String packed) {
        char[] chars = packed.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x4b;
        }
        return chars;
    }

    /**
     * XORs each char with key ^ mix, where mix cycles through seven values by index, and interns
     * the result.
     */
    private static String decrypt(int key, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int mix;
            switch (index % 7) {
                case 0:
                    mix = 33;
                    break;
                case 1:
                    mix = 119;
                    break;
                case 2:
                    mix = 39;
                    break;
                case 3:
                    mix = 114;
                    break;
                case 4:
                    mix = 62;
                    break;
                case 5:
                    mix = 114;
                    break;
                default:
                    mix = 75;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mix));
        }
        return new String(chars).intern();
    }

    private static final String[] STRINGS;

    // Decodes the packed string table (two packed parts with their own keys).
    static {
        // Chunk lengths are read from the char after each chunk; when the first part ends, the
        // second part is decoded with its own key, and unfilled slots keep their fill value.
        String[] decoded = new String[7];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String packed = "";
        int length = ""
                .length();
        char chunkLength = '\b';
        int position = -1;
        int key = 82;
        boolean secondPart = false;
        while (true) {
            if (length == 0) break;
            position++;
            decoded[count++] = decrypt(key, mask(packed.substring(position, position + chunkLength)));
            if ((position += chunkLength) < length) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondPart)
                break;
            secondPart = true;
            packed = "";
            length = ""
                    .length();
            chunkLength = '\b';
            position = -1;
            key = 104;
        }
        STRINGS = decoded;
    }
}
