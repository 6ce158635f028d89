package com.cytenor.expression;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/** An immutable formula tree over named variables; equal trees are equal expressions. */
public sealed interface Expression {

    /** The names of the variables the expression reads, sorted. */
    default Collection<String> variableNames() {
        Set<String> names = new TreeSet<>();
        collectVariables(this, names);
        return Collections.unmodifiableSet(names);
    }

    /**
     * Evaluates the expression with the given variable values.
     *
     * @throws IllegalArgumentException when a variable has no value
     */
    double evaluate(Map<String, Double> values);

    private static void collectVariables(Expression expression, Set<String> names) {
        switch (expression) {
            case Constant constant -> { }
            case Variable variable -> names.add(variable.name());
            case Negation negation -> collectVariables(negation.operand(), names);
            case Binary binary -> {
                collectVariables(binary.left(), names);
                collectVariables(binary.right(), names);
            }
            case Call call -> collectVariables(call.argument(), names);
        }
    }

    /** The binary operators of the grammar. */
    enum Operator {
        ADD, SUBTRACT, MULTIPLY, DIVIDE, POWER
    }

    /** The functions of the grammar, named as they are written. */
    enum Function {
        SIN, COS, TAN, EXP, LOG, SQRT, ABS;

        public String functionName() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    record Constant(double value) implements Expression {
        @Override
        public double evaluate(Map<String, Double> values) {
            return value;
        }
    }

    record Variable(String name) implements Expression {
        public Variable {
            Objects.requireNonNull(name, "name");
        }

        @Override
        public double evaluate(Map<String, Double> values) {
            Double value = values.get(name);
            if (value == null) {
                throw new IllegalArgumentException("No value for variable " + name);
            }
            return value;
        }
    }

    record Negation(Expression operand) implements Expression {
        public Negation {
            Objects.requireNonNull(operand, "operand");
        }

        @Override
        public double evaluate(Map<String, Double> values) {
            return -operand.evaluate(values);
        }
    }

    record Binary(Operator operator, Expression left, Expression right) implements Expression {
        public Binary {
            Objects.requireNonNull(operator, "operator");
            Objects.requireNonNull(left, "left");
            Objects.requireNonNull(right, "right");
        }

        @Override
        public double evaluate(Map<String, Double> values) {
            double a = left.evaluate(values);
            double b = right.evaluate(values);
            return switch (operator) {
                case ADD -> a + b;
                case SUBTRACT -> a - b;
                case MULTIPLY -> a * b;
                case DIVIDE -> a / b;
                case POWER -> Math.pow(a, b);
            };
        }
    }

    record Call(Function function, Expression argument) implements Expression {
        public Call {
            Objects.requireNonNull(function, "function");
            Objects.requireNonNull(argument, "argument");
        }

        @Override
        public double evaluate(Map<String, Double> values) {
            double a = argument.evaluate(values);
            return switch (function) {
                case SIN -> Math.sin(a);
                case COS -> Math.cos(a);
                case TAN -> Math.tan(a);
                case EXP -> Math.exp(a);
                case LOG -> Math.log(a);
                case SQRT -> Math.sqrt(a);
                case ABS -> Math.abs(a);
            };
        }
    }
}
