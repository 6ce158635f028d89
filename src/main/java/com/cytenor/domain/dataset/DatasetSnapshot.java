package com.cytenor.domain.dataset;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** One imported dataset: column metadata and the parallel column data. */
public record DatasetSnapshot(
        UUID id,
        Optional<Path> sourcePath,
        DatasetFingerprint fingerprint,
        long rowCount,
        List<ColumnMetadata> columns,
        List<ColumnData> data,
        long missingValueCount,
        long invalidValueCount,
        ImportConfiguration importConfiguration,
        Instant createdAt,
        Optional<RowMapping> originalRowMapping) {

    public DatasetSnapshot {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(sourcePath, "sourcePath");
        Objects.requireNonNull(fingerprint, "fingerprint");
        columns = List.copyOf(columns);
        data = List.copyOf(data);
        Objects.requireNonNull(createdAt, "createdAt");
        Objects.requireNonNull(originalRowMapping, "originalRowMapping");
        if (rowCount < 0L || columns.size() != data.size()) {
            throw new IllegalArgumentException("rowCount must be >= 0 and every column needs its data");
        }
    }

    /** Returns the index of the column with this id in {@link #columns()} and {@link #data()}. */
    public int columnIndex(UUID columnId) {
        for (int index = 0; index < columns.size(); index++) {
            if (columns.get(index).id().equals(columnId)) {
                return index;
            }
        }
        throw new IllegalArgumentException("Unknown column: " + columnId);
    }
}
