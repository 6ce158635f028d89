/*
 * Builds fixtures for tests. snapshot assembles a dataset with fresh random ids, chunked columns
 * and a content digest computed from those columns and their data. solution parses a formula into
 * a search solution with fixed metadata. Because ids are random, two calls with the same input
 * give objects with different ids.
 */
package com.cytenor;

import com.cytenor.data.column.ChunkedColumn;
import com.cytenor.data.fingerprint.FingerprintCalculator;
import com.cytenor.domain.dataset.ColumnData;
import com.cytenor.domain.dataset.ColumnMetadata;
import com.cytenor.domain.dataset.DatasetFingerprint;
import com.cytenor.domain.dataset.DatasetSnapshot;
import com.cytenor.domain.dataset.ImportConfiguration;
import com.cytenor.engine.api.search.SearchSolution;
import com.cytenor.expression.parse.ExpressionParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Datasets and solutions the tests build. */
public final class TestData {

    private TestData() {
    }

    /** A snapshot with one column per name; {@code values[column][row]}. */
    public static DatasetSnapshot snapshot(List<String> names, double[]... values) {
        List<ColumnMetadata> columns = new ArrayList<>();
        List<ColumnData> data = new ArrayList<>();
        // The loop runs over names, so values needs at least as many arrays as there are names;
        // extra arrays are ignored, and a missing one throws ArrayIndexOutOfBoundsException.
        for (int column = 0; column < names.size(); column++) {
            columns.add(new ColumnMetadata(UUID.randomUUID(), names.get(column)));
            ChunkedColumn.Builder builder = ChunkedColumn.builder();
            for (double value : values[column]) {
                builder.append(value);
            }
            data.add(builder.build());
        }
        // The row count is taken from values[0].length, so a call with no value arrays throws
        // ArrayIndexOutOfBoundsException.
        return new DatasetSnapshot(UUID.randomUUID(), Optional.empty(),
                new DatasetFingerprint(FingerprintCalculator.contentSha256(columns, data), Optional.empty()),
                values[0].length, columns, data, 0, 0, new ImportConfiguration(), Instant.now(), Optional.empty());
    }

    public static SearchSolution solution(String formula) {
        // The formula string fills both text slots next to the parsed expression, so the text
        // always matches what was parsed; the remaining numbers are fixed sample metrics.
        return new SearchSolution(UUID.randomUUID(), "engine", "1.0.0", new ExpressionParser().parse(formula),
                formula, formula, 5, 0.25, Optional.of(0.5), Map.of("r2", 0.9), Instant.parse("2026-01-02T03:04:05Z"),
                1_000L, SearchSolution.EvaluationScope.FULL, List.of("slow"), Optional.empty());
    }
}
