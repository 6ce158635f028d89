/*
 * Computes a lowercase hex digest that identifies the current machine. fingerprint() reads a
 * system property, lowercases it, and uses substring tests on it to pick one identity reader: a
 * command whose output is scanned for a prefixed line, a command whose output is matched against a
 * pattern, a file read from one of two paths, or a network-based fallback. The command readers
 * share runCommand, and the file reader falls back to the network reader. The chosen identity and
 * the property value are then hashed together by digestPair. Every text constant and several ints
 * come from tables that the static initializer builds and that decode and decodeInt expand lazily,
 * so the initializer must finish before any method runs.
 */
package com.cytenor.project.license;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static state and static methods, and the private constructor keeps it from being
 * instantiated. Callers in the package use fingerprint() or, with their own values, digestPair().
 */
final class MachineFingerprint {

    private static final String RESERVED_TEXT;

    /**
     * Upper bound on how long runCommand waits for a child process; the initializer sets it to
     * four seconds.
     */
    private static final Duration COMMAND_TIMEOUT;

    /**
     * Compiled once in the static initializer and shared by every readUuid call; readUuid returns
     * its first capture group, so the pattern needs at least one group.
     */
    private static final Pattern UUID_PATTERN;

    /**
     * Table of 35 packed string entries filled by the static initializer; decode maps its id
     * argument to a slot here.
     */
    private static final String[] ENCODED_STRINGS;

    /**
     * Lazy cache parallel to ENCODED_STRINGS, where a null slot means not yet decoded. No lock
     * guards it, so two threads may both decode a slot, but both store the same interned result.
     */
    private static final String[] DECODED_STRINGS;

    /**
     * Three longs unpacked by decodeLong; decodeInt XORs a slot with its seed to get the int.
     */
    private static final long[] ENCODED_NUMBERS;

    /**
     * Boxed so that null can mark a slot that decodeInt has not filled yet; it holds three
     * entries, one per ENCODED_NUMBERS slot.
     */
    private static final Integer[] DECODED_NUMBERS;

    private MachineFingerprint() {
    }

    /**
     * Builds the digest in two stages: choose and read an identity string, then hash it together
     * with the lowercased property value. It throws IOException when the chosen reader cannot
     * produce a value, and IllegalArgumentException from requireText when either part is blank.
     */
    static String fingerprint() throws IOException {
        LicenseManager.checkEnvironment();

        // The second argument is the default used when the property is unset. Lowercasing with
        // Locale.ROOT keeps the contains tests below independent of the default locale.
        String architecture = System.getProperty(decode(3550, 29209), decode(3551, 31148))
                .toLowerCase(Locale.ROOT);
        String identity;
        // Branches are tried in order and the first matching substring wins, so a value containing
        // several markers goes to the earliest branch. A value matching none of them uses the
        // network identity.
        if (architecture.contains(decode(3548, 28536))) {
            identity = readHostSerial();
        } else if (architecture.contains(decode(3549, 28222))
                || architecture.contains(decode(3546, 5771))) {
            identity = readUuid();
        } else if (architecture.contains(decode(3547, 18595))) {
            identity = readMachineIdFile();
        } else {
            identity = collectNetworkIdentity();
        }

        // The property value is hashed as the left part, so the same identity read under a
        // different property value gives a different digest.
        return digestPair(architecture, identity);
    }

