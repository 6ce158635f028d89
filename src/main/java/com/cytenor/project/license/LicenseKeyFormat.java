package com.cytenor.project.license;

import java.util.Locale;

/**
 * Normalizes, validates, formats and extracts license keys.
 */
public final class LicenseKeyFormat {
    private LicenseKeyFormat() {
    }

    /**
     * Returns the grouped display form of a parsable key, otherwise the normalized input.
     */
    public static String formatKey(String rawKey) {
        String normalized = normalize(rawKey);
        String decoded = parseKey(normalized);
        return decoded == null ? normalized : groupKey(decoded);
    }

    /**
     * Returns the grouped display form of a parsable or partially entered key, otherwise the normalized input.
     */
    public static String extractKey(String licenseKey) {
        String normalized = normalize(licenseKey);
        String decoded = parseKey(normalized);
        if (decoded != null) {
            return groupKey(decoded);
        }
        String input = normalized.replace("", "");
        if (input.length() <= decryptString(1822, -18699).length()
                && decryptString(1823, -15982).startsWith(input)) {
            return input;
        }
        if (!input.startsWith(decryptString(1823, -15982))) {
            return normalized;
        }
        String value = input.substring(
            decryptString(1823, -15982).length())
            ;
        if (value.length() > decryptInt(23680, 5463467266130999691L)) {
            return normalized;
        }
        if (containsAllChars(value, decryptString(1820, 12158))) {
            return groupKeyWithSuffix(value);
        }
        return normalized;
    }

    /**
     * Returns true if the normalized key can be parsed.
     */
    public static boolean isValidKey(String rawKey) {
        return parseKey(normalize(rawKey)) != null;
    }

    private static String parseKey(String normalized) {
        String value = stripWrapper(normalized);
        return value != null ? value : decodeAlphabet(normalized);
    }

    private static String stripWrapper(String normalized) {
        if (normalized.length() != decryptString(1823, -15982).length()
                + decryptInt(11183, 4619777856964202149L)
                || !normalized.startsWith(decryptString(1823, -15982))) {
            return null;
        }
        String value = normalized.substring(
            decryptString(1823, -15982).length())
            ;
        return containsAllChars(value, decryptString(1821, 18512)) ? value : null;
    }

    private static String decodeAlphabet(String value) {
        if (!value.startsWith(decryptString(1818, -28785))) {
            return null;
        }
        int position = decryptString(1823, -15982).length() + 1;
        StringBuilder binary = new StringBuilder(decryptInt(11183, 4619777856964202149L));
        for (int i = 0; i < decryptInt(5363, 5783570770656342522L); i++) {
            for (int bit = 0; bit < 4; bit++) {
                if (position >= value.length() || decryptString(1819, -12179).indexOf(value.charAt(position)) < 0) {
                    return null;
                }
                binary.append(value.charAt(position++));
            }
            if (i < decryptInt(15258, 4484786028576743058L)) {
                if (position >= value.length()
                        || value.charAt(position++) != decryptInt(9283, 2770137440462045516L)) {
                    return null;
                }
            }
        }
        return position == value.length() ? binary.toString() : null;
    }

    private static String groupKey(String binary) {
        StringBuilder builder = new StringBuilder(decryptString(1823, -15982).length() + 1 + decryptInt(11183, 4619777856964202149L) + decryptInt(4880, 2401650057432577566L) - 1);
        builder.append(decryptString(1823, -15982));
        for (int i = 0; i < binary.length(); i++) {
            if (i % 4 == 0) {
                builder.append((char) decryptInt(31576, 4811984572612861525L));
            }
            builder.append(binary.charAt(i));
        }
        return builder.toString();
    }
    
    private static String groupKeyWithSuffix(String binary) {
        StringBuilder builder = new StringBuilder(decryptString(1823, -15982).length() + binary.length() + decryptInt(4880, 2401650057432577566L));
        builder.append(decryptString(1823, -15982));
        for (int i = 0; i < binary.length(); i++) {
            if (i % 4 == 0) {
                builder.append((char) decryptInt(31576, 4811984572612861525L));
            }
            builder.append(binary.charAt(i));
        }
        return builder.toString();
    }

