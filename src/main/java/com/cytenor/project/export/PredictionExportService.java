package com.cytenor.project.export;

import com.cytenor.domain.dataset.DatasetSnapshot;
import com.cytenor.project.prediction.PredictionResult;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Exports source rows plus a caller-selected set of independent variables and model columns. */
public final class PredictionExportService {
    private static final String[] STRINGS;

    // Decodes the packed string table (two packed parts with their own keys).
    static {
        String[] decoded = new String[7];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String packed = "";
        int length = ""
                .length();
        char chunkLength = '\u0007';
        int position = -1;
        int key = 111;
        boolean secondPart = false;
        while (true) {
            if (length == 0) break;
            position++;
            decoded[count++] = decrypt(key, mask(packed.substring(position, position + chunkLength)));
            if ((position += chunkLength) < length) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondPart)
                break;
            secondPart = true;
            packed = "";
            length = ""
                    .length();
            chunkLength = '(';
            position = -1;
            key = 84;
        }
        STRINGS = decoded;
    }

    public void exportPredictions(
            DatasetSnapshot snapshot,
            List<UUID> independentColumnIds,
            List<PredictionColumn> predictionColumns,
            Path path)
            throws IOException {
        Objects.requireNonNull(snapshot, STRINGS[0]);
        List<UUID> inputs = List.copyOf(Objects.requireNonNull(independentColumnIds, STRINGS[1]));
        List<PredictionColumn> outputs = List.copyOf(Objects.requireNonNull(predictionColumns, STRINGS[2]));
        if (outputs.isEmpty())
            throw new IllegalArgumentException(STRINGS[3]);
        Set<String> labels = new HashSet<>();
        outputs.forEach(column -> {
            if (!column.result().getSourceId().equals(snapshot.id())
                    || column.result().size() != snapshot.rowCount())
                throw new IllegalArgumentException(STRINGS[5]);
            if (!labels.add(column.label()))
                throw new IllegalArgumentException(STRINGS[6]);
        });
        List<Integer> columnIndexes = inputs.stream().map(snapshot::columnIndex).toList();
        SafeFileWriter.write(path, target -> {
            try (BufferedWriter writer = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
                for (int index = 0; index < columnIndexes.size(); index++) {
                    if (index > 0)
                        writer.write(',');
                    writer.write(escapeCsvField(snapshot
                            .columns()
                            .get(columnIndexes.get(index))
                            .displayName()));
                }
                for (PredictionColumn output : outputs) {
                    if (!columnIndexes.isEmpty() || output != outputs.getFirst())
                        writer.write(',');
                    writer.write(escapeCsvField(output.label()));
                }
                writer.newLine();
                for (long row = 0; row < snapshot.rowCount(); row++) {
                    boolean first = true;
                    for (int column : columnIndexes) {
                        if (!first)
                            writer.write(',');
                        first = false;
                        writeNumber(
                                writer, snapshot.data().get(column).valueAt(row));
                    }
                    for (PredictionColumn output : outputs) {
                        if (!first)
                            writer.write(',');
                        first = false;
                        writeNumber(writer, output.result().valueAt(row));
                    }
                    writer.newLine();
                }
            }
        });
    }

    private static void writeNumber(BufferedWriter writer, double value) throws IOException {
        if (Double.isFinite(value))
            writer.write(Double.toString(value));
    }

    private static String escapeCsvField(String value) {
        return "" + value.replace("", STRINGS[4]) + "";
    }

    private static char[] mask(String packed) {
        char[] chars = packed.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x2c;
        }
        return chars;
    }

    private static String decrypt(int key, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int mix;
            switch (index % 7) {
                case 0:
                    mix = 127;
                    break;
                case 1:
                    mix = 26;
                    break;
                case 2:
                    mix = 81;
                    break;
                case 3:
                    mix = 56;
                    break;
                case 4:
                    mix = 112;
                    break;
                case 5:
                    mix = 47;
                    break;
                default:
                    mix = 44;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mix));
        }
        return new String(chars).intern();
    }

    public record PredictionColumn(String label, PredictionResult result) {
        private static final String[] STRINGS;

        // Decodes the packed string table.
        static {
            String[] decoded = new String[2];
            java.util.Arrays.fill(decoded, "");
            int count = 0;
            String packed = "";
            int length = ""
                    .length();
            char chunkLength = '"';
            int position = -1;
            while (true) {
                if (length == 0) break;
                position++;
                decoded[count++] = decrypt(65, mask(packed.substring(position, position + chunkLength)));
                if ((position += chunkLength) >= length)
                    break;
                chunkLength = packed.charAt(position);
            }
            STRINGS = decoded;
        }

        public PredictionColumn(String label, PredictionResult result) {
            if (label == null || label.isBlank())
                throw new IllegalArgumentException(STRINGS[0]);
            this.label = label.strip();
            this.result =
                    Objects.requireNonNull(result, STRINGS[1]);
        }

        private static char[] mask(String packed) {
            char[] chars = packed.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x31;
            }
            return chars;
        }

        private static String decrypt(int key, char[] chars) {
            for (int index = 0; index < chars.length; index++) {
                int mix;
                switch (index % 7) {
                    case 0:
                        mix = 57;
                        break;
                    case 1:
                        mix = 103;
                        break;
                    case 2:
                        mix = 121;
                        break;
                    case 3:
                        mix = 13;
                        break;
                    case 4:
                        mix = 75;
                        break;
                    case 5:
                        mix = 60;
                        break;
                    default:
                        mix = 49;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mix));
            }
            return new String(chars).intern();
        }
    }
}