    /**
     * Hashes two labelled parts into a lowercase hex string. Both parts are stripped, checked for
     * text and lowercased, so inputs that differ only in case or surrounding whitespace give the
     * same digest.
     */
    static String digestPair(String left, String right) {
        // requireText throws IllegalArgumentException for null or blank input, and the message
        // begins with the decoded name passed here.
        String leftValue = requireText(left, decode(3544, -10549)).toLowerCase(Locale.ROOT);
        String rightValue = requireText(right, decode(3545, 8376)).toLowerCase(Locale.ROOT);
        try {
            // MessageDigest.getInstance returns a fresh instance, so nothing is shared between
            // concurrent calls.
            MessageDigest digest = MessageDigest.getInstance(decode(3542, 1423));
            // A fixed prefix is hashed first, so this digest differs from a plain hash of the same
            // two values.
            digest.update(decode(3543, -1718).getBytes(
                    StandardCharsets.US_ASCII));
            // Zero-byte separators keep the parts apart, so for example left "ab" with right "c"
            // hashes differently from left "a" with right "bc".
            digest.update((byte) 0);
            digest.update(leftValue.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(rightValue.getBytes(StandardCharsets.UTF_8));
            // HexFormat.of() emits lowercase hex, two characters per digest byte.
            return HexFormat.of().formatHex(digest.digest());
        } catch (GeneralSecurityException exception) {
            // GeneralSecurityException covers an unavailable algorithm; it becomes an unchecked
            // IllegalStateException, so callers never see a checked exception from hashing.
            throw new IllegalStateException(decode(3540, 6586), exception);
        }
    }

    /**
     * Runs a fixed command and returns the text after a known prefix on the first line that
     * carries a non-blank value. It throws IOException when the command fails (see runCommand) or
     * no line qualifies.
     */
    private static String readHostSerial() throws IOException {
        // The command is passed as a list, so ProcessBuilder runs it directly with no shell
        // parsing of the arguments.
        String output = runCommand(List.of(decode(3541, 9563), decode(3538, -8940),
                decode(3539, -31762), decode(3536, -4664), decode(3537, 318)));

        // Each line is stripped, then kept only if its lowercased form starts with the prefix, so
        // the prefix must itself be lowercase to ever match. replaceFirst treats its first
        // argument as a regex and removes only its first match before the remainder is stripped.
        // Lines whose remainder is blank are skipped, so a later line can still supply the value.
        return output.lines()
                .map(String::strip)
                .filter(line -> line.toLowerCase(Locale.ROOT).startsWith(decode(3582, -14192)))
                .map(line -> line.replaceFirst(decode(3521, 9046), "").strip())
                .filter(value -> {
                    // This check runs for every candidate value that reaches the filter, not once
                    // per call.
                    LicenseManager.checkEnvironment();
                    return !value.isBlank();
                })
                .findFirst()
                .orElseThrow(() -> new IOException(decode(3520, -8483)));
    }

    /**
     * Runs a fixed command and returns the first capture group of the first UUID_PATTERN match
     * anywhere in its merged output.
     */
    private static String readUuid() throws IOException {
        LicenseManager.checkEnvironment();
        String output = runCommand(List.of(decode(3534, -22859), decode(3535, -21510),
                decode(3532, -29613), decode(3533, 17438)));
        // find() scans the whole output, which may span several lines, and stops at the first
        // match.
        Matcher matcher = UUID_PATTERN.matcher(output);
        if (!matcher.find()) {
            // Output with no match is an error here and does not fall back to another identity
            // source.
            throw new IOException(decode(3530, 24585));
        }
        return matcher.group(1);
    }

    /**
     * Tries two fixed paths in order and returns the first stripped content that fully matches a
     * regex; if neither path yields such content, it uses the network identity.
     */
    private static String readMachineIdFile() throws IOException {
        LicenseManager.checkEnvironment();
        for (Path path : List.of(Path.of(decode(3531, 14131)), Path.of(decode(3528, -25343)))) {
            // Missing paths, directories and other non-regular files are skipped without reading.
            if (Files.isRegularFile(path)) {
                // Reading as US-ASCII makes Files.readString throw MalformedInputException, an
                // IOException, on non-ASCII bytes, and that ends the method instead of trying the
                // next path.
                String value = Files.readString(path, StandardCharsets.US_ASCII).strip();
                // String.matches must cover the whole value, not just part of it; content that
                // fails moves on to the next path.
                if (value.matches(decode(3529, -904))) {
                    return value;
                }
            }
        }
        return collectNetworkIdentity();
    }

    /**
     * Concatenates a system property, the local host name and the hex hardware addresses of
     * qualifying interfaces into one identity string.
     */
    private static String collectNetworkIdentity() throws IOException {
        List<String> parts = new ArrayList<>();
        // The default argument is used when this property is unset.
        parts.add(System.getProperty(decode(3526, 29618), decode(3527, 29296)));

        LicenseManager.checkEnvironment();
        // getLocalHost can throw UnknownHostException, which is an IOException and leaves this
        // method.
        parts.add(InetAddress.getLocalHost().getHostName());
        try {
            // Only interfaces that are up, not loopback and not virtual are kept. Sorting by name
            // makes the order of addresses stable, since enumeration order can vary between runs.
            List<NetworkInterface> interfaces = NetworkInterface.networkInterfaces()
                    .filter(networkInterface -> {
                        LicenseManager.checkEnvironment();
                        try {
                            return !networkInterface.isLoopback()
                                    && !networkInterface.isVirtual()
                                    && networkInterface.isUp();
                        } catch (IOException exception) {
                            // An interface whose state cannot be queried is dropped instead of
                            // aborting the whole enumeration.
                            return false;
                        }
                    })
                    .sorted(Comparator.comparing(NetworkInterface::getName))
                    .toList();
            for (NetworkInterface networkInterface : interfaces) {
                // getHardwareAddress may return null, and a SocketException it throws is not
                // caught by the RuntimeException handler below, so it leaves the method.
                byte[] address = networkInterface.getHardwareAddress();
                // Addresses that are null or shorter than the decoded minimum length are skipped.
                if (address != null && address.length >= decodeInt(20695, 5567668261217737003L)) {
                    parts.add(HexFormat.of().formatHex(address));
                }
            }
        } catch (RuntimeException ignored) {
            // Runtime failures while enumerating interfaces leave the hardware addresses out.
        }

        // Joining with no separator means only the combined text reaches the digest, not the
        // boundaries between parts.
        return String.join("", parts);
    }

    /**
     * Runs the command, waits up to COMMAND_TIMEOUT, and returns its merged stdout and stderr as
     * UTF-8 text. Timeouts, interrupts, oversized output and non-zero exit statuses all become
     * IOException.
     */
    private static String runCommand(List<String> command) throws IOException {
        LicenseManager.checkEnvironment();
        // Merging stderr into stdout means error text is read and counted toward the size limit
        // along with normal output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try {
            // With the four-second timeout, this waits at most 4000 ms; false means the process
            // was still running.
            if (!process.waitFor(COMMAND_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)) {
                // The process is killed before throwing so no child keeps running after a timeout.
                process.destroyForcibly();
                throw new IOException(decode(3524, -8469));
            }
        } catch (InterruptedException exception) {
            // Restoring the interrupt flag lets callers up the stack still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            throw new IOException(decode(3522, -9807), exception);
        }

        // Output is read only after the process has exited, and at most the decoded number of
        // bytes is read.
        byte[] raw = process.getInputStream().readNBytes(decodeInt(9009, 8167836064115813068L));
        // Oversized output or a non-zero exit status counts as a failure.
        if (raw.length > decodeInt(20660, 2270773483453389130L) || process.exitValue() != 0) {
            throw new IOException(decode(3525, -9735));
        }
        // Bytes are decoded as UTF-8 whatever the platform default charset is.
        return new String(raw, StandardCharsets.UTF_8);
    }

