package com.cytenor.project.export;

import com.cytenor.expression.export.ExpressionExporter;
import com.cytenor.expression.parse.ExpressionParser;
import com.cytenor.expression.Expression;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Seed-formula files stored as one expression per line.
 */
public final class SeedFormulaFile {

    private static final int MAX_LINE_LENGTH = 1_000_000;

    /**
     * Reads non-empty lines as formulas and records syntax failures
     * separately.
     */
    public SeedFormulaImportResult readSeedFormulas(
            Path path,
            Set<String> variables
    ) throws IOException {
        Objects.requireNonNull(path, MESSAGES[0]);

        ExpressionParser parser = new ExpressionParser(Set.copyOf(
                Objects.requireNonNull(variables, MESSAGES[1])
        ));
        List<Expression> formulas = new ArrayList<>();
        List<SeedFormulaImportResult.SeedFormulaFailure> failures =
                new ArrayList<>();
        long lineNumber = 0;
        String line;

        try (java.io.BufferedReader reader = Files.newBufferedReader(
                path, StandardCharsets.UTF_8
        )) {
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                String trimmed = line.strip();
                if (trimmed.isEmpty() || trimmed.startsWith("")) {
                    continue;
                }
                if (trimmed.length() > MAX_LINE_LENGTH) {
                    failures.add(new SeedFormulaImportResult.SeedFormulaFailure(
                            lineNumber,
                            trimmed.substring(0, 120),
                            MESSAGES[2]
                    ));
                    continue;
                }
                try {
                    formulas.add(parser.parse(trimmed));
                } catch (IllegalArgumentException exception) {
                    failures.add(new SeedFormulaImportResult.SeedFormulaFailure(
                            lineNumber,
                            trimmed,
                            Objects.requireNonNullElse(
                                    exception.getMessage(),
                                    MESSAGES[3]
                            )
                    ));
                }
            }
        }
        return new SeedFormulaImportResult(formulas, failures);
    }

    /** Writes one exported expression per line. */
    public void writeExpressions(
            List<Expression> expressions,
            Path path
    ) throws IOException {
        List<Expression> values = List.copyOf(Objects.requireNonNull(
                expressions, MESSAGES[4]
        ));
        ExpressionExporter exporter = new ExpressionExporter();
        SafeFileWriter.write(path, target -> {
            try (var writer = Files.newBufferedWriter(
                    target, StandardCharsets.UTF_8
            )) {
                for (Expression value : values) {
                    writer.write(exporter.exportText(value));
                    writer.newLine();
                }
            }
        });
    }

    private static final String[] MESSAGES;

    // Decodes the string table from length-prefixed encoded chunks.
    static {
        String[] decoded = new String[5];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String encoded = "";
        int length = ""
                .length();
        char chunkLength = '\u0004';
        int index = -1;
        outer:
        while (true) {
            if (length == 0) { MESSAGES = decoded; break; }
            int key = 82;
            index++;
            String chunk = encoded.substring(index, index + chunkLength);
            int stage = -1;
            while (true) {
                String value = decodeString(key, toDecodeChars(chunk));
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((index += chunkLength) < length) {
                            chunkLength = encoded.charAt(index);
                            break;
                        }
                        MESSAGES = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((index += chunkLength) < length) {
                            chunkLength = encoded.charAt(index);
                            continue outer;
                        }
                        encoded = "";
                        length = ""
                                .length();
                        chunkLength = '\u001b';
                        index = -1;
                        break;
                }
                key = 57;
                index++;
                chunk = encoded.substring(index, index + chunkLength);
                stage = 0;
            }
        }
    }

    private static char[] toDecodeChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) {
            c[0] ^= 70;
        }
        return c;
    }

    private static String decodeString(int k, char[] data) {
        int a = data.length;
        int i = 0;
        while (i < a) {
            switch (i % 7) {
                case 0: data[i] = (char) (data[i] ^ k ^ 68); break;
                case 1: data[i] = (char) (data[i] ^ k ^ 9); break;
                case 2: data[i] = (char) (data[i] ^ k ^ 111); break;
                case 3: data[i] = (char) (data[i] ^ k ^ 51); break;
                case 4: data[i] = (char) (data[i] ^ k ^ 74); break;
                case 5: data[i] = (char) (data[i] ^ k ^ 38); break;
                default: data[i] = (char) (data[i] ^ k ^ 70); break;
            }
            i++;
        }
        return new String(data).intern();
    }
}
