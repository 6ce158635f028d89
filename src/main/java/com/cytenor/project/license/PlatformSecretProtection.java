package com.cytenor.project.license;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Protects the local licence key with a platform mechanism, falling back to a
 * key derived from the supplied fallback material.
 */
final class PlatformSecretProtection {
    static final String FILE_PROTECTION;
    static final String TOOL_PROTECTION;
    static final String SYSTEM_STORE_PROTECTION;
    static final String FALLBACK_PROTECTION;

    private static final String SECRET_FILE;
    private static final String SERVICE_NAME;
    private static final String ACCOUNT_NAME;
    private static final int KEY_SIZE_BYTES;
    private static final int NONCE_SIZE_BYTES;

    private static final Duration PROCESS_TIMEOUT;

    private static final String[] ENCODED_STRINGS;
    private static final String[] DECODED_STRINGS;
    private static final long[] ENCODED_LONGS;
    private static final Integer[] DECODED_INTEGERS;

    // Decrypts the constant pools read by decodeString and decodeInt.
    static {
        final String[] strings = new String[82];
        final int stringCount = readStringPool(strings, 0, "", '\u0007', 43);
        readStringPool(strings, stringCount, "", '\t', 62);
        ENCODED_STRINGS = strings;
        DECODED_STRINGS = new String[82];

        FILE_PROTECTION = decodeString(13205, 2209);
        TOOL_PROTECTION = decodeString(13202, -21005);
        SYSTEM_STORE_PROTECTION = decodeString(13203, -20508);
        FALLBACK_PROTECTION = decodeString(13200, 26603);
        SECRET_FILE = decodeString(13201, 5813);
        SERVICE_NAME = decodeString(13198, -27875);
        ACCOUNT_NAME = decodeString(13199, -8005);

        ENCODED_LONGS = new long[9];
        try {
            final int longCount = readLongPool(ENCODED_LONGS, 0, "");
            readLongPool(ENCODED_LONGS, longCount, "");
        } catch (UnsupportedEncodingException exception) {
            throw new ExceptionInInitializerError(exception);
        }
        DECODED_INTEGERS = new Integer[9];

        KEY_SIZE_BYTES = decodeInt(28134, 8630064599099038518L);
        NONCE_SIZE_BYTES = decodeInt(18121, 8950487302397947926L);
        PROCESS_TIMEOUT = Duration.ofSeconds(5);
    }

    private PlatformSecretProtection() {
    }

    record ProtectedKey(String protection, byte[] key) {
        /** Defensive copy because the record component is mutable. */
        ProtectedKey {
            key = key.clone();
        }

        @Override
        public byte[] key() {
            return key.clone();
        }
    }

    private record ProcessResult(int status, String output) {
    }

    static ProtectedKey selectProtectedKey(Path secretDirectory, byte[] fallbackKey,
            String applicationIdentifier, SecureRandom secureRandom) {
        final String platform = System.getProperty(decodeString(13278, 20432), decodeString(13279, -12751))
                .toLowerCase(Locale.ROOT);
        try {
            if (platform.contains(decodeString(13276, 3653))) {
                return new ProtectedKey(decodeString(13277, -28688), keyFromFile(secretDirectory, secureRandom));
            }
            if (platform.contains(decodeString(13274, 27879)) || platform.contains(decodeString(13275, -1477))) {
                return new ProtectedKey(decodeString(13272, 30919), createKeyWithTool(secureRandom));
            }
            if (platform.contains(decodeString(13273, 5315))) {
                return new ProtectedKey(decodeString(13270, 18582), createKeyViaSystemStore(secureRandom));
            }
        } catch (IOException exception) {
            // A failing platform mechanism falls back to the derived key below.
        }
        return new ProtectedKey(decodeString(13271, -10069), digestKey(fallbackKey, applicationIdentifier));
    }

    static ProtectedKey loadProtectedKey(Path secretDirectory, String protection, byte[] fallbackKey,
            String applicationIdentifier) throws IOException {
        if (protection.equals(decodeString(13268, -3407))) {
            return new ProtectedKey(decodeString(13268, -3407), keyFromFile(secretDirectory, null));
        }
        if (protection.equals(decodeString(13269, -10424))) {
            return new ProtectedKey(decodeString(13269, -10424), createKeyWithTool((SecureRandom) null));
        }
        if (protection.equals(decodeString(13266, -1851))) {
            return new ProtectedKey(decodeString(13266, -1851), createKeyViaSystemStore(null));
        }
        if (protection.equals(decodeString(13267, 12318))) {
            return new ProtectedKey(decodeString(13267, 12318), digestKey(fallbackKey, applicationIdentifier));
        }
        throw new IOException(decodeString(13264, -27460));
    }

