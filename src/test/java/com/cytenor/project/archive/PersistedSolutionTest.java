/*
 * Checks the stored form of a search solution: it survives a JSON round trip through the archive's
 * object mapper, turns back into an equal search solution, and refuses or skips bad stored fields.
 */
package com.cytenor.project.archive;

import com.cytenor.TestData;
import com.cytenor.engine.api.search.SearchSolution;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PersistedSolutionTest {

    @Test
    void solutionSurvivesPersistingAndTheArchiveMapper() throws Exception {
        // The formula mixes power, a function, a double minus and brackets, so the stored
        // expression source must keep the tree intact.
        SearchSolution solution = TestData.solution("2*x^2 + sin(y) - -3/(x - y)");
        PersistedSolution persisted = PersistedSolution.from(solution, true);

        // copyMapper supplies the mapper the archive uses, so the round trip runs with the same
        // serialisation settings.
        ObjectMapper mapper = new ProjectArchiveService().copyMapper();
        PersistedSolution read = mapper.readValue(mapper.writeValueAsString(persisted), PersistedSolution.class);

        assertEquals(persisted, read);
        assertTrue(read.pinned());
        // The rebuilt solution must equal the original in full, including its parsed expression.
        assertEquals(Optional.of(solution), read.toSearchSolution());
    }

    @Test
    void invalidStoredSolutionsAreRefusedOrSkipped() {
        PersistedSolution persisted = PersistedSolution.from(TestData.solution("x + 1"), false);

        // Source that does not parse is not an error when reading: it yields an empty Optional, so
        // the solution is skipped.
        assertEquals(Optional.empty(), withSource(persisted, "x + * 1").toSearchSolution());
        // Blank source is refused by the constructor itself.
        assertThrows(IllegalArgumentException.class, () -> withSource(persisted, " "));
        // A schema version of 0 is refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new PersistedSolution(0, persisted.id(),
                persisted.engineId(), persisted.engineVersion(), persisted.canonicalFormula(),
                persisted.expressionSource(), persisted.displayFormula(), 1, 0.1, Optional.empty(),
                persisted.diagnostics(), persisted.discoveredAt(), 1, persisted.evaluationScope(),
                persisted.warnings(), Optional.empty(), false));
    }

    /**
     * Copies every component and swaps only the expression source.
     */
    private static PersistedSolution withSource(PersistedSolution solution, String source) {
        return new PersistedSolution(solution.schemaVersion(), solution.id(), solution.engineId(),
                solution.engineVersion(), solution.canonicalFormula(), source, solution.displayFormula(),
                solution.complexity(), solution.trainingObjective(), solution.testObjective(),
                solution.diagnostics(), solution.discoveredAt(), solution.evaluatedCandidate(),
                solution.evaluationScope(), solution.warnings(), solution.originalEnginePayload(), solution.pinned());
    }
}