    /**
     * Returns the stripped value, or throws IllegalArgumentException when it is null, empty or
     * only whitespace; the message is the given name followed by a decoded suffix.
     */
    private static String requireText(String value, String name) {
        LicenseManager.checkEnvironment();
        // Null is treated as empty, so it takes the same exception path as blank text.
        String normalized = value == null ? "" : value.strip();
        if (!normalized.isEmpty()) {
            return normalized;
        }
        throw new IllegalArgumentException(name + decode(3523, -467));
    }

    static {
        // Order matters here: the string table and caches are assigned before decode and
        // decodeLong are first called, because both read them.
        try {
            // Sized to match DECODED_STRINGS, and the ids passed to decode must map into these 35
            // slots.
            String[] strings = new String[35];
            // Slots the loop does not fill hold a non-null string, so decode never calls
            // toCharArray on null.
            java.util.Arrays.fill(strings, "");
            int count = 0;
            String data = "";
            int dataLength = "".length();
            // The first segment in a block has length 7; every later segment's length is read from
            // the char before it.
            int segmentLength = 7;
            // Starting at -1 lets the position++ at the top of each pass land on the first data
            // char, and on later passes step over the length char.
            int position = -1;
            int key = 52;
            boolean secondBlock = false;
            while (true) {
                // A block with no data ends the loop before any segment is read.
                if (dataLength == 0) break;
                position++;
                // Each segment is unmasked with the current block key and stored in the next slot,
                // so the slot order follows segment order across both blocks.
                strings[count++] = unmaskSegment(data.substring(position, position + segmentLength), key);
                // After skipping past the segment, a position still inside the data points at the
                // next length char; otherwise the block is finished.
                if ((position += segmentLength) < dataLength) {
                    // Each following segment is prefixed by its length.
                    segmentLength = data.charAt(position);
                } else if (!secondBlock) {
                    // The second block restarts parsing with its own data, a first segment length
                    // of '%' (37 chars) and key 71.
                    secondBlock = true;
                    data = "";
                    dataLength = "".length();
                    segmentLength = '%';
                    position = -1;
                    key = 71;
                } else {
                    break;
                }
            }
            // The static final fields are assigned only after the loop, so a failure during
            // unpacking leaves them unassigned and the class fails to initialize.
            ENCODED_STRINGS = strings;
            // The cache starts all null, so every string is decoded on its first request.
            DECODED_STRINGS = new String[35];
            RESERVED_TEXT = decode(3580, -29568);
            // Must be assigned before any decodeInt call, along with DECODED_NUMBERS below.
            ENCODED_NUMBERS = decodeLong("", 7584885840899756104L);
            DECODED_NUMBERS = new Integer[3];
            COMMAND_TIMEOUT = Duration.ofSeconds(4);
            // Compiled once here so readUuid does not recompile the pattern per call.
            UUID_PATTERN = Pattern.compile(decode(3583, -29007));
        } catch (UnsupportedEncodingException exception) {
            // Wrapping in ExceptionInInitializerError makes class initialization fail; later uses
            // of the class then get NoClassDefFoundError.
            throw new ExceptionInInitializerError(exception);
        }
    }

