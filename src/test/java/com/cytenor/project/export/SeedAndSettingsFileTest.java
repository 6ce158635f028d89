/*
 * Tests two exporters. SeedFormulaFile writes parsed expressions as text lines that parse back
 * into equal expressions. SearchSettingsExchangeService wraps a settings JSON object in an
 * envelope that also holds a schema version and an export timestamp.
 */
package com.cytenor.project.export;

import com.cytenor.expression.Expression;
import com.cytenor.expression.parse.ExpressionParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SeedAndSettingsFileTest {

    @TempDir
    Path folder;

    @Test
    void seedFormulasAreWrittenOnePerLineAndParseBack() throws Exception {
        ExpressionParser parser = new ExpressionParser(Set.of("x", "y"));
        // The seeds include a unary minus with a power, scientific notation, a nested division and
        // an exponent on a function call; printing must keep their precedence for the round trip
        // to hold.
        List<Expression> seeds = List.of(parser.parse("-x^2 + 1.5e-3"), parser.parse("(x - y) / (x * y)"),
                parser.parse("exp(-(x + y))^2"));
        Path file = folder.resolve("seeds.txt");

        new SeedFormulaFile().writeExpressions(seeds, file);

        // Equality is checked on the parsed expressions, not on text, so the file's spelling may
        // differ from the original input.
        assertEquals(seeds, Files.readAllLines(file).stream().map(parser::parse).toList());
    }

    @Test
    void settingsAreWrittenInAVersionedEnvelope() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode settings = mapper.createObjectNode().put("maxComplexity", 20);
        settings.putArray("operators").add("+").add("sin");
        Path file = folder.resolve("settings.json");

        // The settings are written through the service, then read back with a plain mapper to
        // check the envelope.
        new SearchSettingsExchangeService().writeSettings(settings, file);

        JsonNode written = mapper.readTree(file.toFile());
        assertEquals(SearchSettingsExchangeService.schemaVersion, written.get("schemaVersion").asInt());
        assertEquals(settings, written.get("settings"));
        // Instant.parse throws if exportedAt is not an ISO-8601 instant, and that throw is the
        // assertion here.
        Instant.parse(written.get("exportedAt").asText());
    }
}
