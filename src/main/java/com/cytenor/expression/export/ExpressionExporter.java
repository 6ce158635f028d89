package com.cytenor.expression.export;

import com.cytenor.expression.Expression;
import com.cytenor.expression.Expression.Binary;
import com.cytenor.expression.Expression.Call;
import com.cytenor.expression.Expression.Constant;
import com.cytenor.expression.Expression.Function;
import com.cytenor.expression.Expression.Negation;
import com.cytenor.expression.Expression.Operator;
import com.cytenor.expression.Expression.Variable;

import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;

/** Writes expressions as parsable text, Unicode, LaTeX and source code of the export languages. */
public final class ExpressionExporter {

    private static final int SUM = 1;
    private static final int PRODUCT = 2;
    private static final int NEGATION = 3;
    private static final int POWER = 4;
    private static final int ATOM = 5;

    private static final String SUPERSCRIPT_DIGITS = "⁰¹²³⁴⁵⁶⁷⁸⁹";

    /** Plain text, with as few parentheses as keep the tree; the parser reads it back to an equal expression. */
    public String toText(Expression expression) {
        return infix(expression, false);
    }

    /** The stored form of an expression: its plain text. */
    public String toSource(Expression expression) {
        return toText(expression);
    }

    /** The form written to seed-formula files: its plain text. */
    public String exportText(Expression expression) {
        return toText(expression);
    }

    /** Text for display, with Unicode operators, superscript exponents, √ and |…|. */
    public String toUnicode(Expression expression) {
        return infix(expression, true);
    }

    public String toLatex(Expression expression) {
        return switch (expression) {
            case Constant constant -> latexNumber(constant.value());
            case Variable variable -> variable.name().length() == 1
                    ? variable.name()
                    : "\\mathrm{" + variable.name().replace("_", "\\_") + "}";
            case Call call -> switch (call.function()) {
                case SQRT -> "\\sqrt{" + toLatex(call.argument()) + "}";
                case ABS -> "\\left|" + toLatex(call.argument()) + "\\right|";
                case LOG -> "\\ln\\left(" + toLatex(call.argument()) + "\\right)";
                default -> "\\" + call.function().functionName() + "\\left(" + toLatex(call.argument()) + "\\right)";
            };
            case Negation negation -> "-" + latexWrap(negation.operand(), latexPrecedence(negation.operand()) < NEGATION);
            case Binary binary when binary.operator() == Operator.DIVIDE ->
                    "\\frac{" + toLatex(binary.left()) + "}{" + toLatex(binary.right()) + "}";
            case Binary binary when binary.operator() == Operator.POWER ->
                    latexWrap(binary.left(), latexPrecedence(binary.left()) <= POWER) + "^{" + toLatex(binary.right()) + "}";
            case Binary binary -> {
                int precedence = precedence(binary);
                String symbol = switch (binary.operator()) {
                    case ADD -> " + ";
                    case SUBTRACT -> " - ";
                    default -> " \\cdot ";
                };
                yield latexWrap(binary.left(), latexPrecedence(binary.left()) < precedence) + symbol
                        + latexWrap(binary.right(), latexPrecedence(binary.right()) <= precedence);
            }
        };
    }

    /**
     * Writes the expression in the operators and function names of a language, each variable as
     * {@code aliases.get(name)}; for EXCEL the aliases are cell references.
     *
     * @throws IllegalArgumentException when a variable has no alias
     */
    public ExportedFormula export(Expression expression, ExportLanguage language, Map<String, String> aliases) {
        Objects.requireNonNull(aliases, "aliases");
        return new ExportedFormula(code(expression, Dialect.of(language.canonical()), aliases), Map.of());
    }