    /**
     * Removes the position-dependent mask from one segment of the packed string table.
     */
    private static String unmaskSegment(String segment, int key) {
        // Each char is XORed with key ^ salt, where salt cycles through seven values by position.
        // For example, at position 9 the salt is 46 (9 % 7 = 2), and with key 52 each such char is
        // XORed with 52 ^ 46 = 26.
        char[] chars = segment.toCharArray();
        int index = 0;
        // A do-while reads chars[0] before testing the length, so the segment must hold at least
        // one char.
        do {
            int salt;
            switch (index % 7) {
                case 0:
                    salt = 117;
                    break;
                case 1:
                    salt = 125;
                    break;
                case 2:
                    salt = 46;
                    break;
                case 3:
                    salt = 86;
                    break;
                case 4:
                    salt = 59;
                    break;
                case 5:
                    salt = 70;
                    break;
                default:
                    salt = 52;
                    break;
            }
            // XOR is its own inverse, so applying the same key and salt again would restore the
            // masked form.
            chars[index] = (char) (chars[index] ^ (key ^ salt));
            index++;
        } while (index < chars.length);
        // Interning returns the canonical instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

    /**
     * Decodes the string table entry selected by the given id and mask, caching the result.
     */
    private static String decode(int index, int mask) {
        // The id is XORed with 0xDDE and cut to 16 bits; the result must fall within 0 to 34 or
        // the array access throws ArrayIndexOutOfBoundsException.
        index = (index ^ 0xDDE) & 0xFFFF;
        // A cached slot skips all work, so each entry is decoded at most once per thread that
        // first sees it as null.
        if (DECODED_STRINGS[index] == null) {
            char[] chars = ENCODED_STRINGS[index].toCharArray();
            // An empty entry returns without being cached, so it is rechecked on every call.
            if (chars.length == 0) return "";
            char encryptionKey;
            // The low byte of the first char picks a base key from this 256-case table; the switch
            // alone covers every byte value, and default is taken only for 255.
            switch (chars[0] & 0xFF) {
                case 0:
                    encryptionKey = 60;
                    break;
                case 1:
                    encryptionKey = 149;
                    break;
                case 2:
                    encryptionKey = 235;
                    break;
                case 3:
                    encryptionKey = 157;
                    break;
                case 4:
                    encryptionKey = 146;
                    break;
                case 5:
                    encryptionKey = 148;
                    break;
                case 6:
                    encryptionKey = 212;
                    break;
                case 7:
                    encryptionKey = 19;
                    break;
                case 8:
                    encryptionKey = 14;
                    break;
                case 9:
                    encryptionKey = 147;
                    break;
                case 10:
                    encryptionKey = 109;
                    break;
                case 11:
                    encryptionKey = 161;
                    break;
                case 12:
                    encryptionKey = 112;
                    break;
                case 13:
                    encryptionKey = 182;
                    break;
                case 14:
                    encryptionKey = 156;
                    break;
                case 15:
                    encryptionKey = 27;
                    break;
                case 16:
                    encryptionKey = 139;
                    break;
                case 17:
                    encryptionKey = 144;
                    break;
                case 18:
                    encryptionKey = 142;
                    break;
                case 19:
                    encryptionKey = 213;
                    break;
                case 20:
                    encryptionKey = 210;
                    break;
                case 21:
                    encryptionKey = 65;
                    break;
                case 22:
                    encryptionKey = 103;
                    break;
                case 23:
                    encryptionKey = 63;
                    break;
                case 24:
                    encryptionKey = 22;
                    break;
                case 25:
                    encryptionKey = 120;
                    break;
                case 26:
                    encryptionKey = 175;
                    break;
                case 27:
                    encryptionKey = 205;
                    break;
                case 28:
                    encryptionKey = 31;
                    break;
                case 29:
                    encryptionKey = 126;
                    break;
                case 30:
                    encryptionKey = 130;
                    break;
                case 31:
                    encryptionKey = 141;
                    break;
                case 32:
                    encryptionKey = 121;
                    break;
                case 33:
                    encryptionKey = 215;
                    break;
                case 34:
                    encryptionKey = 38;
                    break;
                case 35:
                    encryptionKey = 252;
                    break;
                case 36:
                    encryptionKey = 242;
                    break;
                case 37:
                    encryptionKey = 233;
                    break;
                case 38:
                    encryptionKey = 134;
                    break;
                case 39:
                    encryptionKey = 245;
                    break;
                case 40:
                    encryptionKey = 84;
                    break;
                case 41:
                    encryptionKey = 79;
                    break;
                case 42:
                    encryptionKey = 225;
                    break;
                case 43:
                    encryptionKey = 216;
                    break;
                case 44:
                    encryptionKey = 190;
                    break;
                case 45:
                    encryptionKey = 179;
                    break;
                case 46:
                    encryptionKey = 217;
                    break;
                case 47:
                    encryptionKey = 29;
                    break;
                case 48:
                    encryptionKey = 67;
                    break;
                case 49:
                    encryptionKey = 154;
                    break;
                case 50:
                    encryptionKey = 16;
                    break;
                case 51:
                    encryptionKey = 37;
                    break;
                case 52:
                    encryptionKey = 227;
                    break;
                case 53:
                    encryptionKey = 226;
                    break;
                case 54:
                    encryptionKey = 115;
                    break;
                case 55:
                    encryptionKey = 127;
                    break;
                case 56:
                    encryptionKey = 187;
                    break;
                case 57:
                    encryptionKey = 203;
                    break;
                case 58:
                    encryptionKey = 168;
                    break;
                case 59:
                    encryptionKey = 88;
                    break;
                case 60:
                    encryptionKey = 131;
                    break;
                case 61:
                    encryptionKey = 13;
                    break;
                case 62:
                    encryptionKey = 45;
                    break;
                case 63:
                    encryptionKey = 180;
                    break;
                case 64:
                    encryptionKey = 247;
                    break;
                case 65:
                    encryptionKey = 174;
                    break;
                case 66:
                    encryptionKey = 48;
                    break;
                case 67:
                    encryptionKey = 164;
                    break;
                case 68:
                    encryptionKey = 199;
                    break;
                case 69:
                    encryptionKey = 253;
                    break;
                case 70:
                    encryptionKey = 172;
                    break;
                case 71:
                    encryptionKey = 28;
                    break;
                case 72:
                    encryptionKey = 61;
                    break;
                case 73:
                    encryptionKey = 173;
                    break;
                case 74:
                    encryptionKey = 224;
                    break;
                case 75:
                    encryptionKey = 83;
                    break;
                case 76:
                    encryptionKey = 188;
                    break;
                case 77:
                    encryptionKey = 122;
                    break;
                case 78:
                    encryptionKey = 74;
                    break;
                case 79:
                    encryptionKey = 24;
                    break;
                case 80:
                    encryptionKey = 151;
                    break;
                case 81:
                    encryptionKey = 23;
                    break;
                case 82:
                    encryptionKey = 49;
                    break;
                case 83:
                    encryptionKey = 118;
                    break;
                case 84:
                    encryptionKey = 55;
                    break;
                case 85:
                    encryptionKey = 47;
                    break;
                case 86:
                    encryptionKey = 185;
                    break;
                case 87:
                    encryptionKey = 244;
                    break;
                case 88:
                    encryptionKey = 107;
                    break;
                case 89:
                    encryptionKey = 114;
                    break;
                case 90:
                    encryptionKey = 255;
                    break;
                case 91:
                    encryptionKey = 189;
                    break;
                case 92:
                    encryptionKey = 181;
                    break;
                case 93:
                    encryptionKey = 70;
                    break;
                case 94:
                    encryptionKey = 64;
                    break;
                case 95:
                    encryptionKey = 12;
                    break;
                case 96:
                    encryptionKey = 58;
                    break;
                case 97:
                    encryptionKey = 62;
                    break;
                case 98:
                    encryptionKey = 106;
                    break;
                case 99:
                    encryptionKey = 221;
                    break;
                case 100:
                    encryptionKey = 214;
                    break;
                case 101:
                    encryptionKey = 42;
                    break;
                case 102:
                    encryptionKey = 211;
                    break;
                case 103:
                    encryptionKey = 236;
                    break;
                case 104:
                    encryptionKey = 72;
                    break;
                case 105:
                    encryptionKey = 186;
                    break;
                case 106:
                    encryptionKey = 51;
                    break;
                case 107:
                    encryptionKey = 102;
                    break;
                case 108:
                    encryptionKey = 43;
                    break;
                case 109:
                    encryptionKey = 230;
                    break;
                case 110:
                    encryptionKey = 33;
                    break;
                case 111:
                    encryptionKey = 243;
                    break;
                case 112:
                    encryptionKey = 57;
                    break;
                case 113:
                    encryptionKey = 30;
                    break;
                case 114:
                    encryptionKey = 201;
                    break;
                case 115:
                    encryptionKey = 8;
                    break;
                case 116:
                    encryptionKey = 196;
                    break;
                case 117:
                    encryptionKey = 162;
                    break;
                case 118:
                    encryptionKey = 53;
                    break;
                case 119:
                    encryptionKey = 229;
                    break;
                case 120:
                    encryptionKey = 248;
                    break;
                case 121:
                    encryptionKey = 91;
                    break;
                case 122:
                    encryptionKey = 32;
                    break;
                case 123:
                    encryptionKey = 198;
                    break;
                case 124:
                    encryptionKey = 133;
                    break;
                case 125:
                    encryptionKey = 71;
                    break;
                case 126:
                    encryptionKey = 155;
                    break;
                case 127:
                    encryptionKey = 35;
                    break;
                case 128:
                    encryptionKey = 119;
                    break;
                case 129:
                    encryptionKey = 202;
                    break;
                case 130:
                    encryptionKey = 239;
                    break;
                case 131:
                    encryptionKey = 137;
                    break;
                case 132:
                    encryptionKey = 87;
                    break;
                case 133:
                    encryptionKey = 163;
                    break;
                case 134:
                    encryptionKey = 96;
                    break;
                case 135:
                    encryptionKey = 68;
                    break;
                case 136:
                    encryptionKey = 223;
                    break;
                case 137:
                    encryptionKey = 128;
                    break;
                case 138:
                    encryptionKey = 165;
                    break;
                case 139:
                    encryptionKey = 159;
                    break;
                case 140:
                    encryptionKey = 116;
                    break;
                case 141:
                    encryptionKey = 25;
                    break;
                case 142:
                    encryptionKey = 54;
                    break;
                case 143:
                    encryptionKey = 77;
                    break;
                case 144:
                    encryptionKey = 93;
                    break;
                case 145:
                    encryptionKey = 11;
                    break;
                case 146:
                    encryptionKey = 197;
                    break;
                case 147:
                    encryptionKey = 176;
                    break;
                case 148:
                    encryptionKey = 246;
                    break;
                case 149:
                    encryptionKey = 0;
                    break;
                case 150:
                    encryptionKey = 101;
                    break;
                case 151:
                    encryptionKey = 108;
                    break;
                case 152:
                    encryptionKey = 69;
                    break;
                case 153:
                    encryptionKey = 206;
                    break;
                case 154:
                    encryptionKey = 135;
                    break;
                case 155:
                    encryptionKey = 111;
                    break;
                case 156:
                    encryptionKey = 81;
                    break;
                case 157:
                    encryptionKey = 86;
                    break;
                case 158:
                    encryptionKey = 99;
                    break;
                case 159:
                    encryptionKey = 160;
                    break;
                case 160:
                    encryptionKey = 4;
                    break;
                case 161:
                    encryptionKey = 17;
                    break;
                case 162:
                    encryptionKey = 1;
                    break;
                case 163:
                    encryptionKey = 232;
                    break;
                case 164:
                    encryptionKey = 2;
                    break;
                case 165:
                    encryptionKey = 170;
                    break;
                case 166:
                    encryptionKey = 204;
                    break;
                case 167:
                    encryptionKey = 136;
                    break;
                case 168:
                    encryptionKey = 249;
                    break;
                case 169:
                    encryptionKey = 222;
                    break;
                case 170:
                    encryptionKey = 20;
                    break;
                case 171:
                    encryptionKey = 143;
                    break;
                case 172:
                    encryptionKey = 207;
                    break;
                case 173:
                    encryptionKey = 3;
                    break;
                case 174:
                    encryptionKey = 66;
                    break;
                case 175:
                    encryptionKey = 94;
                    break;
                case 176:
                    encryptionKey = 36;
                    break;
                case 177:
                    encryptionKey = 100;
                    break;
                case 178:
                    encryptionKey = 110;
                    break;
                case 179:
                    encryptionKey = 7;
                    break;
                case 180:
                    encryptionKey = 169;
                    break;
                case 181:
                    encryptionKey = 158;
                    break;
                case 182:
                    encryptionKey = 241;
                    break;
                case 183:
                    encryptionKey = 184;
                    break;
                case 184:
                    encryptionKey = 52;
                    break;
                case 185:
                    encryptionKey = 124;
                    break;
                case 186:
                    encryptionKey = 240;
                    break;
                case 187:
                    encryptionKey = 177;
                    break;
                case 188:
                    encryptionKey = 209;
                    break;
                case 189:
                    encryptionKey = 200;
                    break;
                case 190:
                    encryptionKey = 250;
                    break;
                case 191:
                    encryptionKey = 208;
                    break;
                case 192:
                    encryptionKey = 138;
                    break;
                case 193:
                    encryptionKey = 166;
                    break;
                case 194:
                    encryptionKey = 18;
                    break;
                case 195:
                    encryptionKey = 220;
                    break;
                case 196:
                    encryptionKey = 40;
                    break;
                case 197:
                    encryptionKey = 90;
                    break;
                case 198:
                    encryptionKey = 167;
                    break;
                case 199:
                    encryptionKey = 238;
                    break;
                case 200:
                    encryptionKey = 80;
                    break;
                case 201:
                    encryptionKey = 125;
                    break;
                case 202:
                    encryptionKey = 76;
                    break;
                case 203:
                    encryptionKey = 15;
                    break;
                case 204:
                    encryptionKey = 46;
                    break;
                case 205:
                    encryptionKey = 21;
                    break;
                case 206:
                    encryptionKey = 75;
                    break;
                case 207:
                    encryptionKey = 195;
                    break;
                case 208:
                    encryptionKey = 92;
                    break;
                case 209:
                    encryptionKey = 228;
                    break;
                case 210:
                    encryptionKey = 194;
                    break;
                case 211:
                    encryptionKey = 39;
                    break;
                case 212:
                    encryptionKey = 82;
                    break;
                case 213:
                    encryptionKey = 192;
                    break;
                case 214:
                    encryptionKey = 73;
                    break;
                case 215:
                    encryptionKey = 95;
                    break;
                case 216:
                    encryptionKey = 5;
                    break;
                case 217:
                    encryptionKey = 117;
                    break;
                case 218:
                    encryptionKey = 9;
                    break;
                case 219:
                    encryptionKey = 50;
                    break;
                case 220:
                    encryptionKey = 98;
                    break;
                case 221:
                    encryptionKey = 10;
                    break;
                case 222:
                    encryptionKey = 237;
                    break;
                case 223:
                    encryptionKey = 183;
                    break;
                case 224:
                    encryptionKey = 152;
                    break;
                case 225:
                    encryptionKey = 56;
                    break;
                case 226:
                    encryptionKey = 129;
                    break;
                case 227:
                    encryptionKey = 150;
                    break;
                case 228:
                    encryptionKey = 113;
                    break;
                case 229:
                    encryptionKey = 140;
                    break;
                case 230:
                    encryptionKey = 59;
                    break;
                case 231:
                    encryptionKey = 251;
                    break;
                case 232:
                    encryptionKey = 191;
                    break;
                case 233:
                    encryptionKey = 85;
                    break;
                case 234:
                    encryptionKey = 104;
                    break;
                case 235:
                    encryptionKey = 44;
                    break;
                case 236:
                    encryptionKey = 97;
                    break;
                case 237:
                    encryptionKey = 193;
                    break;
                case 238:
                    encryptionKey = 219;
                    break;
                case 239:
                    encryptionKey = 153;
                    break;
                case 240:
                    encryptionKey = 171;
                    break;
                case 241:
                    encryptionKey = 6;
                    break;
                case 242:
                    encryptionKey = 89;
                    break;
                case 243:
                    encryptionKey = 123;
                    break;
                case 244:
                    encryptionKey = 234;
                    break;
                case 245:
                    encryptionKey = 105;
                    break;
                case 246:
                    encryptionKey = 145;
                    break;
                case 247:
                    encryptionKey = 26;
                    break;
                case 248:
                    encryptionKey = 178;
                    break;
                case 249:
                    encryptionKey = 218;
                    break;
                case 250:
                    encryptionKey = 132;
                    break;
                case 251:
                    encryptionKey = 254;
                    break;
                case 252:
                    encryptionKey = 231;
                    break;
                case 253:
                    encryptionKey = 41;
                    break;
                case 254:
                    encryptionKey = 78;
                    break;
                default:
                    encryptionKey = 34;
                    break;
            }
            // Two running keys come from the mask's low and high bytes, each reduced by the base
            // key modulo 256. For example, mask 0x1234 with base key 60 gives evenKey 52 - 60 =
            // -8, wrapped to 248, and oddKey 18 - 60 = -42, wrapped to 214.
            int counter = 0;
            int evenKey = (mask & 0xFF) - encryptionKey;
            if (evenKey < 0) {
                evenKey += 256;
            }
            // The mask is cut to 16 bits before shifting, so only its second byte feeds oddKey and
            // higher bits are ignored.
            int oddKey = ((mask & 0xFFFF) >>> 8) - encryptionKey;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // Even and odd positions use separate running keys, which interleave as two
            // independent streams over the entry.
            while (counter < chars.length) {
                if (counter % 2 == 0) {
                    chars[counter] ^= (char) evenKey;
                    // After each char, the key is rotated right by 3 within 8 bits and mixed with
                    // the just-decoded char. Every later char of the same parity therefore depends
                    // on all earlier ones, and chars must be processed strictly in order.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[counter]) & 0xFF;
                } else {
                    chars[counter] ^= (char) oddKey;
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[counter]) & 0xFF;
                }
                counter++;
            }
            // The decoded entry is interned and cached in the slot chosen by the transformed id.
            DECODED_STRINGS[index] = new String(chars).intern();
        }
        return DECODED_STRINGS[index];
    }

