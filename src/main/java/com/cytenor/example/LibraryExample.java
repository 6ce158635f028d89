package com.cytenor.example;

import com.cytenor.data.column.ChunkedColumn;
import com.cytenor.data.fingerprint.FingerprintCalculator;
import com.cytenor.domain.dataset.ColumnData;
import com.cytenor.domain.dataset.ColumnMetadata;
import com.cytenor.domain.dataset.DatasetFingerprint;
import com.cytenor.domain.dataset.DatasetSnapshot;
import com.cytenor.domain.dataset.ImportConfiguration;
import com.cytenor.engine.api.search.SearchSolution;
import com.cytenor.expression.Expression;
import com.cytenor.expression.export.ExpressionExporter;
import com.cytenor.expression.parse.ExpressionParser;
import com.cytenor.project.archive.DocumentSession;
import com.cytenor.project.archive.ProjectDocument;
import com.cytenor.project.export.PredictionExportService;
import com.cytenor.project.export.SolutionExportFormat;
import com.cytenor.project.export.SolutionExportService;
import com.cytenor.project.log.ApplicationLogHub;
import com.cytenor.project.prediction.PredictionResult;
import com.cytenor.project.prediction.PredictionService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uses the library as a caller would: a project document in a session, the log hub, a JSON export of
 * two solutions and a prediction CSV, on a small dataset made here. Run it with the README's command.
 */
public final class LibraryExample {

    private LibraryExample() {
    }

    public static void main(String[] args) throws Exception {
        Path folder = Files.createTempDirectory("cytenor-example");

        DocumentSession session = new DocumentSession(ProjectDocument.empty("Example project"));
        session.addListener(dirty -> System.out.println("session dirty changed: " + dirty));
        session.updateDocument(document -> document.renamed("Renamed project"));
        System.out.println("document name: " + session.getDocument().name() + ", dirty: " + session.isDirty());
        session.clearDirty();

        ApplicationLogHub log = new ApplicationLogHub(100);
        log.addEventListener(event -> System.out.println(
                "log event: " + event.level() + " " + event.source() + ": " + event.message()));
        log.logInfo("example", "Project opened");
        log.logWarn("example", "Two solutions found", null);

        List<ColumnMetadata> columns = List.of(
                new ColumnMetadata(UUID.randomUUID(), "x"), new ColumnMetadata(UUID.randomUUID(), "y"));
        List<ColumnData> data = List.of(
                ChunkedColumn.builder().append(1).append(2).append(3).build(),
                ChunkedColumn.builder().append(0).append(0.5).append(1).build());
        DatasetSnapshot snapshot = new DatasetSnapshot(UUID.randomUUID(), Optional.empty(),
                new DatasetFingerprint(FingerprintCalculator.contentSha256(columns, data), Optional.empty()),
                3, columns, data, 0, 0, new ImportConfiguration(), Instant.now(), Optional.empty());

        ExpressionParser parser = new ExpressionParser(Set.of("x", "y"));
        SearchSolution best = solution(parser.parse("2*x^2 + sin(y)"), 7, 0.012);
        SearchSolution simple = solution(parser.parse("x + y"), 3, 0.41);

        Path json = folder.resolve("solutions.json");
        new SolutionExportService().export(List.of(best, simple), SolutionExportFormat.JSON, json);
        printHead(json, 6);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            PredictionResult prediction = new PredictionService(executor).predict(snapshot, best)
                    .completion().toCompletableFuture().join();
            Path csv = folder.resolve("predictions.csv");
            new PredictionExportService().exportPredictions(snapshot,
                    List.of(columns.get(0).id(), columns.get(1).id()),
                    List.of(new PredictionExportService.PredictionColumn("prediction", prediction)), csv);
            printHead(csv, 4);
        } finally {
            executor.shutdown();
        }
    }

    private static SearchSolution solution(Expression expression, int complexity, double objective) {
        String formula = new ExpressionExporter().toText(expression);
        return new SearchSolution(UUID.randomUUID(), "example-engine", "1.0.0", expression,
                formula, formula, complexity, objective, Optional.empty(),
                Map.of(), Instant.now(), 1_000L, SearchSolution.EvaluationScope.FULL, List.of(), Optional.empty());
    }

    private static void printHead(Path file, int lines) throws Exception {
        System.out.println("wrote " + file);
        Files.readAllLines(file).stream().limit(lines).forEach(line -> System.out.println("  " + line));
    }
}