    private String infix(Expression expression, boolean unicode) {
        return switch (expression) {
            case Constant constant -> unicode ? plainNumber(constant.value()).replace('-', '−')
                    : plainNumber(constant.value());
            case Variable variable -> variable.name();
            case Call call when unicode && call.function() == Function.SQRT -> "√(" + infix(call.argument(), true) + ")";
            case Call call when unicode && call.function() == Function.ABS -> "|" + infix(call.argument(), true) + "|";
            case Call call -> call.function().functionName() + "(" + infix(call.argument(), unicode) + ")";
            case Negation negation -> (unicode ? "−" : "-")
                    + wrap(infix(negation.operand(), unicode), precedence(negation.operand()) < NEGATION);
            case Binary binary when binary.operator() == Operator.POWER -> {
                String base = wrap(infix(binary.left(), unicode), precedence(binary.left()) <= POWER);
                if (unicode && binary.right() instanceof Constant exponent && isSmallWholeNumber(exponent.value())) {
                    StringBuilder superscript = new StringBuilder(base);
                    Long.toString((long) exponent.value()).chars()
                            .forEach(digit -> superscript.append(SUPERSCRIPT_DIGITS.charAt(digit - '0')));
                    yield superscript.toString();
                }
                yield base + "^" + wrap(infix(binary.right(), unicode), precedence(binary.right()) < NEGATION);
            }
            case Binary binary -> {
                int precedence = precedence(binary);
                String symbol = switch (binary.operator()) {
                    case ADD -> " + ";
                    case SUBTRACT -> unicode ? " − " : " - ";
                    case MULTIPLY -> unicode ? "·" : " * ";
                    default -> unicode ? "/" : " / ";
                };
                yield wrap(infix(binary.left(), unicode), precedence(binary.left()) < precedence) + symbol
                        + wrap(infix(binary.right(), unicode), precedence(binary.right()) <= precedence);
            }
        };
    }

    private String code(Expression expression, Dialect dialect, Map<String, String> aliases) {
        return switch (expression) {
            case Constant constant -> Double.compare(constant.value(), 0.0) < 0
                    ? "-" + dialect.number(-constant.value())
                    : dialect.number(constant.value());
            case Variable variable -> {
                String alias = aliases.get(variable.name());
                if (alias == null) {
                    throw new IllegalArgumentException("No alias for variable " + variable.name());
                }
                yield alias;
            }
            case Call call -> dialect.function(call.function()).formatted(
                    dialect.methodCalls() ? operand(call.argument(), dialect, aliases)
                            : code(call.argument(), dialect, aliases));
            case Negation negation -> "-" + operand(negation.operand(), dialect, aliases);
            case Binary binary when binary.operator() == Operator.POWER -> dialect.power().contains("%s")
                    ? dialect.power().formatted(
                            dialect.methodCalls() ? operand(binary.left(), dialect, aliases)
                                    : code(binary.left(), dialect, aliases),
                            code(binary.right(), dialect, aliases))
                    : operand(binary.left(), dialect, aliases) + dialect.power()
                            + operand(binary.right(), dialect, aliases);
            case Binary binary -> {
                String symbol = switch (binary.operator()) {
                    case ADD -> " + ";
                    case SUBTRACT -> " - ";
                    case MULTIPLY -> dialect.multiply();
                    default -> dialect.divide();
                };
                yield side(binary.left(), binary, false, dialect, aliases) + symbol
                        + side(binary.right(), binary, true, dialect, aliases);
            }
        };
    }

    /** An operand of a sum or product: signs, lower operators and right-hand equals go in parentheses. */
    private String side(Expression child, Binary parent, boolean right, Dialect dialect, Map<String, String> aliases) {
        int childPrecedence = precedence(child);
        boolean parentheses = childPrecedence == NEGATION
                || childPrecedence < precedence(parent)
                || right && childPrecedence == precedence(parent);
        return wrap(code(child, dialect, aliases), parentheses);
    }

    /** An operand of a power, a negation or a method call: anything but a number, name or call goes in parentheses. */
    private String operand(Expression child, Dialect dialect, Map<String, String> aliases) {
        boolean atom = precedence(child) == ATOM
                || child instanceof Binary binary && binary.operator() == Operator.POWER && dialect.power().contains("%s");
        return wrap(code(child, dialect, aliases), !atom);
    }

    private static int precedence(Expression expression) {
        return switch (expression) {
            case Constant constant -> Double.compare(constant.value(), 0.0) < 0 ? NEGATION : ATOM;
            case Variable variable -> ATOM;
            case Call call -> ATOM;
            case Negation negation -> NEGATION;
            case Binary binary -> switch (binary.operator()) {
                case ADD, SUBTRACT -> SUM;
                case MULTIPLY, DIVIDE -> PRODUCT;
                case POWER -> POWER;
            };
        };
    }

    /** In LaTeX a fraction stands on its own. */
    private static int latexPrecedence(Expression expression) {
        return expression instanceof Binary binary && binary.operator() == Operator.DIVIDE ? ATOM : precedence(expression);
    }

