package com.cytenor.project.log;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record ApplicationLogEvent(
        Instant timestamp,
        ApplicationLogLevel level,
        String source,
        String message,
        UUID searchId,
        String technicalDetail
) {
    public ApplicationLogEvent {
        timestamp = Objects.requireNonNullElseGet(timestamp, Instant::now);
        level = Objects.requireNonNull(level, messages[0]);
        source = requireText(source, messages[1]);
        message = requireText(message, messages[2]);
        technicalDetail = technicalDetail == null ? "" : technicalDetail;
    }

    public Optional<UUID> optionalSearchId() {
        return Optional.ofNullable(searchId);
    }

    public Optional<String> optionalTechnicalDetail() {
        return technicalDetail.isBlank() ? Optional.empty() : Optional.of(technicalDetail);
    }

    private static String requireText(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(fieldName + messages[3]);
        }
        return value;
    }
    
    private static final String[] messages;

    // Decodes the message table from its encoded chunks.
    static {
        String[] decoded = new String[4];
        java.util.Arrays.fill(decoded, "");
        int index = 0;
        String encoded = "";
        int length = "".length();
        char chunkLength = '\u0005';
        int position = -1;
        outer:
        while (true) {
            if (length == 0) break;
            int key = 113;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                String value = decode(key, unmask(chunk));
                switch (stage) {
                    case 0:
                        decoded[index++] = value;
                        if ((position += chunkLength) < length) {
                            chunkLength = encoded.charAt(position);
                            break;
                        }
                        break outer;
                    default:
                        decoded[index++] = value;
                        if ((position += chunkLength) < length) {
                            chunkLength = encoded.charAt(position);
                            continue outer;
                        }
                        encoded = "";
                        length = "".length();
                        chunkLength = '\u0007';
                        position = -1;
                        break;
                }
                key = 42;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                stage = 0;
            }
        }
        messages = decoded;
    }

    private static char[] unmask(String value) {
        char[] chars = value.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x44;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 124;
                    break;
                case 1:
                    mask = 7;
                    break;
                case 2:
                    mask = 48;
                    break;
                case 3:
                    mask = 84;
                    break;
                case 4:
                    mask = 108;
                    break;
                case 5:
                    mask = 63;
                    break;
                default:
                    mask = 68;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
