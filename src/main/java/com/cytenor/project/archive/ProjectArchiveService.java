package com.cytenor.project.archive;

import com.cytenor.data.column.ChunkedColumn;
import com.cytenor.data.column.ChunkedRowMapping;
import com.cytenor.data.fingerprint.FingerprintCalculator;
import com.cytenor.domain.dataset.ColumnChunk;
import com.cytenor.domain.dataset.ColumnMetadata;
import com.cytenor.domain.dataset.ColumnData;
import com.cytenor.domain.dataset.DatasetFingerprint;
import com.cytenor.domain.dataset.DatasetSnapshot;
import com.cytenor.domain.dataset.ImportConfiguration;
import com.cytenor.domain.dataset.RowMapping;
import com.cytenor.engine.api.search.SearchCheckpoint;
import com.cytenor.project.export.SafeFileWriter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class ProjectArchiveService {

    public static final int formatRevision = 1;

    private static final int magicNumber = 0x45514453;
    private static final int formatVersion = 1;
    private static final long maxEntryBytes = 32L * 1_024L * 1_024L;
    private static final long maxLineLength = 4L * 1_024L * 1_024L;
    private static final long maxCellCount = 250_000_000L;
    private static final int maxEntryCount = 10_000;

    private final ObjectMapper mapper = JsonMapper.builder()
            .addModule(new Jdk8Module())
            .addModule(new JavaTimeModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();

    private static String applicationVersion;

    public void save(final Path path, final ProjectDocument document) throws IOException {
        Objects.requireNonNull(path, stringTable[0]);
        Objects.requireNonNull(document, stringTable[1]);

        final Path target = path.toAbsolutePath().normalize();
        writeAtomically(target, temporary -> writeArchive(temporary, target, document));
    }

    /**
     * Runs the body on a temporary file beside the absolute, normalized target, then moves it over
     * the target; the temporary file is deleted when the body or the move fails.
     */
    public static void writeAtomically(final Path target, final SafeFileWriter.Body body) throws IOException {
        final Path parent = target.getParent();
        if (parent == null) {
            throw new IOException(stringTable[2]);
        }
        Files.createDirectories(parent);
        final Path temporary = Files.createTempFile(parent, target.getFileName() + "", stringTable[3]);
        boolean complete = false;
        try {
            body.write(temporary);
            moveAtomically(temporary, target);
            complete = true;
        } finally {
            if (!complete) {
                Files.deleteIfExists(temporary);
            }
        }
    }

    public ProjectLoadResult load(final Path path) throws IOException {
        Objects.requireNonNull(path, stringTable[4]);
        final Path archive = path.toAbsolutePath().normalize();
        final List<String> messages = new ArrayList<>();

        try (ZipFile zip = new ZipFile(archive.toFile(), StandardCharsets.UTF_8)) {
            if (zip.size() > maxEntryCount) {
                throw new ProjectArchiveException(stringTable[5]);
            }
            final ManifestDto manifest = readJsonEntry(zip, stringTable[6], ManifestDto.class, true);
            if (!stringTable[7].equals(manifest.format())) {
                throw new ProjectArchiveException(stringTable[8]);
            }
            if (manifest.schemaVersion() > formatRevision) {
                throw new ProjectArchiveException(stringTable[9] + manifest.schemaVersion() + stringTable[10]);
            }
            if (manifest.schemaVersion() < formatRevision) {
                throw new ProjectArchiveException(stringTable[11] + manifest.schemaVersion());
            }

            final ProjectDto project = readJsonEntry(zip, stringTable[12], ProjectDto.class, true);
            final JsonNode searchSettings = readOptionalTree(zip, stringTable[13])
                    .orElseGet(mapper::createObjectNode);
            final ProjectLayout layout = readOptionalJsonEntry(zip, stringTable[14], ProjectLayout.class)
                    .orElseGet(ProjectLayout::defaults);
            final List<PersistedSolution> solutions = readSolutions(zip, messages);
            final Optional<SearchCheckpoint> checkpoint = readCheckpoint(zip, messages);

            Optional<DatasetSnapshot> dataset = Optional.empty();
            Optional<Path> datasetReference = Optional.empty();
            Optional<DatasetFingerprint> referenceFingerprint = Optional.empty();
            switch (project.datasetAttachment()) {
                case EMBEDDED -> dataset = Optional.of(readDataset(zip));
                case REFERENCE -> {
                    if (project.datasetReference() == null || project.referenceFingerprint() == null) {
                        throw new ProjectArchiveException(stringTable[15]);
                    }
                    final Path reference = Path.of(project.datasetReference());
                    final Path resolved = reference.isAbsolute()
                            ? reference.normalize()
                            : archive.getParent().resolve(reference).normalize();
                    datasetReference = Optional.of(resolved);
                    referenceFingerprint = Optional.of(project.referenceFingerprint());
                    verifySourceFingerprint(resolved, project.referenceFingerprint(), messages);
                }
                case NONE -> {
                }
            }
            final ProjectDocument document = new ProjectDocument(
                    project.id(), project.name(), project.createdAt(), project.modifiedAt(),
                    project.datasetAttachment(), dataset, datasetReference, referenceFingerprint,
                    searchSettings, solutions, layout, checkpoint);
            return new ProjectLoadResult(document, messages);
        } catch (final ProjectArchiveException exception) {
            throw exception;
        } catch (final IOException exception) {
            throw exception;
        } catch (final RuntimeException exception) {
            throw new ProjectArchiveException(stringTable[16], exception);
        }
    }

    public ObjectMapper copyMapper() {
        return mapper.copy();
    }

    private void writeArchive(
            final Path temporary,
            final Path target,
            final ProjectDocument document) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temporary), StandardCharsets.UTF_8)) {
            writeJsonEntry(zip, stringTable[17], new ManifestDto(stringTable[18], formatRevision,
                    Instant.now(), stringTable[19]));
            String datasetReference = null;
            if (document.datasetAttachment() == DatasetAttachment.REFERENCE) {
                datasetReference = relativePath(target.getParent(), document.datasetReference().orElseThrow());
            }
            writeJsonEntry(zip, stringTable[20], new ProjectDto(
                    document.id(), document.name(), document.createdAt(), document.modifiedAt(),
                    document.datasetAttachment(), datasetReference,
                    document.referenceFingerprint().orElse(null)));
            writeJsonEntry(zip, stringTable[21], document.searchSettings());
            writeJsonEntry(zip, stringTable[22], document.layout());
            writeSolutions(zip, document.solutions());
            if (document.datasetAttachment() == DatasetAttachment.EMBEDDED) {
                writeDataset(zip, document.dataset().orElseThrow());
            }
            if (document.checkpoint().isPresent()) {
                writeCheckpoint(zip, document.checkpoint().orElseThrow());
            }
        }
    }

    private void writeDataset(
            final ZipOutputStream zip,
            final DatasetSnapshot dataset) throws IOException {
        final long cellCount;
        try {
            cellCount = Math.multiplyExact(dataset.rowCount(), (long) dataset.columns().size());
        } catch (final ArithmeticException exception) {
            throw new IOException(stringTable[23], exception);
        }
        if (cellCount > maxCellCount) {
            throw new IOException(stringTable[24]);
        }
        writeJsonEntry(zip, stringTable[25], new DatasetDto(
                dataset.id(), dataset.sourcePath().map(Path::toString).orElse(null),
                dataset.fingerprint(), dataset.rowCount(), dataset.columns(),
                dataset.missingValueCount(), dataset.invalidValueCount(),
                dataset.importConfiguration(), dataset.createdAt(),
                dataset.originalRowMapping().isPresent()));
        zip.putNextEntry(new ZipEntry(stringTable[26]));
        final DataOutputStream output = new DataOutputStream(zip);
        output.writeInt(magicNumber);
        output.writeInt(formatVersion);
        output.writeInt(dataset.data().size());
        output.writeLong(dataset.rowCount());
        for (final ColumnData column : dataset.data()) {
            for (int chunkIndex = 0; chunkIndex < column.chunkCount(); chunkIndex++) {
                final ColumnChunk vector = column.chunk(chunkIndex);
                for (int row = 0; row < vector.size(); row++) {
                    output.writeLong(Double.doubleToRawLongBits(vector.get(row)));
                }
            }
        }
        output.writeBoolean(dataset.originalRowMapping().isPresent());
        if (dataset.originalRowMapping().isPresent()) {
            final RowMapping mapping = dataset.originalRowMapping().orElseThrow();
            for (long row = 0L; row < mapping.size(); row++) {
                output.writeLong(mapping.originalRow(row));
            }
        }
        output.flush();
        zip.closeEntry();
    }

    private DatasetSnapshot readDataset(final ZipFile zip) throws IOException {
        final DatasetDto manifest = readJsonEntry(zip, stringTable[27], DatasetDto.class, true);
        if (manifest.rowCount() < 0L || manifest.columns().isEmpty()) {
            throw new ProjectArchiveException(stringTable[28]);
        }
        final long cellCount;
        try {
            cellCount = Math.multiplyExact(manifest.rowCount(), (long) manifest.columns().size());
        } catch (final ArithmeticException exception) {
            throw new ProjectArchiveException(stringTable[29], exception);
        }
        if (cellCount > maxCellCount) {
            throw new ProjectArchiveException(stringTable[30]);
        }
        final ZipEntry entry = getRequiredEntry(zip, stringTable[31]);
        try (DataInputStream input = new DataInputStream(zip.getInputStream(entry))) {
            if (input.readInt() != magicNumber || input.readInt() != formatVersion
                    || input.readInt() != manifest.columns().size()
                    || input.readLong() != manifest.rowCount()) {
                throw new ProjectArchiveException(stringTable[32]);
            }
            final List<ColumnData> columns = new ArrayList<>(manifest.columns().size());
            for (int index = 0; index < manifest.columns().size(); index++) {
                final ChunkedColumn.Builder builder = ChunkedColumn.builder();
                for (long row = 0L; row < manifest.rowCount(); row++) {
                    builder.append(Double.longBitsToDouble(input.readLong()));
                }
                columns.add(builder.build());
            }
            final boolean hasMapping = input.readBoolean();
            Optional<RowMapping> mapping = Optional.empty();
            if (hasMapping) {
                final ChunkedRowMapping.Builder builder = new ChunkedRowMapping.Builder();
                for (long row = 0L; row < manifest.rowCount(); row++) {
                    builder.append(input.readLong());
                }
                mapping = Optional.of(builder.build());
            }
            if (manifest.hasOriginalRowMapping() != hasMapping) {
                throw new ProjectArchiveException(stringTable[33]);
            }
            final String fingerprint = FingerprintCalculator.contentSha256(manifest.columns(), columns);
            if (!fingerprint.equals(manifest.fingerprint().contentSha256())) {
                throw new ProjectArchiveException(stringTable[34]);
            }
            return new DatasetSnapshot(manifest.id(), Optional.ofNullable(manifest.sourcePath()).map(Path::of),
                    manifest.fingerprint(), manifest.rowCount(), manifest.columns(), columns,
                    manifest.missingValueCount(), manifest.invalidValueCount(),
                    manifest.importConfiguration(), manifest.createdAt(), mapping);
        } catch (final EOFException exception) {
            throw new ProjectArchiveException(stringTable[35], exception);
        }
    }

    private void writeSolutions(
            final ZipOutputStream zip,
            final List<PersistedSolution> solutions) throws IOException {
        zip.putNextEntry(new ZipEntry(stringTable[36]));
        final BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(zip, StandardCharsets.UTF_8));
        for (final PersistedSolution solution : solutions) {
            writer.write(mapper.writeValueAsString(solution));
            writer.newLine();
        }
        writer.flush();
        zip.closeEntry();
    }

    private List<PersistedSolution> readSolutions(
            final ZipFile zip,
            final List<String> messages) throws IOException {
        final ZipEntry entry = zip.getEntry(stringTable[37]);
        if (entry == null) {
            return List.of();
        }
        final List<PersistedSolution> solutions = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8))) {
            long lineNumber = 0L;
            String line;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (line.length() > maxLineLength) {
                    throw new ProjectArchiveException(stringTable[38] + lineNumber + stringTable[39]);
                }
                if (line.isBlank()) {
                    continue;
                }
                try {
                    final PersistedSolution solution = mapper.readValue(line, PersistedSolution.class);
                    if (solution.schemaVersion() > formatRevision) {
                        messages.add(stringTable[40] + lineNumber + stringTable[41]);
                        continue;
                    }
                    solutions.add(solution);
                } catch (final JsonProcessingException | IllegalArgumentException exception) {
                    messages.add(stringTable[42] + lineNumber);
                }
            }
        }
        return List.copyOf(solutions);
    }

    private void writeCheckpoint(
            final ZipOutputStream zip,
            final SearchCheckpoint checkpoint) throws IOException {
        writeJsonEntry(zip, stringTable[43], new CheckpointDto(
                checkpoint.engineId(), checkpoint.engineVersion(), checkpoint.formatVersion(),
                checkpoint.createdAt(), checkpoint.metadata()));
        zip.putNextEntry(new ZipEntry(stringTable[44]));
        zip.write(checkpoint.payload());
        zip.closeEntry();
    }

    private Optional<SearchCheckpoint> readCheckpoint(
            final ZipFile zip,
            final List<String> messages) throws IOException {
        final ZipEntry metadata = zip.getEntry(stringTable[45]);
        final ZipEntry payload = zip.getEntry(stringTable[46]);
        if (metadata == null && payload == null) {
            return Optional.empty();
        }
        if (metadata == null || payload == null) {
            messages.add(stringTable[47]);
            return Optional.empty();
        }
        final CheckpointDto manifest = readJsonEntry(zip, stringTable[45], CheckpointDto.class, true);
        if (payload.getSize() > maxEntryBytes) {
            messages.add(stringTable[48]);
            return Optional.empty();
        }
        final byte[] bytes = readLimitedBytes(zip.getInputStream(payload), maxEntryBytes);
        return Optional.of(new SearchCheckpoint(
                manifest.engineId(), manifest.engineVersion(), manifest.formatVersion(),
                manifest.createdAt(), bytes, manifest.metadata()));
    }

    private static void verifySourceFingerprint(
            final Path source,
            final DatasetFingerprint expected,
            final List<String> messages) throws IOException {
        if (!Files.isRegularFile(source)) {
            messages.add(stringTable[49] + source);
            return;
        }
        final Optional<String> expectedDigest = expected.sourceFingerprint();
        if (expectedDigest.isEmpty()) {
            messages.add(stringTable[50]);
            return;
        }
        final MessageDigest digest = FingerprintCalculator.newSourceDigest();
        try (InputStream input = new DigestInputStream(Files.newInputStream(source), digest)) {
            input.transferTo(OutputStream.nullOutputStream());
        }
        final String actual = HexFormat.of().formatHex(digest.digest());
        if (!actual.equals(expectedDigest.orElseThrow())) {
            messages.add(stringTable[51]);
        }
    }

    private <T> T readJsonEntry(
            final ZipFile zip,
            final String name,
            final Class<T> type,
            final boolean required) throws IOException {
        final ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            if (required) {
                throw new ProjectArchiveException(stringTable[52] + name);
            }
            return null;
        }
        try {
            final byte[] bytes = readLimitedBytes(zip.getInputStream(entry), maxEntryBytes);
            return mapper.readValue(bytes, type);
        } catch (final JsonProcessingException | IllegalArgumentException exception) {
            throw new ProjectArchiveException(stringTable[53] + name + stringTable[54], exception);
        }
    }

    private <T> Optional<T> readOptionalJsonEntry(
            final ZipFile zip,
            final String name,
            final Class<T> type) throws IOException {
        return Optional.ofNullable(readJsonEntry(zip, name, type, false));
    }

    private Optional<JsonNode> readOptionalTree(
            final ZipFile zip,
            final String name) throws IOException {
        final ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            return Optional.empty();
        }
        try {
            final byte[] bytes = readLimitedBytes(zip.getInputStream(entry), maxEntryBytes);
            return Optional.of(mapper.readTree(bytes));
        } catch (final JsonProcessingException exception) {
            throw new ProjectArchiveException(stringTable[55] + name + stringTable[56], exception);
        }
    }

    private void writeJsonEntry(
            final ZipOutputStream zip,
            final String name,
            final Object value) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(value));
        zip.closeEntry();
    }

    private static byte[] readLimitedBytes(
            final InputStream input,
            final long maximumBytes) throws IOException {
        try (InputStream stream = input) {
            final byte[] bytes = stream.readNBytes(Math.toIntExact(maximumBytes + 1L));
            if (bytes.length > maximumBytes) {
                throw new ProjectArchiveException(stringTable[57]);
            }
            return bytes;
        }
    }

    private static ZipEntry getRequiredEntry(
            final ZipFile zip,
            final String name) throws ProjectArchiveException {
        final ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            throw new ProjectArchiveException(stringTable[58] + name);
        }
        return entry;
    }

    private static String relativePath(final Path archiveParent, final Path source) {
        final Path normalizedSource = source.toAbsolutePath().normalize();
        try {
            return archiveParent.toAbsolutePath().normalize().relativize(normalizedSource).toString();
        } catch (final IllegalArgumentException exception) {
            return normalizedSource.toString();
        }
    }

    private static void moveAtomically(final Path source, final Path target) throws IOException {
        try {
            Files.move(source, target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (final AtomicMoveNotSupportedException exception) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void setApplicationVersion(String version) {
        applicationVersion = version;
    }

    public static String getApplicationVersion() {
        return applicationVersion;
    }

    public static String currentState() {
        return applicationVersion;
    }

    private static final String[] stringTable;

    // Decodes the encoded string table in two passes with different keys.
    static {
        final String[] decoded = new String[59];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        setApplicationVersion("");
        String encoded = "";
        int length = "".length();
        char segmentLength = '\u0006';
        int offset = -1;
        outer:
        while (true) {
            if (length == 0) { stringTable = decoded; break; }
            int key = 46;
            offset++;
            String segment = encoded.substring(offset, offset + segmentLength);
            int pass = -1;
            while (true) {
                final String value = decode(key, toChars(segment));
                switch (pass) {
                    case 0:
                        decoded[count++] = value;
                        if ((offset += segmentLength) < length) {
                            segmentLength = encoded.charAt(offset);
                            break;
                        }
                        stringTable = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((offset += segmentLength) < length) {
                            segmentLength = encoded.charAt(offset);
                            continue outer;
                        }
                        encoded = "";
                        length = "".length();
                        segmentLength = '&';
                        offset = -1;
                        break;
                }
                key = 85;
                offset++;
                segment = encoded.substring(offset, offset + segmentLength);
                pass = 0;
            }
        }
    }

    private static char[] toChars(final String segment) {
        final char[] chars = segment.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x1a;
        }
        return chars;
    }

    private static String decode(final int key, final char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            final int mask = switch (index % 7) {
                case 0 -> 77;
                case 1 -> 107;
                case 2 -> 50;
                case 3 -> 88;
                case 4 -> 36;
                case 5 -> 40;
                default -> 26;
            };
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    private record ManifestDto(String format, int schemaVersion, Instant savedAt, String application) { }
    private record ProjectDto(UUID id, String name, Instant createdAt, Instant modifiedAt,
                              DatasetAttachment datasetAttachment, String datasetReference,
                              DatasetFingerprint referenceFingerprint) { }
    private record DatasetDto(UUID id, String sourcePath, DatasetFingerprint fingerprint, long rowCount,
                              List<ColumnMetadata> columns, long missingValueCount, long invalidValueCount,
                              ImportConfiguration importConfiguration, Instant createdAt, boolean hasOriginalRowMapping) { }
    private record CheckpointDto(String engineId, String engineVersion, int formatVersion,
                                 Instant createdAt, Map<String, String> metadata) { }
}