    private String latexWrap(Expression expression, boolean parentheses) {
        return parentheses ? "\\left(" + toLatex(expression) + "\\right)" : toLatex(expression);
    }

    private static String wrap(String text, boolean parentheses) {
        return parentheses ? "(" + text + ")" : text;
    }

    private static boolean isSmallWholeNumber(double value) {
        return value >= 0 && value < 1_000_000 && value == Math.rint(value);
    }

    /** Whole numbers without a fraction, others in Java's shortest round-trip form. */
    private static String plainNumber(double value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return Double.compare(value, 0.0) < 0 && value == 0 ? "-0" : Long.toString((long) value);
        }
        return Double.toString(value);
    }

    private static String latexNumber(double value) {
        String text = plainNumber(value);
        int exponent = text.indexOf('E');
        return exponent < 0 ? text
                : text.substring(0, exponent) + " \\cdot 10^{" + text.substring(exponent + 1) + "}";
    }

    /**
     * How one language writes products, quotients, powers, functions and numbers. A power or function
     * with {@code %s} is a template; with {@code methodCalls} its first operand is the receiver.
     */
    private record Dialect(String multiply, String divide, String power,
                           java.util.function.Function<Function, String> templates, boolean methodCalls,
                           UnaryOperator<String> literal) {

        static Dialect of(ExportLanguage language) {
            return switch (language) {
                case PYTHON -> common("math.pow(%s, %s)",
                        function -> function == Function.ABS ? "abs(%s)" : "math." + lowerCase(function));
                case R, JULIA -> common("^", Dialect::lowerCase);
                case MATLAB, OCTAVE -> new Dialect(" .* ", " ./ ", ".^", Dialect::lowerCase, false, UnaryOperator.identity());
                case SAS -> common("**", Dialect::lowerCase);
                case WOLFRAM -> new Dialect(" * ", " / ", "^", function -> capitalized(function) + "[%s]", false,
                        text -> text.replace("E", "*^"));
                case C -> common("pow(%s, %s)", function -> function == Function.ABS ? "fabs(%s)" : lowerCase(function));
                case CPP -> common("std::pow(%s, %s)", function -> "std::" + lowerCase(function));
                case FORTRAN -> new Dialect(" * ", " / ", "**", Dialect::lowerCase, false,
                        text -> (text.contains("E") ? text : text + "E0").replace('E', 'd'));
                case JAVA, KOTLIN, JAVASCRIPT, TYPESCRIPT -> common("Math.pow(%s, %s)", function -> "Math." + lowerCase(function));
                case SWIFT, PHP -> common("pow(%s, %s)", Dialect::lowerCase);
                case CSHARP -> common("Math.Pow(%s, %s)", function -> "Math." + capitalized(function) + "(%s)");
                case GO -> common("math.Pow(%s, %s)", function -> "math." + capitalized(function) + "(%s)");
                case RUST -> new Dialect(" * ", " / ", "%s.powf(%s)",
                        function -> "%s." + (function == Function.LOG ? "ln" : function.functionName()) + "()", true,
                        text -> text + "_f64");
                case LUA -> common("^", function -> "math." + lowerCase(function));
                case VBA -> common("^", function -> function == Function.SQRT ? "Sqr(%s)" : capitalized(function) + "(%s)");
                case POSTGRESQL -> common("power(%s, %s)",
                        function -> function == Function.LOG ? "ln(%s)" : lowerCase(function));
                case IEC_61131_ST -> common("EXPT(%s, %s)", Dialect::upperCase);
                case EXCEL -> common("^", Dialect::upperCase);
            };
        }

        private static Dialect common(String power, java.util.function.Function<Function, String> templates) {
            return new Dialect(" * ", " / ", power, templates, false, UnaryOperator.identity());
        }

        private static String lowerCase(Function function) {
            return function.functionName() + "(%s)";
        }

        private static String upperCase(Function function) {
            return (function == Function.LOG ? "LN" : function.name()) + "(%s)";
        }

        private static String capitalized(Function function) {
            String name = function.functionName();
            return Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }

        String function(Function function) {
            return templates.apply(function);
        }

        /** A non-negative number in the language's floating-point literal form. */
        String number(double value) {
            return literal.apply(Double.toString(value));
        }
    }
}