    /**
     * Packs the key text into at most three longs, eight chars per long, each XORed with the seed.
     */
    private static long[] decodeLong(String key, long seed) throws UnsupportedEncodingException {
        long[] longArray = new long[3];
        int index = 0;
        int length = key.length();
        // A key with no text returns the fresh array unchanged.
        if (length == 0) return longArray;
        int offset = 0;
        do {
            int start = offset;
            // Each pass consumes exactly eight chars; a key length that is not a multiple of eight
            // makes substring throw on the last chunk, and more than 24 chars overruns the
            // three-slot array.
            offset += 8;
            // The charset is looked up by name, which can throw UnsupportedEncodingException; the
            // static initializer turns that into ExceptionInInitializerError.
            byte[] bytes = key.substring(start, offset).getBytes("");
            long chunk = 0L;
            // Bytes are folded in big-endian order, so bytes 0x01 through 0x08 form
            // 0x0102030405060708 before the seed is applied. Only the first eight bytes are read,
            // so a chunk must encode to at least eight bytes.
            for (int j = 0; j < 8; j++) {
                chunk = (chunk << 8) | (bytes[j] & 0xFF);
            }
            longArray[index++] = chunk ^ seed;
        } while (offset < length);
        return longArray;
    }

    /**
     * Maps an id and seed to one of three cached ints, decoding the slot on first use.
     */
    private static int decodeInt(int index, long seed) {
        // The id is XORed with the seed's low 15 bits and 0x49FC; the result must be 0, 1 or 2, or
        // the array access throws.
        index = index ^ (int) (seed & 0x7FFF) ^ 0x49FC;
        if (DECODED_NUMBERS[index] == null) {
            // The XOR result is truncated to its low 32 bits, and the boxed value stays cached for
            // later calls.
            DECODED_NUMBERS[index] = (int) (ENCODED_NUMBERS[index] ^ seed);
        }
        return DECODED_NUMBERS[index];
    }
}
