/*
 * Runs a solution's expression over every row of a dataset snapshot on a caller-supplied executor,
 * and returns a handle whose completion carries one value per row. predict creates a future,
 * queues evaluate on the executor and passes that same future into evaluate, so the row loop can
 * see a cancel made through the handle. A variable with no matching column, or any other runtime
 * error during evaluation, completes the future exceptionally.
 */
package com.cytenor.project.prediction;

import com.cytenor.domain.dataset.DatasetSnapshot;
import com.cytenor.engine.api.search.SearchSolution;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;

/** Evaluates a solution's expression on every row of a dataset, on the executor it is given. */
public final class PredictionService {

    private static String marker;

    private final Executor executor;

    public PredictionService(Executor executor) {
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    /**
     * Starts the prediction; the handle's completion gives one value per row (variables are the
     * snapshot's column display names), or fails when a variable has no column or the handle is cancelled.
     */
    public PredictionHandle predict(DatasetSnapshot snapshot, SearchSolution solution) {
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(solution, "solution");
        // One future serves as both the result and the cancellation signal: cancel completes it,
        // and evaluate polls isDone between rows.
        CompletableFuture<PredictionResult> completion = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                completion.complete(evaluate(snapshot, solution, completion));
            } catch (RuntimeException exception) {
                completion.completeExceptionally(exception);
            }
        });
        return new PredictionHandle() {
            @Override
            public CompletionStage<PredictionResult> completion() {
                return completion;
            }

            @Override
            public void cancel() {
                // With CompletableFuture the flag does not interrupt the running task; the worker
                // stops at its next per-row check.
                completion.cancel(false);
            }
        };
    }

    private static PredictionResult evaluate(
            DatasetSnapshot snapshot, SearchSolution solution, CompletableFuture<PredictionResult> completion) {
        long startTime = System.currentTimeMillis();
        // Maps each variable name to the index of the first column whose display name equals it,
        // so duplicate display names resolve to the lowest index.
        Map<String, Integer> columns = new HashMap<>();
        for (String variable : solution.expression().variableNames()) {
            int index = -1;
            for (int column = 0; column < snapshot.columns().size(); column++) {
                if (snapshot.columns().get(column).displayName().equals(variable)) {
                    index = column;
                    break;
                }
            }
            // All variables are resolved before any row is read, so a missing column fails before
            // any evaluation work starts.
            if (index < 0) {
                throw new IllegalArgumentException("No column named " + variable);
            }
            columns.put(variable, index);
        }
        // toIntExact throws ArithmeticException when the row count exceeds the int range, and that
        // fails the future; zero rows give an empty result.
        double[] values = new double[Math.toIntExact(snapshot.rowCount())];
        // One map is reused for all rows; each row overwrites the entry of every variable, so no
        // value from the previous row survives.
        Map<String, Double> row = new HashMap<>();
        for (int index = 0; index < values.length; index++) {
            // Checked once per row, so after a cancel the loop stops before its next row instead
            // of finishing the dataset.
            if (completion.isDone()) {
                throw new CancellationException();
            }
            for (Map.Entry<String, Integer> column : columns.entrySet()) {
                row.put(column.getKey(), snapshot.data().get(column.getValue()).valueAt(index));
            }
            values[index] = solution.expression().evaluate(row);
        }
        // Both times are wall-clock milliseconds, taken before column lookup and after the last
        // row.
        return new PredictionResult(snapshot.id(), solution.id(), values, startTime, System.currentTimeMillis());
    }

    public static void setMarker(String value) {
        marker = value;
    }

    public static String marker() {
        return marker;
    }
}
