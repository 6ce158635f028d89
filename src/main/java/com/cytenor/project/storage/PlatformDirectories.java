package com.cytenor.project.storage;

import com.cytenor.project.preferences.LanguagePreference;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Absolute, normalized platform application directories. */
public record PlatformDirectories(Path applicationData, Path logs, Path recovery, Path temporary) {
    private static int[] guard;
    private static final String[] STRINGS;

    static {
        String[] strings = new String[22];
        setGuard(new int[2]);
        int count = unpack("", '\u000f', 117, strings, 0);
        unpack("", '\u000f', 60, strings, count);
        STRINGS = strings;
    }

    public PlatformDirectories {
        applicationData = normalize(applicationData, STRINGS[0]);
        logs = normalize(logs, STRINGS[1]);
        recovery = normalize(recovery, STRINGS[2]);
        temporary = normalize(temporary, STRINGS[3]);
        if (LanguagePreference.guard() != null) {
            setGuard(new int[1]);
        }
    }

    public static PlatformDirectories detect() {
        return detect(
                System.getProperty(STRINGS[4], ""),
                Path.of(System.getProperty(STRINGS[5])),
                System.getenv(),
                Path.of(System.getProperty(STRINGS[6])));
    }

    public static PlatformDirectories detect(
            String osName,
            Path userHome,
            Map<String, String> environment,
            Path temporaryDirectory) {
        var system = Objects.requireNonNullElse(osName, "").toLowerCase(Locale.ROOT);
        var guard = guard();
        var home = normalize(userHome, STRINGS[7]);
        var environmentValues = Objects.requireNonNull(environment, STRINGS[8]);
        Path data;
        // Picks the data directory for the detected platform.
        selection:
        {
            if (system.contains(STRINGS[9])) {
                data = home.resolve(STRINGS[10]);
                if (guard != null) {
                    break selection;
                }
                LanguagePreference.setGuard(new int[2]);
            }
            if (system.contains(STRINGS[11])) {
                var value = environmentValues.get(STRINGS[12]);
                data = value != null && !value.isBlank()
                        ? Path.of(value).resolve(STRINGS[14])
                        : home.resolve(STRINGS[13]);
                if (guard != null) {
                    break selection;
                }
            }
            var value = environmentValues.get(STRINGS[15]);
            data = value != null && !value.isBlank()
                    ? Path.of(value).resolve(STRINGS[17])
                    : home.resolve(STRINGS[16]);
        }
        return new PlatformDirectories(
                data,
                data.resolve(STRINGS[18]),
                data.resolve(STRINGS[19]),
                normalize(temporaryDirectory, STRINGS[20])
                        .resolve(STRINGS[21]));
    }

    public PlatformDirectories ensureCreated() throws IOException {
        Files.createDirectories(applicationData);
        Files.createDirectories(logs);
        Files.createDirectories(recovery);
        Files.createDirectories(temporary);
        return this;
    }

    private static Path normalize(Path path, String name) {
        return Objects.requireNonNull(path, name).toAbsolutePath().normalize();
    }

    public static void setGuard(int[] value) {
        PlatformDirectories.guard = value;
    }

    public static int[] guard() {
        return guard;
    }

    /** Decodes consecutive chunks of {@code data}, each after the first prefixed by its length. */
    private static int unpack(String data, char firstLength, int key, String[] target, int index) {
        if (data.isEmpty()) { java.util.Arrays.fill(target, index, target.length, ""); return index; }
        int length = data.length();
        char chunk = firstLength;
        int position = -1;
        while (true) {
            position++;
            target[index++] = decode(key, toChars(data.substring(position, position + chunk)));
            if ((position += chunk) >= length) {
                return index;
            }
            chunk = data.charAt(position);
        }
    }

    private static char[] toChars(String chunk) {
        char[] chars = chunk.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x3f;
        }
        return chars;
    }

    /** Decodes one entry of the embedded string table. */
    private static String decode(int key, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 32;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 2;
                    break;
                case 3:
                    mask = 49;
                    break;
                case 4:
                    mask = 101;
                    break;
                case 5:
                    mask = 100;
                    break;
                default:
                    mask = 63;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
