/*
 * Checks the expression parser and exporter together. Evaluation must honour precedence and
 * associativity, text produced in either export form must parse back to an equal tree, and parse
 * errors must report a position and a cause. Each export language gets its own syntax for
 * operators, functions, number literals and variable aliases.
 */
package com.cytenor.expression;

import com.cytenor.expression.export.ExportLanguage;
import com.cytenor.expression.export.ExpressionExporter;
import com.cytenor.expression.parse.ExpressionParser;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExpressionTest {

    private final ExpressionParser parser = new ExpressionParser();
    private final ExpressionExporter exporter = new ExpressionExporter();

    @Test
    void parsedFormulaEvaluatesWithOperatorPrecedence() {
        Map<String, Double> values = Map.of("x", 1.5, "y", 0.3);
        // 2 × 1.5² + sin(0.3): power binds tighter than multiplication.
        assertEquals(2 * 1.5 * 1.5 + Math.sin(0.3), parser.parse("2*x^2 + sin(y)").evaluate(values));
        // -2^2 = -4 shows that unary minus binds looser than power.
        assertEquals(-4.0, parser.parse("-2^2").evaluate(values));
        // 2^3^0 = 2 shows right associativity: 3^0 = 1 comes first, then 2^1; left association
        // would give (2^3)^0 = 1.
        assertEquals(2.0, parser.parse("2^3^0").evaluate(values));
        // 8 / 4 / 2 = 1 shows left associativity; right association would give 8 / (4 / 2) = 4.
        assertEquals(1.0, parser.parse("8 / 4 / 2").evaluate(values));
        // 1.5 - 0.3 - 0.7 = 0.5 needs a tolerance because 0.3 and 0.7 are not exact in binary.
        assertEquals(0.5, parser.parse("x - y - 0.7").evaluate(values), 1e-12);
        // x is listed before y even though y comes first in the text, so the order is not the
        // order of first appearance.
        assertEquals(List.of("x", "y"), List.copyOf(parser.parse("y * exp(x) / abs(y)").variableNames()));
        // A variable with no value in the map must end in an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> parser.parse("z + 1").evaluate(values));
    }

    @Test
    void exportedTextParsesBackToTheSameTree() {
        // These cases sit where brackets matter: unary minus against power, nested subtraction and
        // division, power chains, double negation and exponents inside numbers.
        for (String formula : List.of("-x^2", "(-2)^x", "x^-2", "a - (b - c)", "a / (b * c)", "-(a + b) * c",
                "x^y^z", "(x^y)^z", "1e-5 * x_1", "abs(x - 3.25) / sqrt(y)", "--x", "2 - -3", "log(tan(x)) * cos(x)",
                "1.0e20 + 0.1")) {
            Expression expression = parser.parse(formula);
            // The test compares trees, not text, so the exporter may add or drop redundant
            // brackets as long as both exportText and toSource keep the meaning.
            assertEquals(expression, parser.parse(exporter.exportText(expression)), formula);
            assertEquals(expression, parser.parse(exporter.toSource(expression)), formula);
        }
    }

    @Test
    void badTextIsRefusedWithItsPosition() {
        // This parser accepts only x and y as variable names.
        ExpressionParser restricted = new ExpressionParser(Set.of("x", "y"));
        // Positions count from 1: z is the fifth character of "x + z", and in "2 *" position 4 is
        // just past the end.
        assertMessage(() -> restricted.parse("x + z"), "position 5: unknown variable 'z'");
        assertMessage(() -> restricted.parse("2 *"), "position 4: expression expected");
        assertMessage(() -> restricted.parse("foo(x)"), "unknown function 'foo'");
        assertMessage(() -> restricted.parse("(x + y"), "')' expected");
        assertMessage(() -> restricted.parse("x y"), "unexpected 'y'");
        assertMessage(() -> restricted.parse("1e+"), "exponent digits expected");
        assertMessage(() -> restricted.parse("1e999"), "number out of range");
    }

    @Test
    void languagesGetTheirOwnOperatorsFunctionsAndNames() {
        Expression expression = parser.parse("2*x^2 + sin(y) - abs(-x)/log(y)");
        Map<String, String> names = Map.of("x", "speed", "y", "angle");
        // Aliases replace the variable names, numbers gain a decimal point, and power and log
        // become calls into Python's math module.
        assertEquals("2.0 * math.pow(speed, 2.0) + math.sin(angle) - abs(-speed) / math.log(angle)",
                export(expression, ExportLanguage.PYTHON, names));
        assertEquals("2.0 * pow(speed, 2.0) + sin(angle) - fabs(-speed) / log(angle)",
                export(expression, ExportLanguage.C, names));
        assertEquals("2.0 * speed^2.0 + sin(angle) - abs(-speed) / log(angle)",
                export(expression, ExportLanguage.R, names));
        // Excel takes cell references as aliases and writes LN for log.
        assertEquals("2.0 * $A$5^2.0 + SIN($B$5) - ABS(-$A$5) / LN($B$5)",
                export(expression, ExportLanguage.EXCEL, Map.of("x", "$A$5", "y", "$B$5")));
        // A negative base keeps its brackets in Excel, and 1e-5 is written as 1.0E-5.
        assertEquals("(-speed)^(speed - 1.0E-5)",
                export(parser.parse("(-x)^(x - 1e-5)"), ExportLanguage.EXCEL, names));
        // Rust writes the calls as a method chain on the value, with a typed literal.
        assertEquals("speed.powf(2.0_f64).ln()", export(parser.parse("log(x^2)"), ExportLanguage.RUST, names));
        // Fortran uses ** for power and a d exponent in double-precision literals.
        assertEquals("sqrt(speed)**2.0d0 * 1.0d-5", export(parser.parse("sqrt(x)^2 * 1e-5"), ExportLanguage.FORTRAN, names));
        // This expression needs no helper functions when exported for Excel.
        assertTrue(exporter.export(expression, ExportLanguage.EXCEL, Map.of("x", "A1", "y", "B1"))
                .helperImplementations().isEmpty());
        // An alias map that covers x but not y is refused for C.
        assertThrows(IllegalArgumentException.class, () -> export(expression, ExportLanguage.C, Map.of("x", "x")));
    }

    private String export(Expression expression, ExportLanguage language, Map<String, String> aliases) {
        return exporter.export(expression, language, aliases).expression();
    }

    private static void assertMessage(org.junit.jupiter.api.function.Executable parse, String expected) {
        String message = assertThrows(IllegalArgumentException.class, parse).getMessage();
        assertTrue(message.contains(expected), message);
    }
}
