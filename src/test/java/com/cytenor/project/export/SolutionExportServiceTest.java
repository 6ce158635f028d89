/*
 * Tests SolutionExportService and SolutionExportFormat. A JSON export of two solutions is read
 * back to check each entry's id, its plain, Unicode and LaTeX formulas, its test objective and its
 * warnings. The test also checks that the target is the only file left in a parent folder the
 * export had to create. An empty list is refused without writing. Formats split into document
 * formats, which have no language, and source formats, which name one.
 */
package com.cytenor.project.export;

import com.cytenor.TestData;
import com.cytenor.engine.api.search.SearchSolution;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SolutionExportServiceTest {

    @TempDir
    Path folder;

    @Test
    void jsonExportListsEverySolutionWithItsFormulas() throws Exception {
        SearchSolution first = TestData.solution("2*x^2 + sin(y)");
        SearchSolution second = TestData.solution("sqrt(x)/2");
        // The out folder does not exist yet, so the export must create it.
        Path target = folder.resolve("out/solutions.json");

        new SolutionExportService().export(List.of(first, second), SolutionExportFormat.JSON, target);

        JsonNode json = new ObjectMapper().readTree(target.toFile());
        assertEquals(2, json.size());
        assertEquals(first.id().toString(), json.get(0).get("id").asText());
        // The plain formula is re-rendered with spaces around *, so it differs from the input
        // text.
        assertEquals("2 * x^2 + sin(y)", json.get(0).get("formula").asText());
        assertEquals("2·x² + sin(y)", json.get(0).get("unicodeFormula").asText());
        assertEquals("\\frac{\\sqrt{x}}{2}", json.get(1).get("latex").asText());
        // The 0.5 objective and the "slow" warning come from the TestData solution fixture, not
        // from the formula.
        assertEquals(0.5, json.get(1).get("testObjective").asDouble());
        assertEquals("slow", json.get(1).get("warnings").get(0).asText());
        // Listing the folder shows that no temporary or extra file remains beside the target.
        try (var files = Files.list(target.getParent())) {
            assertEquals(List.of(target), files.toList());
        }
    }

    @Test
    void emptyExportIsRefusedAndLeavesNoFile() {
        Path target = folder.resolve("none.json");
        assertThrows(IllegalArgumentException.class,
                () -> new SolutionExportService().export(List.of(), SolutionExportFormat.JSON, target));
        assertFalse(Files.exists(target));
    }

    @Test
    void sourceFormatsNameALanguageAndDocumentFormatsNone() {
        for (SolutionExportFormat format : SolutionExportFormat.values()) {
            // These five formats are the document formats and must report no language; every other
            // value must report one.
            boolean document = List.of(SolutionExportFormat.PLAIN_TEXT, SolutionExportFormat.CSV,
                    SolutionExportFormat.JSON, SolutionExportFormat.LATEX, SolutionExportFormat.EXCEL).contains(format);
            assertEquals(document, format.language().isEmpty(), format.name());
        }
        assertTrue(SolutionExportFormat.C_CPP.language().isPresent());
    }
}