    private static boolean containsAllChars(String value, String alphabet) {
        for (int i = 0; i < value.length(); i++) {
            if (alphabet.indexOf(value.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    private static String normalize(String rawKey) {
        if (rawKey == null || rawKey.isEmpty()) {
            return "";
        }
        StringBuilder normalized = new StringBuilder(rawKey.length());
        rawKey.codePoints().forEach(codePoint -> {
            if (Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)) {
                return;
            }
            if (isSeparatorChar(codePoint)) {
                codePoint = decryptInt(31576, 4811984572612861525L);
            }
            normalized.appendCodePoint(codePoint);
        });
        return normalized.toString().toUpperCase(Locale.ROOT);
    }

    private static boolean isSeparatorChar(int codePoint) {
        return codePoint == decryptInt(31576, 4811984572612861525L)
                || codePoint == decryptInt(17120, 5684938978957551596L)
                || codePoint == decryptInt(14064, 3816753252519678963L)
                || codePoint == decryptInt(21389, 5959559355236185743L)
                || codePoint == decryptInt(24142, 1407536372510325583L)
                || codePoint == decryptInt(14818, 5010656472350432482L)
                || codePoint == decryptInt(10913, 7219766689402654630L)
                || codePoint == decryptInt(28679, 8515520944320926977L)
                || codePoint == decryptInt(5659, 2989105042596541214L);
    }

    public static final int lengthLimit;
    private static final String keyPrefix;
    private static final int offset;
    private static final int mask;
    private static final int shift;
    private static final String keySuffix;
    private static final String keySeparator;


    private static final String[] strings;
    private static final String[] decodedStrings;
    private static final long[] longValues;
    private static final Integer[] boxedValues;
    static {
        try {
            // Strings come in two chunks; each entry is preceded by its length.
            String[] tmpStrings = new String[9];
            java.util.Arrays.fill(tmpStrings, "");
            int stringIndex = 0;
            String encoded = "";
            int encodedLength = ""
                    .length();
            char size = '\u0004';
            int start = -1;
            int chunkKey = 10;
            boolean lastChunk = false;
            while (true) {
                if (encodedLength == 0) break;
                start++;
                char[] value = encoded.substring(start, start + size).toCharArray();
                int position = 0;
                do {
                    int charKey = switch (position % 7) {
                        case 0 -> 50;
                        case 1 -> 115;
                        case 2 -> 119;
                        case 3 -> 31;
                        case 4 -> 69;
                        case 5 -> 32;
                        default -> 47;
                    };
                    value[position] = (char) (value[position] ^ (chunkKey ^ charKey));
                    position++;
                } while (position < value.length);
                tmpStrings[stringIndex++] = new String(value).intern();
                if ((start += size) < encodedLength) {
                    size = encoded.charAt(start);
                    continue;
                }
                if (lastChunk) {
                    break;
                }
                encoded = "";
                encodedLength = ""
                        .length();
                size = ' ';
                start = -1;
                chunkKey = 60;
                lastChunk = true;
            }
            strings = tmpStrings;
            decodedStrings = new String[9];
            keyPrefix = decryptString(1816, 26616);
            keySuffix = decryptString(1817, -26186);
            keySeparator = decryptString(1814, 12485);

            // Numbers come in two chunks of 8-byte big-endian values.
            long obfuscationKey2 = 7943190451100479646L;
            long[] tmpLongValues = new long[19];
            int longIndex = 0;
            String encoded2 = "";
            int encoded2Length = ""
                    .length();
            int offsetInChunk = 0;
            boolean lastLongChunk = false;
            while (true) {
                if (encoded2Length == 0) break;
                byte[] bytes = encoded2.substring(offsetInChunk, offsetInChunk += 8).getBytes("");
                long value = (((long) bytes[0] & 0xFF) << 56)
                    | (((long) bytes[1] & 0xFF) << 48)
                    | (((long) bytes[2] & 0xFF) << 40)
                    | (((long) bytes[3] & 0xFF) << 32)
                    | (((long) bytes[4] & 0xFF) << 24)
                    | (((long) bytes[5] & 0xFF) << 16)
                    | (((long) bytes[6] & 0xFF) << 8)
                    | ((long) bytes[7] & 0xFF);
                tmpLongValues[longIndex++] = value ^ obfuscationKey2;
                if (offsetInChunk >= encoded2Length) {
                    if (lastLongChunk) {
                        break;
                    }
                    encoded2 = "";
                    encoded2Length = ""
                            .length();
                    offsetInChunk = 0;
                    lastLongChunk = true;
                }
            }
            longValues = tmpLongValues;
            boxedValues = new Integer[19];
            lengthLimit = decryptInt(14370, 3310204653514890534L);
            offset = decryptInt(1413, 2094403203983351966L);
            mask = decryptInt(15329, 4426573164437085947L);
            shift = decryptInt(9027, 2294594866245240410L);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decryptString(int index, int randomKey) {
        index = (index ^ 0x71e) & 0xFFFF;
        if (decodedStrings[index] == null) {
            char[] value = strings[index].toCharArray();
            if (value.length == 0) return "";
            int tableKey = switch (value[0] & 0xFF) {
            case 0 -> 205;
            case 1 -> 236;
            case 2 -> 151;
            case 3 -> 148;
            case 4 -> 8;
            case 5 -> 122;
            case 6 -> 64;
            case 7 -> 60;
            case 8 -> 230;
            case 9 -> 90;
            case 10 -> 155;
            case 11 -> 62;
            case 12 -> 31;
            case 13 -> 92;
            case 14 -> 32;
            case 15 -> 149;
            case 16 -> 10;
            case 17 -> 120;
            case 18 -> 105;
            case 19 -> 240;
            case 20 -> 195;
            case 21 -> 216;
            case 22 -> 35;
            case 23 -> 27;
            case 24 -> 13;
            case 25 -> 18;
            case 26 -> 127;
            case 27 -> 74;
            case 28 -> 228;
            case 29 -> 251;
            case 30 -> 87;
            case 31 -> 108;
            case 32 -> 11;
            case 33 -> 117;
            case 34 -> 26;
            case 35 -> 145;
            case 36 -> 56;
            case 37 -> 212;
            case 38 -> 166;
            case 39 -> 147;
            case 40 -> 234;
            case 41 -> 107;
            case 42 -> 72;
            case 43 -> 36;
            case 44 -> 7;
            case 45 -> 88;
            case 46 -> 37;
            case 47 -> 83;
            case 48 -> 198;
            case 49 -> 132;
            case 50 -> 249;
            case 51 -> 118;
            case 52 -> 59;
            case 53 -> 112;
            case 54 -> 15;
            case 55 -> 247;
            case 56 -> 227;
            case 57 -> 137;
            case 58 -> 213;
            case 59 -> 220;
            case 60 -> 68;
            case 61 -> 188;
            case 62 -> 248;
            case 63 -> 17;
            case 64 -> 214;
            case 65 -> 98;
            case 66 -> 71;
            case 67 -> 65;
            case 68 -> 29;
            case 69 -> 4;
            case 70 -> 99;
            case 71 -> 77;
            case 72 -> 44;
            case 73 -> 45;
            case 74 -> 237;
            case 75 -> 144;
            case 76 -> 201;
            case 77 -> 100;
            case 78 -> 203;
            case 79 -> 22;
            case 80 -> 21;
            case 81 -> 229;
            case 82 -> 12;
            case 83 -> 253;
            case 84 -> 202;
            case 85 -> 210;
            case 86 -> 41;
            case 87 -> 252;
            case 88 -> 47;
            case 89 -> 221;
            case 90 -> 91;
            case 91 -> 150;
            case 92 -> 81;
            case 93 -> 93;
            case 94 -> 177;
            case 95 -> 24;
            case 96 -> 162;
            case 97 -> 79;
            case 98 -> 191;
            case 99 -> 55;
            case 100 -> 206;
            case 101 -> 161;
            case 102 -> 102;
            case 103 -> 49;
            case 104 -> 23;
            case 105 -> 25;
            case 106 -> 19;
            case 107 -> 5;
            case 108 -> 225;
            case 109 -> 54;
            case 110 -> 40;
            case 111 -> 97;
            case 112 -> 48;
            case 113 -> 239;
            case 114 -> 124;
            case 115 -> 131;
            case 116 -> 76;
            case 117 -> 139;
            case 118 -> 9;
            case 119 -> 142;
            case 120 -> 119;
            case 121 -> 199;
            case 122 -> 170;
            case 123 -> 113;
            case 124 -> 246;
            case 125 -> 152;
            case 126 -> 33;
            case 127 -> 175;
            case 128 -> 186;
            case 129 -> 52;
            case 130 -> 238;
            case 131 -> 89;
            case 132 -> 254;
            case 133 -> 160;
            case 134 -> 38;
            case 135 -> 61;
            case 136 -> 197;
            case 137 -> 183;
            case 138 -> 157;
            case 139 -> 141;
            case 140 -> 42;
            case 141 -> 223;
            case 142 -> 233;
            case 143 -> 200;
            case 144 -> 154;
            case 145 -> 111;
            case 146 -> 171;
            case 147 -> 51;
            case 148 -> 34;
            case 149 -> 114;
            case 150 -> 84;
            case 151 -> 189;
            case 152 -> 1;
            case 153 -> 104;
            case 154 -> 126;
            case 155 -> 146;
            case 156 -> 190;
            case 157 -> 6;
            case 158 -> 185;
            case 159 -> 207;
            case 160 -> 156;
            case 161 -> 138;
            case 162 -> 184;
            case 163 -> 211;
            case 164 -> 109;
            case 165 -> 121;
            case 166 -> 181;
            case 167 -> 244;
            case 168 -> 85;
            case 169 -> 187;
            case 170 -> 235;
            case 171 -> 243;
            case 172 -> 219;
            case 173 -> 3;
            case 174 -> 159;
            case 175 -> 116;
            case 176 -> 250;
            case 177 -> 242;
            case 178 -> 226;
            case 179 -> 196;
            case 180 -> 125;
            case 181 -> 135;
            case 182 -> 50;
            case 183 -> 174;
            case 184 -> 180;
            case 185 -> 169;
            case 186 -> 86;
            case 187 -> 172;
            case 188 -> 231;
            case 189 -> 153;
            case 190 -> 30;
            case 191 -> 67;
            case 192 -> 115;
            case 193 -> 204;
            case 194 -> 133;
            case 195 -> 106;
            case 196 -> 158;
            case 197 -> 39;
            case 198 -> 103;
            case 199 -> 0;
            case 200 -> 130;
            case 201 -> 78;
            case 202 -> 69;
            case 203 -> 57;
            case 204 -> 182;
            case 205 -> 2;
            case 206 -> 222;
            case 207 -> 165;
            case 208 -> 163;
            case 209 -> 16;
            case 210 -> 53;
            case 211 -> 110;
            case 212 -> 167;
            case 213 -> 136;
            case 214 -> 143;
            case 215 -> 129;
            case 216 -> 123;
            case 217 -> 178;
            case 218 -> 168;
            case 219 -> 70;
            case 220 -> 179;
            case 221 -> 66;
            case 222 -> 20;
            case 223 -> 217;
            case 224 -> 134;
            case 225 -> 128;
            case 226 -> 63;
            case 227 -> 46;
            case 228 -> 96;
            case 229 -> 82;
            case 230 -> 164;
            case 231 -> 209;
            case 232 -> 176;
            case 233 -> 140;
            case 234 -> 192;
            case 235 -> 218;
            case 236 -> 194;
            case 237 -> 101;
            case 238 -> 255;
            case 239 -> 95;
            case 240 -> 232;
            case 241 -> 215;
            case 242 -> 73;
            case 243 -> 208;
            case 244 -> 173;
            case 245 -> 75;
            case 246 -> 14;
            case 247 -> 245;
            case 248 -> 58;
            case 249 -> 224;
            case 250 -> 43;
            case 251 -> 193;
            case 252 -> 94;
            case 253 -> 80;
            case 254 -> 241;
            default -> 28;
            };
            int randomKey1 = Math.floorMod((randomKey & 0xFF) - tableKey, 256);
            int randomKey2 = Math.floorMod(((randomKey & 0x0000_FFFF) >>> 8) - tableKey, 256);
            for (int i = 0, length = value.length; i < length; i++) {
                if ((i % 2) == 0) {
                    value[i] ^= randomKey1;
                    randomKey1 = ((randomKey1 >>> 3 | randomKey1 << 5) ^ value[i]) & 0xFF;
                } else {
                    value[i] ^= randomKey2;
                    randomKey2 = ((randomKey2 >>> 3 | randomKey2 << 5) ^ value[i]) & 0xFF;
                }
            }
            decodedStrings[index] = new String(value).intern();
        }
        return decodedStrings[index];
    }

    private static int decryptInt(int index, long randomKey) {
        index = index ^ (int) (randomKey & 0x7FFFL) ^ 0x250b;

        if (boxedValues[index] == null) {
            boxedValues[index] = (int) (longValues[index] ^ randomKey);
        }
        return boxedValues[index];
    }
}
