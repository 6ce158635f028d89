package com.cytenor.project.export;

import com.cytenor.expression.Expression;

import java.util.List;
import java.util.Objects;

public record SeedFormulaImportResult(
        List<Expression> expressions, List<SeedFormulaFailure> failures) {
    private static final String[] STRINGS;

    // Decodes the packed string table.
    static {
        String[] decoded = new String[2];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String packed = "";
        int length = "".length();
        char chunkLength = '\u000b';
        int position = -1;
        while (true) {
            if (length == 0) break;
            position++;
            decoded[count++] = decrypt(70, mask(packed.substring(position, position + chunkLength)));
            if ((position += chunkLength) >= length)
                break;
            chunkLength = packed.charAt(position);
        }
        STRINGS = decoded;
    }

    public SeedFormulaImportResult(
            List<Expression> expressions, List<SeedFormulaFailure> failures) {
        this.expressions = List.copyOf(Objects.requireNonNull(expressions, STRINGS[0]));
        this.failures = List.copyOf(Objects.requireNonNull(failures, STRINGS[1]));
    }

    public record SeedFormulaFailure(long line, String source, String message) {
        private static final String defaultMessage = decrypt(111, mask(""));

        public SeedFormulaFailure(long line, String source, String message) {
            this.line = line;
            this.source = Objects.requireNonNullElse(source, "");
            this.message = Objects.requireNonNullElse(message, defaultMessage);
        }

        private static char[] mask(String packed) {
            char[] chars = packed.toCharArray();
            if (chars.length == 0) return chars;
            if (chars.length < 2) {
                chars[0] ^= 0x6e;
            }
            return chars;
        }

        private static String decrypt(int key, char[] chars) {
            for (int index = 0; index < chars.length; index++) {
                int mix;
                switch (index % 7) {
                    case 0:
                        mix = 64;
                        break;
                    case 1:
                        mix = 122;
                        break;
                    case 2:
                        mix = 64;
                        break;
                    case 3:
                        mix = 78;
                        break;
                    case 4:
                        mix = 29;
                        break;
                    case 5:
                        mix = 8;
                        break;
                    default:
                        mix = 110;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mix));
            }
            return new String(chars).intern();
        }
    }

    private static char[] mask(String packed) {
        char[] chars = packed.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 3;
        }
        return chars;
    }

    private static String decrypt(int key, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int mix;
            switch (index % 7) {
                case 0:
                    mix = 112;
                    break;
                case 1:
                    mix = 29;
                    break;
                case 2:
                    mix = 1;
                    break;
                case 3:
                    mix = 52;
                    break;
                case 4:
                    mix = 96;
                    break;
                case 5:
                    mix = 116;
                    break;
                default:
                    mix = 3;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mix));
        }
        return new String(chars).intern();
    }
}