    static ProtectedKey fallbackProtectedKey(byte[] fallbackKey, String applicationIdentifier) {
        return new ProtectedKey(decodeString(13267, 12318), digestKey(fallbackKey, applicationIdentifier));
    }

    private static byte[] keyFromFile(Path secretDirectory, SecureRandom secureRandom) throws IOException {
        final Path secretFile = secretDirectory.resolve(decodeString(13265, -17533)).toAbsolutePath().normalize();
        if (Files.exists(secretFile)) {
            // Reads the stored secret and removes the platform protection.
            return protectWithTool(SecretFiles.readBytes(secretFile, decodeInt(6525, 6047575710663225258L)), false);
        }

        if (secureRandom == null) {
            throw new IOException(decodeString(13262, 16063));
        }
        final byte[] key = randomBytes(secureRandom);
        final byte[] protectedOutput = protectWithTool(key, true);
        if (SecretFiles.matches(secretFile, protectedOutput)) {
            return key;
        }
        Arrays.fill(key, (byte) 0);
        return protectWithTool(SecretFiles.readBytes(secretFile, decodeInt(5601, 3647344810210108215L)), false);
    }

    private static byte[] protectWithTool(byte[] key, boolean create) throws IOException {
        final String operation = create ? decodeString(13263, 11793) : decodeString(13260, -25802);
        final String operationArgument = decodeString(13261, 11010) + operation
                + decodeString(13258, 32585);

        final Path defaultExecutable = Path.of(System.getenv().getOrDefault(decodeString(13259, 20609),
                decodeString(13256, 25661)), decodeString(13257, 24661), decodeString(13254, 17622),
                decodeString(13255, 10740), decodeString(13252, 13377));
        final String executable;
        if (Files.exists(defaultExecutable)) {
            executable = Path.of(System.getenv().getOrDefault(decodeString(13253, -13195),
                    decodeString(13250, 19034)), decodeString(13251, 30229), decodeString(13248, -25955),
                    decodeString(13249, 27168), decodeString(13310, 20594)).toString();
        } else {
            executable = decodeString(13310, 20594);
        }
        final ProcessResult result = runProcess(List.of(executable, decodeString(13311, -10322),
                decodeString(13308, 9380), decodeString(13309, -13891), decodeString(13306, -4168),
                operationArgument), Base64.getEncoder().encode(key));
        if (result.status() != 0) {
            throw new IOException(decodeString(13307, -1454));
        }
        return decodeKey(result.output());
    }

    private static byte[] createKeyWithTool(SecureRandom secureRandom) throws IOException {
        // Looks up an existing secret before creating one.
        final ProcessResult lookup = runProcess(List.of(decodeString(13304, -9735), decodeString(13305, 1208),
                decodeString(13302, 23213), decodeString(13303, 9319), decodeString(13300, 28627),
                decodeString(13301, 17795), decodeString(13298, 31940)), null);
        if (lookup.status() == 0) {
            return decodeKey(lookup.output());
        }

        if (secureRandom == null) {
            throw new IOException(decodeString(13299, -21977));
        }
        final byte[] key = randomBytes(secureRandom);
        final String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(key);
        final ProcessResult result = runProcess(List.of(decodeString(13296, -12777), decodeString(13297, -15571),
                decodeString(13294, -11493), decodeString(13295, 2230), decodeString(13292, 20386),
                decodeString(13293, 522), decodeString(13290, 11234), decodeString(13291, 24083), encoded), null);
        if (result.status() == 0) {
            return key;
        }
        Arrays.fill(key, (byte) 0);
        throw new IOException(decodeString(13288, 28520));
    }

    private static byte[] createKeyViaSystemStore(SecureRandom secureRandom) throws IOException {
        // Try to read any existing secret first.
        final ProcessResult lookup = runProcess(List.of(decodeString(13289, 1492), decodeString(13286, -4412),
                decodeString(13287, 20631), decodeString(13290, 11234), decodeString(13284, 26239),
                decodeString(13292, 20386)), null);
        if ((lookup.status() == 0) && !lookup.output().isBlank()) {
            return decodeKey(lookup.output());
        }

        if (secureRandom == null) {
            throw new IOException(decodeString(13285, -14264));
        }
        final byte[] key = randomBytes(secureRandom);
        final byte[] encoded = (Base64.getUrlEncoder().withoutPadding().encodeToString(key) + '\n')
                .getBytes(StandardCharsets.US_ASCII);
        final ProcessResult store = runProcess(List.of(decodeString(13282, 17032), decodeString(13283, 10341),
                decodeString(13280, -31222), decodeString(13281, 8925), decodeString(13290, 11234),
                decodeString(13214, 14487), decodeString(13292, 20386)), encoded);
        if (store.status() == 0) {
            return key;
        }
        Arrays.fill(key, (byte) 0);
        throw new IOException(decodeString(13215, -18046));
    }

