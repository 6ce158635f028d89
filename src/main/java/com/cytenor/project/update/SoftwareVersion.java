package com.cytenor.project.update;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class SoftwareVersion implements Comparable<SoftwareVersion> {
    /** Messages restored from their encoded form at class initialization. */
    private static final String[] strings = new String[9];

    static {
        int next = decodeBlock("", '\u0007', 100, 0);
        decodeBlock("", '>', 126, next);
    }

    private final List<BigInteger> numbers;
    private final List<Identifier> identifiers;

    private SoftwareVersion(List<BigInteger> numbers,
                            List<Identifier> identifiers) {
        this.numbers = numbers;
        this.identifiers = identifiers;
    }

    static SoftwareVersion parse(String input) {
        String value = Objects.requireNonNull(input, strings[0]).strip();
        if (value.length() > 80) {
            throw new IllegalArgumentException(strings[1]);
        }
        if (value.startsWith("")
                || value.startsWith("")) {
            value = value.substring(1);
        }
        int buildSeparator = value.indexOf('+');
        if (buildSeparator >= 0) {
            parseIdentifiers(value.substring(buildSeparator + 1), false);
            value = value.substring(0, buildSeparator);
        }
        String core = value;
        String prerelease = null;
        int prereleaseSeparator = value.indexOf('-');
        if (prereleaseSeparator >= 0) {
            core = value.substring(0, prereleaseSeparator);
            prerelease = value.substring(
                    prereleaseSeparator + 1);
        }
        String[] coreParts = core.split(strings[2], -1);
        if (coreParts.length != 3) {
            throw new IllegalArgumentException(strings[3]);
        }
        List<BigInteger> numbers = new ArrayList<>(3);
        for (String part : coreParts) {
            if (!isNumeric(part) || (part.length() > 1
                    && part.startsWith(""))) {
                throw new IllegalArgumentException(strings[4]);
            }
            numbers.add(new BigInteger(part));
        }
        List<Identifier> identifiers = prerelease == null
                ? List.of()
                : parseIdentifiers(prerelease, true);
        return new SoftwareVersion(List.copyOf(numbers), identifiers);
    }

    private static List<Identifier> parseIdentifiers(String input,
                                                     boolean numericRules) {
        String[] parts = input.split(strings[5], -1);
        List<Identifier> result = new ArrayList<>(parts.length);
        for (String part : parts) {
            if (part.isEmpty() || !part.chars().allMatch(character ->
                    Character.isLetterOrDigit(character)
                            || character == '-')) {
                throw new IllegalArgumentException(strings[6]);
            }
            boolean numeric = isNumeric(part);
            if (numeric && numericRules && part.length() > 1
                    && part.startsWith("")) {
                throw new IllegalArgumentException(strings[7]);
            }
            result.add(new Identifier(
                    numeric ? new BigInteger(part) : null, part));
        }
        return List.copyOf(result);
    }

    private static boolean isNumeric(String value) {
        return !value.isEmpty() && value.chars().allMatch(Character::isDigit);
    }

    @Override
    public int compareTo(SoftwareVersion other) {
        Objects.requireNonNull(other, strings[8]);
        for (int index = 0; index < numbers.size(); index++) {
            int comparison = numbers.get(index)
                    .compareTo(other.numbers.get(index));
            if (comparison != 0) {
                return comparison;
            }
        }
        if (!identifiers.isEmpty() && !other.identifiers.isEmpty()) {
            int length = Math.min(identifiers.size(), other.identifiers.size());
            for (int index = 0; index < length; index++) {
                int comparison = identifiers.get(index)
                        .compareTo(other.identifiers.get(index));
                if (comparison != 0) {
                    return comparison;
                }
            }
            return Integer.compare(identifiers.size(),
                    other.identifiers.size());
        }
        if (!identifiers.isEmpty()) {
            return -1;
        }
        return other.identifiers.isEmpty() ? 0 : 1;
    }

    /**
     * Decodes length-prefixed segments of a block into consecutive slots,
     * returning the next free slot.
     */
    private static int decodeBlock(String blob, int firstLength, int key,
                                   int next) {
        if (blob.isEmpty()) { java.util.Arrays.fill(strings, next, strings.length, ""); return next; }
        int position = 0;
        int length = firstLength;
        while (true) {
            strings[next++] = decode(key,
                    mask(blob.substring(position, position + length)));
            position += length;
            if (position >= blob.length()) {
                return next;
            }
            length = blob.charAt(position);
            position++;
        }
    }

    private static char[] mask(String segment) {
        char[] chars = segment.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x44;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int salt;
            switch (index % 7) {
                case 0:
                    salt = 103;
                    break;
                case 1:
                    salt = 78;
                    break;
                case 2:
                    salt = 47;
                    break;
                case 3:
                    salt = 70;
                    break;
                case 4:
                    salt = 86;
                    break;
                case 5:
                    salt = 41;
                    break;
                default:
                    salt = 68;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ salt));
        }
        return new String(chars).intern();
    }

    private record Identifier(BigInteger numericValue, String text)
            implements Comparable<Identifier> {
        @Override
        public int compareTo(Identifier other) {
            if (numericValue == null && other.numericValue == null) {
                return text.compareTo(other.text);
            }
            if (numericValue == null) {
                return 1;
            }
            if (other.numericValue == null) {
                return -1;
            }
            return numericValue.compareTo(other.numericValue);
        }
    }
}
