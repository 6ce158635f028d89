package com.cytenor.project.export;

import com.cytenor.engine.api.search.SearchSolution;
import com.cytenor.expression.export.ExpressionExporter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public final class SolutionExportService {

    private final ExpressionExporter expressionExporter = new ExpressionExporter();

    private final SolutionSourceWriter sourceWriter = new SolutionSourceWriter();

    private final SolutionWorkbookExporter workbookExporter = new SolutionWorkbookExporter();

    private final ObjectMapper objectMapper = JsonMapper.builder()
            .addModule(new Jdk8Module())
            .addModule(new JavaTimeModule())
            .build();

    public void export(
            List<SearchSolution> solutions,
            SolutionExportFormat format,
            Path target
    ) throws IOException {
        final List<SearchSolution> copy =
                List.copyOf(Objects.requireNonNull(solutions, strings[0]));

        if (copy.isEmpty()) {
            throw new IllegalArgumentException(strings[1]);
        }

        Objects.requireNonNull(format, strings[2]);
        Objects.requireNonNull(target, strings[3]);

        SafeFileWriter.write(
                target,
                path -> {
                    switch (format) {
                        case PLAIN_TEXT -> writePlainText(copy, path);

                        case CSV -> writeCsv(copy, path);

                        case JSON -> writeJson(copy, path);

                        case LATEX -> writeLatex(copy, path);

                        case EXCEL -> workbookExporter.writeWorkbook(copy, path);

                        case PYTHON,
                             R,
                             JULIA,
                             MATLAB,
                             OCTAVE,
                             SAS,
                             WOLFRAM,
                             C,
                             CPP,
                             FORTRAN,
                             JAVA,
                             KOTLIN,
                             SWIFT,
                             PHP,
                             CSHARP,
                             RUST,
                             GO,
                             JAVASCRIPT,
                             TYPESCRIPT,
                             LUA,
                             VBA,
                             POSTGRESQL,
                             IEC_61131_ST,
                             C_CPP -> sourceWriter.export(
                                     copy,
                                     format.language().orElseThrow(),
                                     path
                             );
                    }
                }
        );
    }

    private void writePlainText(
            List<SearchSolution> solutions,
            Path target
    ) throws IOException {
        try (BufferedWriter writer =
                     Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
            for (SearchSolution solution : solutions) {
                writer.write(
                        strings[4].formatted(
                                expressionExporter.toText(solution.expression()),
                                solution.complexity(),
                                Double.toString(solution.trainingObjective()),
                                solution.testObjective()
                                        .map(Object::toString)
                                        .orElse("")
                        )
                );
                writer.newLine();
            }
        }
    }

    private void writeCsv(
            List<SearchSolution> solutions,
            Path target
    ) throws IOException {
        final Set<String> diagnosticNames = new TreeSet<>();

        solutions.forEach(
                solution -> diagnosticNames.addAll(solution.diagnostics().keySet())
        );

        try (BufferedWriter writer =
                     Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
            writer.write(strings[5]);

            for (String name : diagnosticNames) {
                writer.write(',');
                writer.write(quote(name));
            }

            writer.newLine();

            for (SearchSolution solution : solutions) {
                writer.write(quote(solution.id().toString()));
                writer.write(',');
                writer.write(Integer.toString(solution.complexity()));
                writer.write(',');
                writer.write(Double.toString(solution.trainingObjective()));
                writer.write(',');
                writer.write(
                        solution.testObjective()
                                .map(Object::toString)
                                .orElse("")
                );
                writer.write(',');
                writer.write(
                        quote(expressionExporter.toText(solution.expression()))
                );

                for (String name : diagnosticNames) {
                    writer.write(',');

                    final Double value =
                            solution.diagnostics().get(name);

                    if (value != null) {
                        writer.write(Double.toString(value));
                    }
                }

                writer.newLine();
            }
        }
    }

    private void writeJson(
            List<SearchSolution> solutions,
            Path target
    ) throws IOException {
        final List<SolutionJson> payload =
                solutions.stream()
                        .map(
                                solution -> new SolutionJson(
                                        solution.id().toString(),
                                        expressionExporter.toText(solution.expression()),
                                        expressionExporter.toUnicode(solution.expression()),
                                        expressionExporter.toLatex(solution.expression()),
                                        solution.complexity(),
                                        solution.trainingObjective(),
                                        solution.testObjective().orElse(null),
                                        solution.diagnostics(),
                                        solution.evaluatedCandidate(),
                                        solution.warnings()
                                )
                        )
                        .toList();

        objectMapper.writerWithDefaultPrettyPrinter()
                .writeValue(target.toFile(), payload);
    }

    private void writeLatex(
            List<SearchSolution> solutions,
            Path target
    ) throws IOException {
        try (BufferedWriter writer =
                     Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
            writer.write(strings[6]);
            writer.newLine();
            writer.write(strings[7]);
            writer.newLine();
            writer.write(strings[8]);
            writer.newLine();

            for (int index = 0; index < solutions.size(); index++) {
                final SearchSolution solution = solutions.get(index);

                writer.write(
                        strings[9].formatted(
                                index + 1,
                                solution.complexity(),
                                solution.trainingObjective()
                        )
                );
                writer.newLine();

                writer.write(strings[10]);

                writer.write(
                        expressionExporter.toLatex(solution.expression())
                );

                writer.write(strings[11]);
                writer.newLine();
            }

            writer.write(strings[12]);
            writer.newLine();
        }
    }

    private static String quote(String text) {
        return "" + text.replace("", strings[13]) + "";
    }

    private record SolutionJson(
            String id,
            String formula,
            String unicodeFormula,
            String latex,
            int complexity,
            double trainingObjective,
            Double testObjective,
            Map<String, Double> diagnostics,
            long evaluatedCandidate,
            List<String> warnings
    ) {
    }

    private static final String[] strings;

    // Decodes the string table from its length-prefixed encoded chunks.
    static {
        final String[] decoded = new String[14];
        java.util.Arrays.fill(decoded, "");
        int index = 0;
        String encoded = "";
        int length = "".length();
        char chunkLength = '\t';
        int cursor = -1;
        outer:
        while (true) {
            if (length == 0) { strings = decoded; break; }
            int key = 6;
            cursor++;
            String chunk = encoded.substring(cursor, cursor + chunkLength);
            int stage = -1;
            while (true) {
                final String plain = decodeString(key, toDecodeChars(chunk));
                switch (stage) {
                    case 0:
                        decoded[index++] = plain;
                        if ((cursor += chunkLength) < length) {
                            chunkLength = encoded.charAt(cursor);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[index++] = plain;
                        if ((cursor += chunkLength) < length) {
                            chunkLength = encoded.charAt(cursor);
                            continue outer;
                        }
                        encoded = "";
                        length = "".length();
                        chunkLength = '\u000e';
                        cursor = -1;
                        break;
                }
                key = 49;
                cursor++;
                chunk = encoded.substring(cursor, cursor + chunkLength);
                stage = 0;
            }
        }
    }

    private static char[] toDecodeChars(String string) {
        final char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x15;
        }
        return chars;
    }

    private static String decodeString(int cipher, char[] chars) {
        final int length = chars.length;
        int i = 0;

        while (true) {
            if (length <= i) {
                return new String(chars).intern();
            }
            chars[i] = (char) (chars[i] ^ cipher ^ switch (i % 7) {
                case 0 -> 111;
                case 1 -> 126;
                case 2 -> 48;
                case 3 -> 114;
                case 4 -> 3;
                case 5 -> 15;
                default -> 21;
            });
            i++;
        }
    }
}