    private static byte[] digestKey(byte[] fallbackKey, String applicationIdentifier) {
        try {
            final MessageDigest digest = MessageDigest.getInstance(decodeString(13212, -127));
            digest.update(decodeString(13213, -29075).getBytes(StandardCharsets.US_ASCII));
            digest.update((byte) 0);
            digest.update(applicationIdentifier.getBytes(StandardCharsets.US_ASCII));
            digest.update((byte) 0);
            digest.update(fallbackKey);
            return digest.digest();
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException(decodeString(13210, -1963), exception);
        }
    }

    private static byte[] randomBytes(SecureRandom secureRandom) {
        final byte[] key = new byte[decodeInt(26779, 5918865233675509326L)];
        secureRandom.nextBytes(key);
        return key;
    }

    private static byte[] decodeKey(String encoded) throws IOException {
        final String value = encoded.strip();
        final byte[] key;
        try {
            key = (value.matches(decodeString(13211, -3517)))
                    ? Base64.getUrlDecoder().decode(value)
                    : Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException exception) {
            throw new IOException(decodeString(13209, 20286), exception);
        }
        if (key.length != decodeInt(11821, 7933637429862144249L)) {
            throw new IOException(decodeString(13208, 32349));
        }
        return key;
    }

    // Runs a command, writes the optional input to its standard input and
    // collects its combined output within the process timeout.
    private static ProcessResult runProcess(List<String> command, byte[] input) throws IOException {
        final Process process;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException exception) {
            return new ProcessResult(decodeInt(15949, 3995406455779297438L), "");
        }
        try {
            try (OutputStream stdin = process.getOutputStream()) {
                if (input != null) {
                    stdin.write(input);
                }
            }
            if (!process.waitFor(PROCESS_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                throw new IOException(decodeString(13206, 20230));
            }
            final byte[] stdout = process.getInputStream().readNBytes(decodeInt(15161, 8948505434737708523L));
            if (stdout.length > decodeInt(31323, 1648389081573543050L)) {
                throw new IOException(decodeString(13207, -22545));
            }
            return new ProcessResult(process.exitValue(), new String(stdout, StandardCharsets.UTF_8));
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            throw new IOException(decodeString(13204, -8921), exception);
        }
    }

    // Splits a blob of length-prefixed parts into the pool; returns the new pool size.
    private static int readStringPool(final String[] pool, int count, final String encoded,
            int partLength, final int key) {
        if (encoded.isEmpty()) { Arrays.fill(pool, count, pool.length, ""); return count; }
        int position = -1;
        while (true) {
            position++;
            pool[count++] = decodePoolPart(encoded.substring(position, position + partLength), key);
            position += partLength;
            if (position >= encoded.length()) {
                return count;
            }
            partLength = encoded.charAt(position);
        }
    }

