/*
 * Parses formula text into an Expression tree by recursive descent: a fresh Cursor walks the text,
 * and each grammar level calls the next tighter one (sum, then product, then unary, then primary).
 * Sums and products loop to build left-grouped chains, while unary recurses so that powers group
 * to the right. Every method skips whitespace before looking at a character, so spaces may appear
 * between any two tokens. Errors are IllegalArgumentExceptions that carry the text and a 1-based
 * position.
 */
package com.cytenor.expression.parse;

import com.cytenor.expression.Expression;
import com.cytenor.expression.Expression.Binary;
import com.cytenor.expression.Expression.Call;
import com.cytenor.expression.Expression.Constant;
import com.cytenor.expression.Expression.Function;
import com.cytenor.expression.Expression.Negation;
import com.cytenor.expression.Expression.Operator;
import com.cytenor.expression.Expression.Variable;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Parses formula text: numbers, variable names, {@code + - * / ^}, unary minus, parentheses and
 * the functions sin, cos, tan, exp, log, sqrt and abs. {@code ^} binds tighter than unary minus
 * and groups to the right; a minus directly before a number gives a negative constant.
 */
public final class ExpressionParser {

    /**
     * Empty accepts any variable name; otherwise holds an immutable copy of the allowed names,
     * checked case-sensitively.
     */
    private final Optional<Set<String>> variables;

    /** A parser that accepts any variable name. */
    public ExpressionParser() {
        this.variables = Optional.empty();
    }

    /** A parser that accepts only the given variable names. */
    public ExpressionParser(Set<String> variables) {
        this.variables = Optional.of(Set.copyOf(variables));
    }

    /**
     * @throws IllegalArgumentException on a syntax error or an unknown variable, naming the position
     */
    public Expression parse(String text) {
        // A new cursor per call keeps the position out of the parser, so one parser can be reused
        // for any number of texts.
        Cursor cursor = new Cursor(text);
        Expression expression = cursor.sum();
        cursor.skipSpaces();
        // Trailing spaces are allowed, but any other leftover text is rejected; for example "1 2"
        // fails at position 3 with "unexpected '2'".
        if (!cursor.atEnd()) {
            throw cursor.error("unexpected '" + cursor.peek() + "'");
        }
        return expression;
    }

    private final class Cursor {
        private final String text;
        private int position;

        private Cursor(String text) {
            this.text = text;
        }

        /**
         * Loops left to right, so "a-b-c" builds (a-b)-c.
         */
        private Expression sum() {
            Expression left = product();
            while (true) {
                if (accept('+')) {
                    left = new Binary(Operator.ADD, left, product());
                } else if (accept('-')) {
                    left = new Binary(Operator.SUBTRACT, left, product());
                } else {
                    return left;
                }
            }
        }

        private Expression product() {
            Expression left = unary();
            while (true) {
                if (accept('*')) {
                    left = new Binary(Operator.MULTIPLY, left, unary());
                } else if (accept('/')) {
                    left = new Binary(Operator.DIVIDE, left, unary());
                } else {
                    return left;
                }
            }
        }

        /**
         * A leading minus recurses, so "--3" folds to Constant(3). The power's right side is
         * parsed as unary, which makes "2^3^2" mean 2^(3^2) and allows "2^-1". The power is built
         * before any outer minus applies, so "-2^2" gives Negation of 2^2 rather than a constant.
         */
        private Expression unary() {
            if (accept('-')) {
                Expression operand = unary();
                return operand instanceof Constant constant
                        ? new Constant(-constant.value())
                        : new Negation(operand);
            }
            Expression base = primary();
            return accept('^') ? new Binary(Operator.POWER, base, unary()) : base;
        }

        private Expression primary() {
            skipSpaces();
            // Reached when an operand is missing, such as after the '+' in "1+", which fails at
            // position 3.
            if (atEnd()) {
                throw error("expression expected");
            }
            // The character is read before accept consumes '(', because the later branches still
            // need it.
            char next = peek();
            if (accept('(')) {
                Expression inner = sum();
                expect(')');
                return inner;
            }
            if (Character.isDigit(next) || next == '.') {
                return number();
            }
            if (Character.isLetter(next) || next == '_') {
                return name();
            }
            throw error("unexpected '" + next + "'");
        }

        /**
         * Reads digits, an optional fraction and an optional exponent with a sign, so ".5", "5."
         * and "1e-3" are accepted. The sign of the whole number is left to unary. "1.2.3" stops
         * after "1.2" and then fails on the second '.'.
         */
        private Expression number() {
            int start = position;
            digits();
            if (position < text.length() && text.charAt(position) == '.') {
                position++;
                digits();
            }
            if (position < text.length() && (text.charAt(position) == 'e' || text.charAt(position) == 'E')) {
                position++;
                if (position < text.length() && (text.charAt(position) == '+' || text.charAt(position) == '-')) {
                    position++;
                }
                int exponentStart = position;
                digits();
                if (position == exponentStart) {
                    // Covers "1e" and "1e+", where no exponent digits follow.
                    throw error("exponent digits expected");
                }
            }
            String literal = text.substring(start, position);
            if (literal.equals(".")) {
                throw error("number expected");
            }
            double value = Double.parseDouble(literal);
            // Double.parseDouble returns infinity for literals such as "1e999", which are rejected
            // here rather than stored.
            if (!Double.isFinite(value)) {
                throw error("number out of range: " + literal);
            }
            return new Constant(value);
        }

        private void digits() {
            while (position < text.length() && Character.isDigit(text.charAt(position))) {
                position++;
            }
        }

        /**
         * An identifier followed by '(' is a call, even with spaces in between, as in "sin (x)".
         * Call names never go through the variable check.
         */
        private Expression name() {
            int start = position;
            while (position < text.length()
                    && (Character.isLetterOrDigit(text.charAt(position)) || text.charAt(position) == '_')) {
                position++;
            }
            String name = text.substring(start, position);
            skipSpaces();
            if (!atEnd() && peek() == '(') {
                Function function = function(name, start);
                position++;
                Expression argument = sum();
                expect(')');
                return new Call(function, argument);
            }
            if (variables.isPresent() && !variables.get().contains(name)) {
                // The position is rewound so the error points at the start of the name.
                position = start;
                throw error("unknown variable '" + name + "'");
            }
            return new Variable(name);
        }

        private Function function(String name, int start) {
            for (Function function : Function.values()) {
                // Lower-casing with Locale.ROOT keeps the comparison independent of the default
                // locale.
                if (function.functionName().equals(name.toLowerCase(Locale.ROOT))) {
                    return function;
                }
            }
            position = start;
            throw error("unknown function '" + name + "'");
        }

        /**
         * Skipping spaces first lets whitespace surround every operator and parenthesis.
         */
        private boolean accept(char expected) {
            skipSpaces();
            if (!atEnd() && peek() == expected) {
                position++;
                return true;
            }
            return false;
        }

        private void expect(char expected) {
            if (!accept(expected)) {
                throw error("'" + expected + "' expected");
            }
        }

        private void skipSpaces() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
                position++;
            }
        }

        private boolean atEnd() {
            return position >= text.length();
        }

        private char peek() {
            return text.charAt(position);
        }

        private IllegalArgumentException error(String problem) {
            // Converts the 0-based index to a 1-based position, so an error at the first character
            // reports position 1.
            return new IllegalArgumentException(
                    "Cannot parse \"" + text + "\" at position " + (position + 1) + ": " + problem);
        }
    }
}
