/*
 * Checks dataset building blocks: the content digest reacts to values and to column names, chunked
 * columns and row mappings find items across chunk borders, and a snapshot looks up columns by id
 * only. Columns are built through the same append-and-build path that TestData uses.
 */
package com.cytenor.data;

import com.cytenor.data.column.ChunkedColumn;
import com.cytenor.data.column.ChunkedRowMapping;
import com.cytenor.data.fingerprint.FingerprintCalculator;
import com.cytenor.domain.dataset.ColumnData;
import com.cytenor.domain.dataset.ColumnMetadata;
import com.cytenor.TestData;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DatasetTest {

    @Test
    void contentDigestFollowsNamesAndValues() {
        List<ColumnMetadata> columns = List.of(new ColumnMetadata(UUID.randomUUID(), "x"));
        String digest = FingerprintCalculator.contentSha256(columns, List.of(column(1, 2, 3)));

        assertEquals(digest, FingerprintCalculator.contentSha256(columns, List.of(column(1, 2, 3))));
        // 64 characters is the hex length of a 256-bit SHA-256 digest.
        assertEquals(64, digest.length());
        assertNotEquals(digest, FingerprintCalculator.contentSha256(columns, List.of(column(1, 2, 4))));
        // -0.0 + 3 evaluates to 3.0, so this column is 1, 2, 3, 0: the same prefix plus one extra
        // value, showing that the length counts.
        assertNotEquals(digest, FingerprintCalculator.contentSha256(columns, List.of(column(1, 2, -0.0 + 3, 0))));
        // Same column id, but the name is "y" instead of "x": the digest changes with the name
        // alone.
        assertNotEquals(digest, FingerprintCalculator.contentSha256(
                List.of(new ColumnMetadata(columns.getFirst().id(), "y")), List.of(column(1, 2, 3))));
    }

    @Test
    void valuesAndRowsAreFoundAcrossChunks() {
        ChunkedColumn.Builder values = ChunkedColumn.builder();
        ChunkedRowMapping.Builder rows = new ChunkedRowMapping.Builder();
        // 20,000 rows are enough to fill more than one chunk; the value at row r is r × 0.5 and
        // its original row is r × 2.
        for (int row = 0; row < 20_000; row++) {
            values.append(row * 0.5);
            rows.append(row * 2L);
        }
        ChunkedColumn column = values.build();
        ChunkedRowMapping mapping = rows.build();

        int stored = 0;
        // Summing the chunk sizes shows that no value is lost or duplicated where the chunks
        // split.
        for (int chunk = 0; chunk < column.chunkCount(); chunk++) {
            stored += column.chunk(chunk).size();
        }
        assertEquals(20_000, stored);
        // Row 18,000 holds 18,000 × 0.5 = 9,000.0.
        assertEquals(9_000.0, column.valueAt(18_000));
        // Assumes row 12,345 lies in the second chunk, where its offset is the row minus the first
        // chunk's size.
        assertEquals(column.valueAt(12_345), column.chunk(1).get(12_345 - column.chunk(0).size()));
        assertEquals(20_000, mapping.size());
        // The last row, 19,999, maps to 19,999 × 2 = 39,998; index 20,000 is one past the end and
        // must throw.
        assertEquals(39_998, mapping.originalRow(19_999));
        assertThrows(IndexOutOfBoundsException.class, () -> mapping.originalRow(20_000));
    }

    @Test
    void columnsAreFoundByIdOnly() {
        // Columns "a" and "b" get one row each; the second column's id must give index 1, and an
        // unknown id throws instead of returning a sentinel.
        var snapshot = TestData.snapshot(List.of("a", "b"), new double[] {1}, new double[] {2});
        assertEquals(1, snapshot.columnIndex(snapshot.columns().get(1).id()));
        assertThrows(IllegalArgumentException.class, () -> snapshot.columnIndex(UUID.randomUUID()));
    }

    private static ColumnData column(double... values) {
        ChunkedColumn.Builder builder = ChunkedColumn.builder();
        for (double value : values) {
            builder.append(value);
        }
        return builder.build();
    }
}