    private static String decodePoolPart(final String part, final int key) {
        final char[] chars = part.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int mask;
            switch (index % 7) {
                case 0: mask = 58; break;
                case 1: mask = 26; break;
                case 2: mask = 12; break;
                case 3: mask = 4; break;
                case 4: mask = 78; break;
                case 5: mask = 17; break;
                default: mask = 90; break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    // Reads big-endian 8-byte values from the blob; returns the new pool size.
    private static int readLongPool(final long[] pool, int count, final String encoded)
            throws UnsupportedEncodingException {
        if (encoded.isEmpty()) return count;
        int offset = 0;
        do {
            final byte[] bytes = encoded.substring(offset, offset + 8).getBytes("");
            offset += 8;
            final long value = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                    | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                    | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                    | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
            pool[count++] = value ^ 4866023602705430989L;
        } while (offset < encoded.length());
        return count;
    }

    private static String decodeString(final int line, final int salt) {
        final int index = (line ^ 13278) & 0xffff;
        final String cached = DECODED_STRINGS[index];
        if (cached != null) {
            return cached;
        }
        final char[] buffer = ENCODED_STRINGS[index].toCharArray();
        if (buffer.length == 0) return "";
        int key = 67;
        switch (buffer[0] & 0xff) {
            case 0: key = 184; break;
            case 1: key = 77; break;
            case 2: key = 168; break;
            case 3: key = 231; break;
            case 4: key = 159; break;
            case 5: key = 102; break;
            case 6: key = 89; break;
            case 7: key = 167; break;
            case 8: key = 108; break;
            case 9: key = 129; break;
            case 10: key = 216; break;
            case 11: key = 5; break;
            case 12: key = 238; break;
            case 13: key = 243; break;
            case 14: key = 190; break;
            case 15: key = 164; break;
            case 16: key = 62; break;
            case 17: key = 48; break;
            case 18: key = 218; break;
            case 19: key = 135; break;
            case 20: key = 19; break;
            case 21: key = 139; break;
            case 22: key = 2; break;
            case 23: key = 241; break;
            case 24: key = 121; break;
            case 25: key = 37; break;
            case 26: key = 40; break;
            case 27: key = 69; break;
            case 28: key = 244; break;
            case 29: key = 35; break;
            case 30: key = 126; break;
            case 31: key = 64; break;
            case 32: key = 105; break;
            case 33: key = 122; break;
            case 34: key = 16; break;
            case 35: key = 87; break;
            case 36: key = 14; break;
            case 37: key = 11; break;
            case 38: key = 211; break;
            case 39: key = 71; break;
            case 40: key = 189; break;
            case 41: key = 245; break;
            case 42: key = 128; break;
            case 43: key = 233; break;
            case 44: key = 56; break;
            case 45: key = 92; break;
            case 46: key = 72; break;
            case 47: key = 187; break;
            case 48: key = 228; break;
            case 49: key = 103; break;
            case 50: key = 78; break;
            case 51: key = 234; break;
            case 52: key = 246; break;
            case 53: key = 3; break;
            case 54: key = 104; break;
            case 55: key = 240; break;
            case 56: key = 237; break;
            case 57: key = 80; break;
            case 58: key = 221; break;
            case 59: key = 249; break;
            case 60: key = 248; break;
            case 61: key = 148; break;
            case 62: key = 118; break;
            case 63: key = 161; break;
            case 64: key = 157; break;
            case 65: key = 192; break;
            case 66: key = 21; break;
            case 67: key = 171; break;
            case 68: key = 52; break;
            case 69: key = 46; break;
            case 70: key = 75; break;
            case 71: key = 138; break;
            case 72: key = 163; break;
            case 73: key = 160; break;
            case 74: key = 144; break;
            case 75: key = 206; break;
            case 76: key = 154; break;
            case 77: key = 18; break;
            case 78: key = 120; break;
            case 79: key = 174; break;
            case 80: key = 250; break;
            case 81: key = 50; break;
            case 82: key = 150; break;
            case 83: key = 101; break;
            case 84: key = 110; break;
            case 85: key = 236; break;
            case 86: key = 28; break;
            case 87: key = 165; break;
            case 88: key = 98; break;
            case 89: key = 113; break;
            case 90: key = 173; break;
            case 91: key = 45; break;
            case 92: key = 134; break;
            case 93: key = 60; break;
            case 94: key = 22; break;
            case 95: key = 49; break;
            case 96: key = 162; break;
            case 97: key = 97; break;
            case 98: key = 81; break;
            case 99: key = 99; break;
            case 100: key = 178; break;
            case 101: key = 33; break;
            case 102: key = 186; break;
            case 103: key = 201; break;
            case 104: key = 217; break;
            case 105: key = 109; break;
            case 106: key = 30; break;
            case 107: key = 141; break;
            case 108: key = 82; break;
            case 109: key = 226; break;
            case 110: key = 15; break;
            case 111: key = 12; break;
            case 112: key = 94; break;
            case 113: key = 214; break;
            case 114: key = 6; break;
            case 115: key = 195; break;
            case 116: key = 7; break;
            case 117: key = 55; break;
            case 118: key = 86; break;
            case 119: key = 210; break;
            case 120: key = 112; break;
            case 121: key = 251; break;
            case 122: key = 177; break;
            case 123: key = 254; break;
            case 124: key = 219; break;
            case 125: key = 39; break;
            case 126: key = 136; break;
            case 127: key = 114; break;
            case 128: key = 111; break;
            case 129: key = 76; break;
            case 130: key = 68; break;
            case 131: key = 229; break;
            case 132: key = 95; break;
            case 133: key = 252; break;
            case 134: key = 222; break;
            case 135: key = 182; break;
            case 136: key = 29; break;
            case 137: key = 90; break;
            case 138: key = 74; break;
            case 139: key = 224; break;
            case 140: key = 170; break;
            case 141: key = 51; break;
            case 142: key = 242; break;
            case 143: key = 61; break;
            case 144: key = 194; break;
            case 145: key = 220; break;
            case 146: key = 27; break;
            case 147: key = 179; break;
            case 148: key = 213; break;
            case 149: key = 79; break;
            case 150: key = 9; break;
            case 151: key = 200; break;
            case 152: key = 58; break;
            case 153: key = 93; break;
            case 154: key = 132; break;
            case 155: key = 91; break;
            case 156: key = 124; break;
            case 157: key = 215; break;
            case 158: key = 70; break;
            case 159: key = 230; break;
            case 160: key = 10; break;
            case 161: key = 66; break;
            case 162: key = 54; break;
            case 163: key = 41; break;
            case 164: key = 253; break;
            case 165: key = 198; break;
            case 166: key = 172; break;
            case 167: key = 147; break;
            case 168: key = 133; break;
            case 169: key = 155; break;
            case 170: key = 34; break;
            case 171: key = 137; break;
            case 172: key = 176; break;
            case 173: key = 8; break;
            case 174: key = 175; break;
            case 175: key = 17; break;
            case 176: key = 197; break;
            case 177: key = 31; break;
            case 178: key = 225; break;
            case 179: key = 146; break;
            case 180: key = 0; break;
            case 181: key = 47; break;
            case 182: key = 42; break;
            case 183: key = 130; break;
            case 184: key = 96; break;
            case 185: key = 84; break;
            case 186: key = 88; break;
            case 187: key = 32; break;
            case 188: key = 44; break;
            case 189: key = 38; break;
            case 190: key = 116; break;
            case 191: key = 83; break;
            case 192: key = 169; break;
            case 193: key = 24; break;
            case 194: key = 63; break;
            case 195: key = 57; break;
            case 196: key = 131; break;
            case 197: key = 227; break;
            case 198: key = 193; break;
            case 199: key = 107; break;
            case 200: key = 239; break;
            case 201: key = 53; break;
            case 202: key = 100; break;
            case 203: key = 185; break;
            case 204: key = 43; break;
            case 205: key = 203; break;
            case 206: key = 232; break;
            case 207: key = 208; break;
            case 208: key = 196; break;
            case 209: key = 255; break;
            case 210: key = 151; break;
            case 211: key = 180; break;
            case 212: key = 25; break;
            case 213: key = 205; break;
            case 214: key = 204; break;
            case 215: key = 209; break;
            case 216: key = 183; break;
            case 217: key = 181; break;
            case 218: key = 36; break;
            case 219: key = 1; break;
            case 220: key = 119; break;
            case 221: key = 158; break;
            case 222: key = 115; break;
            case 223: key = 199; break;
            case 224: key = 212; break;
            case 225: key = 207; break;
            case 226: key = 140; break;
            case 227: key = 20; break;
            case 228: key = 26; break;
            case 229: key = 152; break;
            case 230: key = 123; break;
            case 231: key = 127; break;
            case 232: key = 142; break;
            case 233: key = 13; break;
            case 234: key = 117; break;
            case 235: key = 188; break;
            case 236: key = 247; break;
            case 237: key = 149; break;
            case 238: key = 235; break;
            case 239: key = 65; break;
            case 240: key = 23; break;
            case 241: key = 106; break;
            case 242: key = 191; break;
            case 243: key = 156; break;
            case 244: key = 85; break;
            case 245: key = 143; break;
            case 246: key = 153; break;
            case 247: key = 145; break;
            case 248: key = 73; break;
            case 249: key = 125; break;
            case 250: key = 202; break;
            case 251: key = 4; break;
            case 252: key = 59; break;
            case 253: key = 166; break;
            case 254: key = 223; break;
            default: key = 67; break;
        }
        int dk0 = (salt & 255) - key; if (dk0 < 0) dk0 += 256;
        int dk1 = (salt & 65535) >>> 8; dk1 -= key; if (dk1 < 0) dk1 += 256;
        for (int ci = 0, dk = 0; ci < buffer.length; ++ci, dk = 1 - dk) {
            buffer[ci] = (char) (buffer[ci] ^ (dk == 0 ? dk0 : dk1));
            if (dk == 0) dk0 = (((dk0 >>> 3) | (dk0 << 5)) ^ buffer[ci]) & 0xff;
            else dk1 = (((dk1 >>> 3) | (dk1 << 5)) ^ buffer[ci]) & 0xff;
        }
        return DECODED_STRINGS[index] = new String(buffer).intern();
    }

    private static int decodeInt(final int offset, final long salt) {
        final int index = offset ^ (int) (salt & 0x7fff) ^ 14039;
        Integer cached = DECODED_INTEGERS[index];
        if (cached == null) {
            long encoded = ENCODED_LONGS[index];
            cached = DECODED_INTEGERS[index] = (int) (encoded ^ salt);
        }
        return cached;
    }
}
