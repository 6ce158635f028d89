/*
 * Exercises prediction and CSV export. PredictionService evaluates a solution's formula on every
 * snapshot row through an executor, and PredictionExportService writes the chosen snapshot columns
 * followed by named prediction columns. A direct executor runs the prediction inline, so join
 * returns a finished result. A queued executor lets the test cancel before any work runs. Exports
 * are checked for column order, empty cells where a value is undefined, and refusal of mismatched,
 * repeated or empty prediction sets without creating the file.
 */
package com.cytenor.project.export;

import com.cytenor.TestData;
import com.cytenor.domain.dataset.DatasetSnapshot;
import com.cytenor.project.prediction.PredictionHandle;
import com.cytenor.project.prediction.PredictionResult;
import com.cytenor.project.prediction.PredictionService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PredictionExportTest {

    /**
     * Runs each task on the calling thread, so the work behind a prediction has already run by the
     * time predict returns.
     */
    private static final Executor DIRECT = Runnable::run;

    @TempDir
    Path folder;

    @Test
    void predictionsAreWrittenBesideTheChosenColumns() throws Exception {
        // Each array holds one column's values across two rows: x is 1 and 2, y is 0 and 0.5, z is
        // 7 and 8.
        DatasetSnapshot snapshot = TestData.snapshot(List.of("x", "y", "z"),
                new double[] {1, 2}, new double[] {0, 0.5}, new double[] {7, 8});
        PredictionResult result = predict(snapshot, "2*x^2 + sin(y)");
        // At x = 1 this divides by zero, and the expected output shows that as an empty cell; at x
        // = 2 it gives 1.0.
        PredictionResult inverse = predict(snapshot, "1/(x - 1)");
        Path target = folder.resolve("predictions.csv");

        // Columns are passed as y then x, and the CSV keeps this order rather than the snapshot's;
        // the padded label " model " comes out stripped in the header.
        new PredictionExportService().exportPredictions(snapshot,
                List.of(snapshot.columns().get(1).id(), snapshot.columns().get(0).id()),
                List.of(new PredictionExportService.PredictionColumn(" model ", result),
                        new PredictionExportService.PredictionColumn("inverse", inverse)),
                target);

        assertEquals(snapshot.id(), result.getSourceId());
        // Row one: 2*1^2 + sin(0) = 2.0. Row two: 2*2^2 + sin(0.5) = 8 + sin(0.5).
        assertEquals(List.of(
                "y,x,model,inverse",
                "0.0,1.0,2.0,",
                "0.5,2.0," + (8 + Math.sin(0.5)) + ",1.0"), Files.readAllLines(target));
    }

    @Test
    void mismatchedOrRepeatedPredictionColumnsAreRefused() {
        DatasetSnapshot snapshot = TestData.snapshot(List.of("x"), new double[] {1, 2});
        DatasetSnapshot other = TestData.snapshot(List.of("x"), new double[] {1, 2});
        PredictionExportService service = new PredictionExportService();
        PredictionExportService.PredictionColumn column =
                new PredictionExportService.PredictionColumn("p", predict(snapshot, "x"));
        Path target = folder.resolve("refused.csv");

        // A prediction made on another snapshot is refused even though that snapshot has the same
        // column and values, so matching content is not enough.
        assertThrows(IllegalArgumentException.class, () -> service.exportPredictions(snapshot, List.of(),
                List.of(new PredictionExportService.PredictionColumn("p", predict(other, "x"))), target));
        // The same column passed twice is refused, and so is an export with no prediction columns,
        // even when no source columns are chosen.
        assertThrows(IllegalArgumentException.class,
                () -> service.exportPredictions(snapshot, List.of(), List.of(column, column), target));
        assertThrows(IllegalArgumentException.class, () -> service.exportPredictions(snapshot, List.of(), List.of(), target));
        assertThrows(IllegalArgumentException.class,
                () -> new PredictionExportService.PredictionColumn(" ", column.result()));
        // None of the refused calls leaves a file behind.
        assertEquals(false, Files.exists(target));
    }

    @Test
    void predictionFailsForAMissingColumnAndStopsWhenCancelled() {
        DatasetSnapshot snapshot = TestData.snapshot(List.of("x"), new double[] {1, 2});
        // The formula names w, which the snapshot lacks. join wraps the resulting
        // IllegalArgumentException in a CompletionException.
        CompletionException missing = assertThrows(CompletionException.class,
                () -> new PredictionService(DIRECT).predict(snapshot, TestData.solution("x + w"))
                        .completion().toCompletableFuture().join());
        assertInstanceOf(IllegalArgumentException.class, missing.getCause());

        List<Runnable> queued = new ArrayList<>();
        // Collecting tasks instead of running them lets cancel happen before any work starts;
        // running them afterwards must not complete the handle normally.
        PredictionHandle handle = new PredictionService(queued::add).predict(snapshot, TestData.solution("x"));
        handle.cancel();
        queued.forEach(Runnable::run);
        assertThrows(CancellationException.class, () -> handle.completion().toCompletableFuture().join());
    }

    private static PredictionResult predict(DatasetSnapshot snapshot, String formula) {
        return new PredictionService(DIRECT).predict(snapshot, TestData.solution(formula))
                .completion().toCompletableFuture().join();
    }
}
