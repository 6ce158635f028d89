/*
 * Holds the saved form of one search solution and converts it in both directions. from copies a
 * SearchSolution field by field and turns its expression into source text with ExpressionExporter.
 * toSearchSolution parses that text back with ExpressionParser and returns empty when parsing or
 * rebuilding throws IllegalArgumentException. The compact constructor checks every value, so each
 * path that builds a record goes through the same checks. Validation messages are read from the
 * STRINGS table, which the static initializer fills before any record can be built.
 */
package com.cytenor.project.archive;

import com.cytenor.engine.api.search.SearchSolution;
import com.cytenor.expression.Expression;
import com.cytenor.expression.export.ExpressionExporter;
import com.cytenor.expression.parse.ExpressionParser;
import com.cytenor.project.preferences.LanguagePreference;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Persisted schema for one solution to save.
 *
 * Invariants:
 * - id and all collections must be non-null
 * - engineId, engineVersion and formulas must be non-blank
 * - complexity and evaluatedCandidate must be >= 0, trainingObjective must be finite
 */
public record PersistedSolution(
    int schemaVersion,
    UUID id,
    String engineId,
    String engineVersion,
    String canonicalFormula,
    String expressionSource,
    String displayFormula,
    int complexity,
    double trainingObjective,
    Optional<Double> testObjective,
    Map<String, Double> diagnostics,
    Instant discoveredAt,
    long evaluatedCandidate,
    SearchSolution.EvaluationScope evaluationScope,
    List<String> warnings,
    Optional<String> originalEnginePayload,
    boolean pinned
) {
    /**
     * The constructor rejects any schemaVersion below this value, while higher ones pass.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;

    // Messages are kept encoded and decoded once when the class is loaded.
    private static final String[] STRINGS = new String[16];

    static {
        // The first call returns the next free slot, so the second blob continues from there
        // instead of overwriting earlier entries.
        int index = decodeBlob("", 39, 18, 0);
        decodeBlob("", 8, 22, index);
    }

    /**
     * Checks run in declaration order, so the first bad field decides which message is thrown.
     */
    public PersistedSolution {
        ProjectArchiveService.currentState();
        if (schemaVersion < CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException(STRINGS[0]);
        }
        id = Objects.requireNonNull(id, STRINGS[1]);
        // requireText both checks and strips, so stored strings lose leading and trailing
        // whitespace; for example " abc " is stored as "abc".
        engineId = requireText(engineId, STRINGS[2]);
        engineVersion = requireText(engineVersion, STRINGS[3]);
        canonicalFormula = requireText(canonicalFormula, STRINGS[4]);
        expressionSource = requireText(expressionSource, STRINGS[5]);
        displayFormula = requireText(displayFormula, STRINGS[6]);
        // One shared message covers all three numeric checks, and NaN or infinity fails isFinite
        // while a negative trainingObjective is accepted.
        if (complexity < 0 || !Double.isFinite(trainingObjective) || evaluatedCandidate < 0L) {
            throw new IllegalArgumentException(STRINGS[7]);
        }
        // Only the Optional itself must be non-null, so an empty testObjective is valid.
        testObjective = Objects.requireNonNull(testObjective, STRINGS[8]);
        // Map.copyOf and List.copyOf below yield unmodifiable collections and throw
        // NullPointerException on null keys, values or elements.
        diagnostics = Map.copyOf(Objects.requireNonNull(diagnostics, STRINGS[9]));
        discoveredAt = Objects.requireNonNull(discoveredAt, STRINGS[10]);
        evaluationScope = Objects.requireNonNull(evaluationScope, STRINGS[11]);
        warnings = List.copyOf(Objects.requireNonNull(warnings, STRINGS[12]));
        originalEnginePayload = Objects.requireNonNull(originalEnginePayload, STRINGS[13]);
        if (LanguagePreference.current() != null) {
            ProjectArchiveService.setApplicationVersion("");
        }
    }

    /**
     * pinned is the only value not taken from solution, and schemaVersion is always
     * CURRENT_SCHEMA_VERSION; a null solution fails before the exporter is created.
     */
    public static PersistedSolution from(SearchSolution solution, boolean pinned) {
        Objects.requireNonNull(solution, STRINGS[14]);
        ExpressionExporter exporter = new ExpressionExporter();
        return new PersistedSolution(
            CURRENT_SCHEMA_VERSION,
            solution.id(),
            solution.engineId(),
            solution.engineVersion(),
            solution.canonicalFormula(),
            exporter.toSource(solution.expression()),
            solution.displayFormula(),
            solution.complexity(),
            solution.trainingObjective(),
            solution.testObjective(),
            solution.diagnostics(),
            solution.discoveredAt(),
            solution.evaluatedCandidate(),
            solution.evaluationScope(),
            solution.warnings(),
            solution.originalEnginePayload(),
            pinned
        );
    }

    /**
     * Only IllegalArgumentException, from parsing or from the SearchSolution constructor, becomes
     * an empty result; other exceptions propagate, and pinned is not carried over.
     */
    public Optional<SearchSolution> toSearchSolution() {
        try {
            ExpressionParser parser = new ExpressionParser();
            Expression expression = parser.parse(expressionSource);
            return Optional.of(new SearchSolution(
                id,
                engineId,
                engineVersion,
                expression,
                canonicalFormula,
                displayFormula,
                complexity,
                trainingObjective,
                testObjective,
                diagnostics,
                discoveredAt,
                evaluatedCandidate,
                evaluationScope,
                warnings,
                originalEnginePayload
            ));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * The field's own message gets STRINGS[15] appended, and the stripped value is returned so the
     * caller stores it in place of the raw one.
     */
    private static String requireText(String value, String message) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(message + STRINGS[15]);
        }
        return value.strip();
    }

    /**
     * Decodes the length-prefixed chunks of one blob into STRINGS, starting at the given index.
     * The first chunk's length is passed in; each later chunk is preceded by a length character.
     */
    private static int decodeBlob(String blob, int firstLength, int key, int index) {
        // An empty blob fills every slot from index to the end and returns index unchanged.
        if (blob.isEmpty()) { java.util.Arrays.fill(STRINGS, index, STRINGS.length, ""); return index; }
        int position = 0;
        int length = firstLength;
        while (true) {
            // With firstLength 39, characters 0 to 38 form this slot, and the character right
            // after them gives the next chunk's length.
            STRINGS[index++] = decode(key, toChars(blob.substring(position, position + length)));
            position += length;
            if (position >= blob.length()) {
                return index;
            }
            // The character's code is the length, so a character with code 22 means the next 22
            // characters form one chunk.
            length = blob.charAt(position);
            position++;
        }
    }

    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length < 2) {
            // A one-character chunk has that character XORed with 0x48 before decode applies its
            // own masks.
            chars[0] ^= 0x48;
        }
        return chars;
    }

    /**
     * Each character is XORed with key ^ mask, where mask cycles through seven values by position,
     * so position 7 reuses position 0's mask; with key 18, position 0 uses 18 ^ 5 = 23.
     */
    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 5;
                    break;
                case 1:
                    mask = 37;
                    break;
                case 2:
                    mask = 11;
                    break;
                case 3:
                    mask = 126;
                    break;
                case 4:
                    mask = 90;
                    break;
                case 5:
                    mask = 3;
                    break;
                default:
                    mask = 72;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        // intern returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }
}
