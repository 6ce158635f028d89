package com.cytenor.project.archive;

import com.cytenor.domain.dataset.DatasetFingerprint;
import com.cytenor.domain.dataset.DatasetSnapshot;
import com.cytenor.engine.api.search.SearchCheckpoint;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Immutable representation of one project file. */
public record ProjectDocument(
        UUID id,
        String name,
        Instant createdAt,
        Instant modifiedAt,
        DatasetAttachment datasetAttachment,
        Optional<DatasetSnapshot> dataset,
        Optional<Path> datasetReference,
        Optional<DatasetFingerprint> referenceFingerprint,
        JsonNode searchSettings,
        List<PersistedSolution> solutions,
        ProjectLayout layout,
        Optional<SearchCheckpoint> checkpoint) {

    public ProjectDocument {
        id = Objects.requireNonNull(id, texts[0]);
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException(texts[1]);
        }
        name = name.strip();
        createdAt = Objects.requireNonNull(createdAt, texts[2]);
        modifiedAt = Objects.requireNonNull(modifiedAt, texts[3]);
        datasetAttachment = Objects.requireNonNull(datasetAttachment, texts[4]);
        dataset = Objects.requireNonNull(dataset, texts[5]);
        datasetReference = Objects.requireNonNull(datasetReference, texts[6]).map(Path::normalize);
        referenceFingerprint = Objects.requireNonNull(referenceFingerprint, texts[7]);
        searchSettings = Objects.requireNonNullElseGet(searchSettings, JsonNodeFactory.instance::objectNode).deepCopy();
        solutions = List.copyOf(Objects.requireNonNull(solutions, texts[8]));
        layout = Objects.requireNonNull(layout, texts[9]);
        checkpoint = Objects.requireNonNull(checkpoint, texts[10]);
        if (modifiedAt.isBefore(createdAt)) {
            throw new IllegalArgumentException(texts[11]);
        }

        switch (datasetAttachment) {
            case NONE -> {
                if (dataset.isPresent() || datasetReference.isPresent()) {
                    throw new IllegalArgumentException(texts[12]);
                }
            }
            case EMBEDDED -> {
                if (dataset.isEmpty() || datasetReference.isPresent()) {
                    throw new IllegalArgumentException(texts[13]);
                }
            }
            case REFERENCE -> {
                if (dataset.isPresent() || datasetReference.isEmpty() || referenceFingerprint.isEmpty()) {
                    throw new IllegalArgumentException(texts[14]);
                }
            }
        }
    }

    public JsonNode searchSettings() {
        return searchSettings.deepCopy();
    }

    public static ProjectDocument empty(String name) {
        Instant now = Instant.now();
        return new ProjectDocument(
                UUID.randomUUID(),
                name,
                now,
                now,
                DatasetAttachment.NONE,
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                JsonNodeFactory.instance.objectNode(),
                List.of(),
                ProjectLayout.defaults(),
                Optional.empty());
    }

    public ProjectDocument withEmbeddedDataset(DatasetSnapshot snapshot) {
        Objects.requireNonNull(snapshot, texts[15]);
        if (datasetAttachment == DatasetAttachment.EMBEDDED && dataset.filter(snapshot::equals).isPresent()) {
            return this;
        }
        return copy(DatasetAttachment.EMBEDDED, Optional.of(snapshot), Optional.empty(), Optional.empty(),
                searchSettings, solutions, layout, checkpoint);
    }

    public ProjectDocument withoutDataset() {
        if (datasetAttachment == DatasetAttachment.NONE) {
            return this;
        }
        return copy(DatasetAttachment.NONE, Optional.empty(), Optional.empty(), Optional.empty(),
                searchSettings, solutions, layout, checkpoint);
    }

    public ProjectDocument withReferencedDataset(Path path, DatasetFingerprint fingerprint) {
        Objects.requireNonNull(path, texts[16]);
        Objects.requireNonNull(fingerprint, texts[17]);
        Path portablePath = path.normalize();
        if (datasetAttachment == DatasetAttachment.REFERENCE
                && datasetReference.filter(portablePath::equals).isPresent()
                && referenceFingerprint.filter(fingerprint::equals).isPresent()) {
            return this;
        }
        return copy(DatasetAttachment.REFERENCE, Optional.empty(), Optional.of(portablePath),
                Optional.of(fingerprint), searchSettings, solutions, layout, checkpoint);
    }

    public ProjectDocument withSearchSettings(JsonNode settings) {
        Objects.requireNonNull(settings, texts[18]);
        if (searchSettings.equals(settings)) {
            return this;
        }
        return copy(datasetAttachment, dataset, datasetReference, referenceFingerprint, settings, solutions,
                layout, checkpoint);
    }

    public ProjectDocument withSolutions(List<PersistedSolution> solutions) {
        List<PersistedSolution> copiedSolutions = List.copyOf(Objects.requireNonNull(solutions, texts[19]));
        if (this.solutions.equals(copiedSolutions)) {
            return this;
        }
        return copy(datasetAttachment, dataset, datasetReference, referenceFingerprint, searchSettings,
                copiedSolutions, layout, checkpoint);
    }

    public ProjectDocument withLayout(ProjectLayout layout) {
        Objects.requireNonNull(layout, texts[18]);
        if (this.layout.equals(layout)) {
            return this;
        }
        return copy(datasetAttachment, dataset, datasetReference, referenceFingerprint, searchSettings,
                solutions, layout, checkpoint);
    }

    public ProjectDocument withCheckpoint(Optional<SearchCheckpoint> checkpoint) {
        Objects.requireNonNull(checkpoint, texts[18]);
        if (this.checkpoint.equals(checkpoint)) {
            return this;
        }
        return copy(datasetAttachment, dataset, datasetReference, referenceFingerprint, searchSettings,
                solutions, layout, checkpoint);
    }

    public ProjectDocument renamed(String newName) {
        if (name.equals(Objects.requireNonNull(newName, texts[18]).strip())) {
            return this;
        }
        return new ProjectDocument(id, newName, createdAt, Instant.now(), datasetAttachment, dataset,
                datasetReference, referenceFingerprint, searchSettings, solutions, layout, checkpoint);
    }

    private ProjectDocument copy(
            DatasetAttachment newDatasetAttachment,
            Optional<DatasetSnapshot> newDataset,
            Optional<Path> newDatasetReference,
            Optional<DatasetFingerprint> newReferenceFingerprint,
            JsonNode newSearchSettings,
            List<PersistedSolution> newSolutions,
            ProjectLayout newLayout,
            Optional<SearchCheckpoint> newCheckpoint) {
        return new ProjectDocument(id, name, createdAt, Instant.now(), newDatasetAttachment, newDataset,
                newDatasetReference, newReferenceFingerprint, newSearchSettings, newSolutions, newLayout,
                newCheckpoint);
    }

    private static final String[] texts;

    // Decodes two packed segments; each chunk is prefixed by its length.
    static {
        String[] decoded = new String[20];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0002';
        int offset = -1;
        outer:
        while (true) {
            if (packedLength == 0) { texts = decoded; break; }
            int key = 5;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                String text = decode(key, toChars(chunk));
                switch (stage) {
                    case 0:
                        decoded[count++] = text;
                        if ((offset += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(offset);
                            break;
                        }
                        texts = decoded;
                        break outer;
                    default:
                        decoded[count++] = text;
                        if ((offset += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(offset);
                            continue outer;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\u0005';
                        offset = -1;
                        break;
                }
                key = 79;
                offset++;
                chunk = packed.substring(offset, offset + chunkLength);
                stage = 0;
            }
        }
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 0x2) {
            chars[0] = (char) (chars[0] ^ 0x28);
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int i = 0x0, n = chars.length; i < n; i++) {
            int k;
            switch (i % 7) {
                case 0: k = 0x9;
                break;
                case 1: k = 0x55;
                break;
                case 2: k = 0x40;
                break;
                case 3: k = 0x2e;
                break;
                case 4: k = 0x54;
                break;
                case 5: k = 0x18;
                break;
                default: k = 0x28;
                break;
            }
            char c = chars[i];
            c = (char) (c ^ (key ^ k));
            chars[i] = c;
        }
        return new String(chars).intern();
    }
}
