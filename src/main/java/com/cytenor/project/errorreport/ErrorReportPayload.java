package com.cytenor.project.errorreport;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

record ErrorReportPayload(
        int schemaVersion,
        String appVersion,
        String platform,
        String exceptionType,
        String stackTrace
) {
    static final int SCHEMA_VERSION = 1;

    private static final int MAX_DEPTH = 6;
    private static final int MAX_NODES = 16;
    private static final int MAX_SUPPRESSED_PER_NODE = 4;
    private static final int MAX_FRAMES_PER_NODE = 48;
    private static final int MAX_FRAMES_TOTAL = 160;
    private static final int MAX_STACK_TRACE_LENGTH = 48_000;
    private static final Pattern SAFE_VERSION;

    ErrorReportPayload {
        if (schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException(strings[0]);
        }
        appVersion = validatedVersion(appVersion);
        platform = validatedPlatform(platform);
        exceptionType = codeName(exceptionType, strings[1], true);
        stackTrace = Objects.requireNonNull(
                stackTrace,
                strings[2]
        );
        if (stackTrace.isBlank()
                || stackTrace.length() > MAX_STACK_TRACE_LENGTH
                || !stackTrace.equals(stackTrace.strip())) {
            throw new IllegalArgumentException(strings[3]);
        }
    }

    static ErrorReportPayload from(Throwable error, String appVersion, String platform) {
        Throwable root = Objects.requireNonNull(
                error,
                strings[4]
        );
        String exceptionType = codeName(root.getClass().getName(), strings[5], true);
        return new ErrorReportPayload(
                SCHEMA_VERSION,
                validatedVersion(appVersion),
                validatedPlatform(platform),
                exceptionType,
                safeStackTrace(root)
        );
    }

    static String platformDescription() {
        String operatingSystem = operatingSystem(
                System.getProperty(strings[6])
        );
        String architecture = architecture(
                System.getProperty(strings[7])
        );
        return operatingSystem + strings[8] + architecture;
    }

    private static String safeStackTrace(Throwable root) {
        StringBuilder builder = new StringBuilder(4_096);
        ReportBuilder report = new ReportBuilder(builder);
        appendThrowable(root, strings[9], 0, report);
        if (builder.isEmpty()) {
            return strings[10];
        }
        if (builder.charAt(builder.length() - 1) == '\n') {
            builder.setLength(builder.length() - 1);
        }
        return builder.toString();
    }

    private static void appendThrowable(
            Throwable error,
            String prefix,
            int depth,
            ReportBuilder report
    ) {
        if (error == null || depth > MAX_DEPTH || report.nodeCount >= MAX_NODES
                || !report.visited.add(error)) {
            return;
        }
        report.nodeCount++;
        if (!appendNode(error, prefix, report)) {
            return;
        }
        Throwable[] suppressed = error.getSuppressed();
        int suppressedLimit = Math.min(suppressed.length, MAX_SUPPRESSED_PER_NODE);
        for (int index = 0; index < suppressedLimit; index++) {
            appendSuppressed(suppressed[index], report);
        }
        appendThrowable(error.getCause(), strings[11], depth + 1, report);
    }

    private static void appendSuppressed(Throwable error, ReportBuilder report) {
        if (error == null || report.nodeCount >= MAX_NODES || !report.visited.add(error)) {
            return;
        }
        report.nodeCount++;
        appendNode(error, strings[12], report);
    }

    private static boolean appendNode(Throwable error, String prefix, ReportBuilder report) {
        String header = prefix + codeName(error.getClass().getName(), strings[5], true);
        if (!appendLine(report.builder, header)) {
            return false;
        }
        StackTraceElement[] frames = error.getStackTrace();
        int frameLimit = Math.min(frames.length, MAX_FRAMES_PER_NODE);
        for (int index = 0; index < frameLimit && report.frameCount < MAX_FRAMES_TOTAL; index++) {
            if (!appendLine(
                    report.builder,
                    strings[13] + safeFrame(frames[index])
            )) {
                return false;
            }
            report.frameCount++;
        }
        if (frames.length > frameLimit && report.frameCount < MAX_FRAMES_TOTAL) {
            appendLine(report.builder, strings[14]);
        }
        return true;
    }

    private static String safeFrame(StackTraceElement frame) {
        String type = codeName(frame.getClassName(), strings[15], true);
        String method = methodName(frame.getMethodName());
        if (frame.isNativeMethod()) {
            return type + "" + method
                    + strings[16];
        }
        String file = sourceFile(frame.getFileName());
        if (file == null) {
            return type + "" + method
                    + strings[17];
        }
        if (frame.getLineNumber() >= 0) {
            return type
                    + ""
                    + method
                    + ""
                    + file
                    + ""
                    + frame.getLineNumber()
                    + "";
        }
        return type
                + ""
                + method
                + ""
                + file
                + "";
    }

    private static String sourceFile(String fileName) {
        if (fileName == null || fileName.length() > 128 || fileName.contains("")
                || fileName.contains("") || fileName.contains(strings[18])
                || !fileName.endsWith(strings[19])) {
            return null;
        }
        String stem = fileName.substring(0, fileName.length() - strings[20].length());
        return javaIdentifier(stem, false) ? fileName : null;
    }

    private static String codeName(String value, String fallback, boolean allowDottedName) {
        if (value == null || value.length() > 256 || !javaIdentifier(value, allowDottedName)) {
            return fallback;
        }
        return value;
    }

    private static String methodName(String value) {
        if (strings[21].equals(value) || strings[22].equals(value)) {
            return value;
        }
        return codeName(value, strings[23], false);
    }

    private static boolean javaIdentifier(String value, boolean allowDottedName) {
        boolean firstIdentifierCharacter = true;
        int index = 0;
        while (index < value.length()) {
            int codePoint = value.codePointAt(index);
            if (Character.isISOControl(codePoint)
                    || Character.getType(codePoint) == Character.FORMAT) {
                return false;
            }
            if (allowDottedName && codePoint == '.') {
                if (firstIdentifierCharacter) {
                    return false;
                }
                firstIdentifierCharacter = true;
            } else if (firstIdentifierCharacter) {
                if (!Character.isJavaIdentifierStart(codePoint)) {
                    return false;
                }
                firstIdentifierCharacter = false;
            } else if (!Character.isJavaIdentifierPart(codePoint)) {
                return false;
            }
            index += Character.charCount(codePoint);
        }
        return !firstIdentifierCharacter;
    }

    private static String boundedToken(String value, String fallback, int maxLength) {
        if (value == null) {
            return fallback;
        }
        String stripped = value.strip();
        if (stripped.isEmpty() || stripped.length() > maxLength
                || stripped.chars().anyMatch(ErrorReportPayload::unsafeCharacter)) {
            return fallback;
        }
        return stripped;
    }

    private static String validatedPlatform(String value) {
        if (value == null) {
            return strings[24];
        }
        if (value.matches(strings[25])) {
            return value;
        }
        return strings[26];
    }

    private static String validatedVersion(String value) {
        String version = boundedToken(value, strings[27], 80);
        if (SAFE_VERSION.matcher(version).matches()) {
            return version;
        }
        return strings[28];
    }

    private static boolean unsafeCharacter(int codePoint) {
        return Character.isISOControl(codePoint) || codePoint == '/' || codePoint == '\\';
    }

    private static String operatingSystem(String rawValue) {
        String value = Objects.requireNonNullElse(rawValue, "").toLowerCase(Locale.ROOT);
        if (value.contains(strings[29])) {
            return strings[30];
        }
        if (value.contains(strings[31]) || value.contains(strings[32])) {
            return strings[33];
        }
        if (value.contains(strings[34])) {
            return strings[35];
        }
        if (value.contains(strings[36])) {
            return strings[37];
        }
        return strings[38];
    }

    private static String architecture(String rawValue) {
        String value = Objects.requireNonNullElse(rawValue, "").toLowerCase(Locale.ROOT);
        if (value.equals(strings[39]) || value.equals(strings[40])) {
            return strings[50];
        }
        if (value.equals(strings[41]) || value.equals(strings[42])) {
            return strings[51];
        }
        if (value.equals(strings[43]) || value.equals(strings[44]) || value.equals(strings[45])
                || value.equals(strings[46]) || value.equals(strings[47])) {
            return strings[52];
        }
        if (value.equals(strings[48]) || value.equals(strings[49])) {
            return strings[53];
        }
        return strings[54];
    }

    private static boolean appendLine(StringBuilder builder, String line) {
        if (builder.length() >= MAX_STACK_TRACE_LENGTH) {
            return false;
        }
        int remaining = MAX_STACK_TRACE_LENGTH - builder.length();
        if (line.length() + 1 <= remaining) {
            builder.append(line).append('\n');
            return true;
        }
        String suffix = strings[55];
        if (suffix.length() > remaining || builder.toString().endsWith(suffix)) {
            return false;
        }
        builder.append(suffix);
        return false;
    }

    private static final class ReportBuilder {
        private final StringBuilder builder;
        private final Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        private int nodeCount;
        private int frameCount;

        private ReportBuilder(StringBuilder builder) {
            this.builder = builder;
        }
    }

    private static final String[] strings;

    // Decodes the string table block by block from two encoded texts.
    static {
        String[] decoded = new String[57];
        java.util.Arrays.fill(decoded, "");
        int decodedIndex = 0;
        String text = "";
        int textLength = "".length();
        char blockSize = '\u001f';
        int textOffset = -1;
        boolean lastText = false;
        while (true) {
            if (textLength == 0) break;
            textOffset++;
            String block = text.substring(textOffset, textOffset + blockSize);
            decoded[decodedIndex++] = decode(14, toKeyChars(block));
            if ((textOffset += blockSize) < textLength) {
                blockSize = text.charAt(textOffset);
                continue;
            }
            if (lastText) {
                break;
            }
            text = "";
            textLength = "".length();
            blockSize = '\u000f';
            textOffset = -1;
            lastText = true;
        }
        strings = decoded;
        SAFE_VERSION = Pattern.compile(strings[56]);
    }

    private static char[] toKeyChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x23;
        }
        return chars;
    }

    private static String decode(int key, char[] characters) {
        int length = characters.length;
        for (int index = 0; index < length; index++) {
            int mask = switch (index % 7) {
                case 0 -> 0x12;
                case 1 -> 0x0f;
                case 2 -> 0x3f;
                case 3 -> 0x4c;
                case 4 -> 0x67;
                case 5 -> 0x02;
                default -> 0x23;
            };
            characters[index] ^= (char) (key ^ mask);
        }
        return new String(characters).intern();
    }
}
