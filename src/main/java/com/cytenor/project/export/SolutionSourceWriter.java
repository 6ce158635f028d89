/*
 * Turns a list of search solutions into one source file for a chosen target language. export
 * canonicalises the language, rejects presentation-only targets and EXCEL, and calls
 * renderSolutions, which gives each solution sorted variables, per-language aliases, an exported
 * formula and a function name unique across the batch. Helper implementations from all formulas
 * are merged once each, in first-seen order. The text is then built in one StringBuilder, in the
 * MATLAB/Octave layout (writeHeader) or the general layout (preamble, helpers, functions, footer),
 * and written as UTF-8. Every fixed piece of output text is looked up by index in the STRINGS
 * table filled by the static initializer.
 */
package com.cytenor.project.export;

import com.cytenor.engine.api.search.SearchSolution;
import com.cytenor.expression.export.ExportLanguage;
import com.cytenor.expression.export.ExportedFormula;
import com.cytenor.expression.export.ExpressionExporter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Writes selected {@link SearchSolution}s as one source file for a target language:
 * the per-language preamble and footer, the helper implementations and one function
 * per solution, each under a collision-free name. Expressions themselves are
 * formatted by {@link ExpressionExporter}.
 */
final class SolutionSourceWriter {

    /** Lines longer than this are split with a continuation marker. */
    private static final int MAX_LINE_WIDTH = 112;

    /**
     * Lower-case identifiers that toLanguageIdentifier must rename; candidates are lower-cased
     * before lookup, so the check ignores case for every target.
     */
    private static final Set<String> RESERVED_WORDS;

    /**
     * Per-instance formatter; renderSolutions is its only user, turning each solution's expression
     * into target-language text with the chosen aliases.
     */
    private final ExpressionExporter exporter = new ExpressionExporter();

    /**
     * Literal table read by position everywhere below, so changing its layout or the unpack calls
     * shifts every lookup.
     */
    private static final String[] STRINGS;

    // Decodes the packed string table used throughout this class.
    static {
        // The two unpack calls fill consecutive ranges of this array, the second starting at the
        // index the first returns.
        final String[] strings = new String[617];
        // First block: its first chunk is 0x1e characters long and it is decoded with key 83; the
        // return value is the next free slot.
        final int count = unpack("", 0x1e, 83, strings, 0);
        unpack("", 6, 25, strings, count);
        STRINGS = strings;
        // 415 slots = 119 + 1 + 3 + 1 + 291, and every slot is assigned below, which List.of needs
        // because it rejects null elements.
        final String[] reserved = new String[415];
        // Copies table entries 204 through 322 into the front of the reserved list.
        System.arraycopy(strings, 204, reserved, 0, 119);
        reserved[119] = strings[90];
        // Entries 323 through 325 follow the single entry copied from index 90.
        System.arraycopy(strings, 323, reserved, 120, 3);
        reserved[123] = "";
        // The remaining 291 entries, from index 326, fill slots 124 through 414.
        System.arraycopy(strings, 326, reserved, 124, 291);
        // Set.copyOf keeps one copy of any repeated entry instead of throwing as Set.of would, and
        // the result cannot be modified.
        RESERVED_WORDS = Set.copyOf(List.of(reserved));
    }

    /** Writes {@code solutions} to {@code output} as a {@code language} program. */
    void export(List<SearchSolution> solutions, ExportLanguage language, Path output) throws IOException {
        // Canonicalising first means the checks and every later switch see only canonical
        // constants.
        language = language.canonical();
        // Rejection happens before any rendering, so an unsupported target leaves the output file
        // untouched.
        if (language.isPresentationOnly()
                || language == ExportLanguage.EXCEL) {
            throw new IllegalArgumentException(language + STRINGS[0]);
        }
        final List<RenderedSolution> renderedSolutions =
                renderSolutions(solutions, language);
        // putIfAbsent keeps the first implementation seen for each helper key, so a helper used by
        // several formulas is written once, in order of first appearance.
        final LinkedHashMap<String, String> helpers = new LinkedHashMap<>();
        renderedSolutions.forEach(solution ->
                solution.exported().helperImplementations().forEach(helpers::putIfAbsent));
        final StringBuilder builder = new StringBuilder();
        // MATLAB and Octave use their own layout with no preamble or footer; every other language
        // goes through writeProgram, whose preamble switch throws for a language it does not list.
        if (language == ExportLanguage.MATLAB
                || language == ExportLanguage.OCTAVE) {
            writeHeader(builder, language, renderedSolutions, helpers);
        } else {
            writeProgram(builder, language, renderedSolutions, helpers);
        }
        // The whole file is built in memory first, so an exception while formatting never leaves a
        // partly written file; writeString creates or truncates the target.
        Files.writeString(output, builder.toString(), StandardCharsets.UTF_8);
    }

    /**
     * One name set is shared across the loop, so function names are unique within the file, while
     * each solution's aliases are assigned independently.
     */
    private List<RenderedSolution> renderSolutions(List<SearchSolution> solutions, ExportLanguage language) {
        final List<RenderedSolution> rendered = new ArrayList<>(solutions.size());
        final Set<String> names = new HashSet<>();
        for (final SearchSolution solution : solutions) {
            // Sorting fixes argument order by String.compareTo, for example "x10" before "x2";
            // formatSolution and aliasComment rely on this same list.
            final List<String> variables = solution.expression().variableNames().stream().sorted().toList();
            final Map<String, String> aliases = assignIdentifiers(variables, language);
            final ExportedFormula formula = exporter.export(solution.expression(), language, aliases);
            final String name = uniqueName(solution, language, names);
            rendered.add(new RenderedSolution(solution, name, variables, aliases, formula));
        }
        // Returns an unmodifiable copy, so later steps cannot change the rendered batch.
        return List.copyOf(rendered);
    }

    /**
     * Maps each variable to an identifier for the target, resolving clashes by appending 2, 3 and
     * so on to the base identifier until the normalised form is new; with two variables that both
     * become "a", the first keeps "a" and the second gets the suffix 2.
     */
    private static Map<String, String> assignIdentifiers(List<String> variables, ExportLanguage language) {
        final LinkedHashMap<String, String> aliases = new LinkedHashMap<>();
        final Set<String> emitted = new HashSet<>();
        for (final String variable : variables) {
            String identifier = toLanguageIdentifier(variable, language);
            if (language == ExportLanguage.PHP) {
                identifier = "" + identifier;
            }
            String unique = identifier;
            int suffix = 2;
            // The set holds the case-normalised form while the alias keeps the original case, so
            // "X" and "x" clash only for the targets normalizeCase lower-cases.
            while (!emitted.add(normalizeCase(unique, language))) {
                unique = identifier + "" + suffix++;
            }
            aliases.put(variable, unique);
        }
        // Map.copyOf drops the insertion order, but callers only look aliases up by variable name.
        return Map.copyOf(aliases);
    }

    /**
     * For Wolfram, underscores are dropped and the character after each is upper-cased: "max_rate"
     * becomes "maxRate", "a__b" becomes "aB" and "_x" becomes "X"; a name of only underscores
     * falls back to STRINGS[1]. Other targets start from the name unchanged.
     */
    private static String toLanguageIdentifier(String variable, ExportLanguage language) {
        String candidate = variable;
        if (language == ExportLanguage.WOLFRAM) {
            final StringBuilder pascal = new StringBuilder();
            boolean boundary = false;
            for (final char character : variable.toCharArray()) {
                if (character == '_') {
                    boundary = true;
                } else if (boundary) {
                    pascal.append(Character.toUpperCase(character));
                    boundary = false;
                } else {
                    pascal.append(character);
                }
            }
            candidate = pascal.isEmpty() ? STRINGS[1] : pascal.toString();
        }
        // A candidate is renamed when its lower-case form is reserved or begins with the
        // STRINGS[2] prefix, so the prefix test is also case-insensitive.
        if (RESERVED_WORDS.contains(candidate.toLowerCase(Locale.ROOT))
                || candidate.toLowerCase(Locale.ROOT).startsWith(STRINGS[2])) {
            // Wolfram gets its prefix plus the capitalised candidate, so "maxRate" becomes the
            // prefix followed by "MaxRate"; other targets get a different prefix in front of the
            // unchanged candidate.
            candidate = language == ExportLanguage.WOLFRAM ? STRINGS[3] + capitalize(candidate) : STRINGS[4] + candidate;
        }
        return candidate;
    }

    /**
     * These four targets compare identifiers ignoring case, so uniqueness checks for both aliases
     * and function names use the lower-case form there.
     */
    private static String normalizeCase(String identifier, ExportLanguage language) {
        return switch (language) {
            case FORTRAN, VBA, POSTGRESQL, IEC_61131_ST -> identifier.toLowerCase(Locale.ROOT);
            default -> identifier;
        };
    }

    /**
     * Builds the name from a language-specific prefix and a leading part of the solution id,
     * trying lengths 12, 16, 20 and up, then the full id; for a 32-character id the attempts are
     * 12, 16, 20, 24, 28 and 32. If even the full id clashes, suffixes from 2 upward are appended.
     */
    private static String uniqueName(SearchSolution solution, ExportLanguage language, Set<String> names) {
        final String compact = solution.id().toString().replace("", "");
        String candidate;
        // Math.min caps each step at the id length, so the last attempt always uses the whole id
        // even when the length is not a multiple of 4 past 12.
        for (int length = 12; ; length = Math.min(compact.length(), length + 4)) {
            final String suffix = compact.substring(0, Math.min(length, compact.length()));
            candidate = switch (language) {
                case WOLFRAM -> STRINGS[6] + suffix;
                case GO -> STRINGS[5] + suffix;
                default -> STRINGS[7] + suffix;
            };
            if (names.add(normalizeCase(candidate, language))) {
                return candidate;
            }
            // Leaving here means the full-length candidate clashed too; an id of 12 characters or
            // fewer reaches this after its only attempt.
            if (length >= compact.length()) {
                break;
            }
        }
        int suffix = 2;
        // Each failed add leaves the set unchanged, so the loop stops at the first suffix not yet
        // taken.
        while (!names.add(normalizeCase(candidate + "" + suffix, language))) {
            suffix++;
        }
        return candidate + "" + suffix;
    }

    /**
     * Writes the preamble, then every helper, then one function per solution, then the footer;
     * each block is indented by needsIndent's level and followed by one blank line.
     */
    private static void writeProgram(StringBuilder builder, ExportLanguage language,
                                     List<RenderedSolution> solutions, Map<String, String> helpers) {
        writePreamble(builder, language, solutions);
        final int indentation = needsIndent(language);
        helpers.values().forEach(helper -> {
            appendIndented(builder, helper, indentation);
            builder.append('\n');
        });
        for (final RenderedSolution solution : solutions) {
            appendIndented(builder, formatSolution(language, solution), indentation);
            builder.append('\n');
        }
        writeFooter(builder, language);
    }

    /**
     * MATLAB/Octave layout: a header line chosen by language, one line per solution naming it
     * twice, then the solution functions and finally the helpers, all unindented and with no
     * footer.
     */
    private static void writeHeader(StringBuilder builder, ExportLanguage language,
                                    List<RenderedSolution> solutions, Map<String, String> helpers) {
        builder.append(STRINGS[8]).append(language == ExportLanguage.MATLAB ? STRINGS[9] : STRINGS[10])
                .append(STRINGS[11]);
        builder.append(STRINGS[12]);
        builder.append(STRINGS[13]);
        solutions.forEach(solution -> builder.append(STRINGS[201]).append(solution.name())
                .append(STRINGS[202]).append(solution.name()).append(STRINGS[203]));
        builder.append('\n');
        solutions.forEach(solution -> {
            appendIndented(builder, formatSolution(language, solution), 0);
            builder.append('\n');
        });
        helpers.values().forEach(helper -> {
            appendIndented(builder, helper, 0);
            builder.append('\n');
        });
    }

    /**
     * Appends each language's opening text around its languageLabel; Fortran, Go and Wolfram also
     * depend on the solutions, and any language not listed, including MATLAB and Octave, throws.
     */
    private static void writePreamble(StringBuilder builder, ExportLanguage language,
                                      List<RenderedSolution> solutions) {
        final String version = languageLabel(language);
        switch (language) {
            case PYTHON -> builder.append(STRINGS[14]).append(version).append(STRINGS[15]);
            case R -> builder.append(STRINGS[16]).append(version).append(STRINGS[17]);
            case JULIA -> builder.append(STRINGS[18]).append(version).append(STRINGS[19]);
            case C -> builder.append(STRINGS[20]).append(version).append(STRINGS[21]);
            case CPP -> builder.append(STRINGS[22]).append(version).append(STRINGS[23]);
            case FORTRAN -> {
                builder.append(STRINGS[24]).append(STRINGS[25]).append(STRINGS[26]).append(STRINGS[27]);
                // The empty check is what keeps orElseThrow from firing on a batch with no
                // solutions.
                if (!solutions.isEmpty()) {
                    final String names = solutions.stream()
                            .map(RenderedSolution::name)
                            .reduce((left, right) -> left + STRINGS[69] + right)
                            .orElseThrow();
                    // A long list of Fortran names is broken by wrapLines rather than written as
                    // one line.
                    builder.append(wrapLines(STRINGS[28] + names)).append('\n');
                }
                builder.append(STRINGS[29]);
            }
            case JAVA -> builder.append(STRINGS[30]).append(version).append(STRINGS[31]).append(STRINGS[32]);
            case KOTLIN -> builder.append(STRINGS[33]).append(version).append(STRINGS[34]);
            case SWIFT -> builder.append(STRINGS[35]).append(version).append(STRINGS[36]);
            case PHP -> builder.append(STRINGS[37]).append(version).append(STRINGS[19]);
            case CSHARP -> builder.append(STRINGS[35]).append(version).append(STRINGS[38]);
            case RUST, JAVASCRIPT, TYPESCRIPT -> builder.append(STRINGS[35]).append(version).append(STRINGS[19]);
            case GO -> {
                // Concatenates every function expression and every helper body (including
                // duplicates) so the preamble can add STRINGS[41] only when that combined text
                // contains STRINGS[40].
                final String source = solutions.stream()
                        .map(solution -> solution.exported().expression())
                        .reduce("", (left, right) -> left + right)
                        + solutions.stream()
                                .flatMap(solution -> solution.exported().helperImplementations().values().stream())
                                .reduce("", (left, right) -> left + right);
                builder.append(STRINGS[35]).append(version).append(STRINGS[39]);
                if (source.contains(STRINGS[40])) {
                    builder.append(STRINGS[41]);
                }
                builder.append('\n');
            }
            case LUA -> builder.append(STRINGS[42]).append(version).append(STRINGS[43]).append(STRINGS[44]);
            case SAS -> builder.append(STRINGS[22]).append(version).append(STRINGS[45]);
            case VBA -> builder.append(STRINGS[46]).append(STRINGS[47]).append(STRINGS[48]).append(version)
                    .append(STRINGS[19]);
            case POSTGRESQL -> builder.append(STRINGS[49]).append(version).append(STRINGS[19]);
            case WOLFRAM -> {
                builder.append(STRINGS[50]).append(version).append(STRINGS[51]).append(STRINGS[52]);
                // Writes one line per solution pairing its generated name with the original
                // solution id.
                solutions.forEach(solution -> builder.append(solution.name())
                        .append(STRINGS[199]).append(solution.solution().id()).append(STRINGS[200]));
                builder.append(STRINGS[53]);
            }
            case IEC_61131_ST -> builder.append(STRINGS[54]).append(version).append(STRINGS[55]);
            default -> throw new IllegalArgumentException(STRINGS[56] + language);
        }
    }

    /**
     * Only eight targets get closing text, and Kotlin, Swift and C# share the same text; all other
     * targets end after their last function.
     */
    private static void writeFooter(StringBuilder builder, ExportLanguage language) {
        switch (language) {
            case JULIA -> builder.append(STRINGS[57]);
            case CPP -> builder.append(STRINGS[58]);
            case FORTRAN -> builder.append(STRINGS[59]);
            case JAVA -> builder.append(STRINGS[60]);
            case KOTLIN, SWIFT, CSHARP -> builder.append(STRINGS[61]);
            case LUA -> builder.append(STRINGS[62]);
            case SAS -> builder.append(STRINGS[63]);
            case WOLFRAM -> builder.append(STRINGS[64]);
            default -> {
                // Other targets end without a footer.
            }
        }
    }

    /**
     * Returns how many copies of STRINGS[165] appendIndented puts before each line; seven targets
     * get one level and all others none.
     */
    private static int needsIndent(ExportLanguage language) {
        return switch (language) {
            case FORTRAN, JULIA, CPP, JAVA, KOTLIN, SWIFT, CSHARP -> 1;
            default -> 0;
        };
    }

    /**
     * Builds one function: arguments are the aliases in sorted variable order, and the
     * documentation is the solution comment plus any alias mapping, adjusted by replaceLiterals.
     * Each case joins arguments its own way and concatenates fixed table text around the name,
     * arguments and expression. EXCEL and presentation-only targets never reach the throwing
     * default because export rejects them.
     */
    private static String formatSolution(ExportLanguage language, RenderedSolution solution) {
        final SearchSolution source = solution.solution();
        // Every variable has an alias because assignIdentifiers mapped each one, so get never
        // returns null here.
        final List<String> arguments = solution.variables().stream().map(solution.aliases()::get).toList();
        final String documentation = replaceLiterals(language,
                solutionComment(source) + aliasComment(solution));
        final String expression = solution.exported().expression();
        final String name = solution.name();
        return switch (language) {
            case PYTHON -> {
                final String args = String.join(STRINGS[65], arguments);
                yield STRINGS[66] + documentation + STRINGS[67] + name + "" + args + STRINGS[68] + expression;
            }
            case R -> {
                final String args = String.join(STRINGS[69], arguments);
                yield STRINGS[70] + documentation + "\n" + name + STRINGS[71] + args + STRINGS[72] + expression
                        + STRINGS[73];
            }
            case JULIA -> {
                final String args = String.join(STRINGS[69], arguments);
                yield STRINGS[70] + documentation + STRINGS[74] + name + "" + args + STRINGS[75] + expression
                        + STRINGS[76];
            }
            case OCTAVE, MATLAB -> {
                final String args = String.join(STRINGS[69], arguments);
                yield STRINGS[77] + documentation + STRINGS[78] + name + "" + args + STRINGS[79] + expression
                        + STRINGS[80];
            }
            case C -> {
                final String args = joinArguments(arguments);
                yield STRINGS[81] + documentation + STRINGS[82] + name + "" + args + STRINGS[83] + expression
                        + STRINGS[84];
            }
            case CPP -> {
                final String args = joinWith(arguments, STRINGS[85], false);
                yield STRINGS[86] + documentation + STRINGS[87] + name + "" + args + STRINGS[88] + expression
                        + STRINGS[89];
            }
            case JAVA -> {
                final String args = joinWith(arguments, STRINGS[90], false);
                yield STRINGS[91] + documentation + STRINGS[92] + name + "" + args + STRINGS[88] + expression
                        + STRINGS[89];
            }
            case KOTLIN -> {
                final String args = joinWithSuffix(arguments, STRINGS[93]);
                yield STRINGS[94] + documentation + STRINGS[95] + name + "" + args + STRINGS[96] + expression
                        + STRINGS[97];
            }
            case SWIFT -> {
                final String args = joinSwift(arguments);
                yield STRINGS[98] + documentation + STRINGS[99] + name + "" + args + STRINGS[100] + expression
                        + STRINGS[97];
            }
            case PHP -> {
                final String args = joinPhp(arguments);
                yield STRINGS[98] + documentation + STRINGS[101] + name + "" + args + STRINGS[102] + expression
                        + STRINGS[89];
            }
            case CSHARP -> {
                final String args = joinWith(arguments, STRINGS[90], false);
                yield STRINGS[98] + documentation + STRINGS[103] + name + "" + args + STRINGS[104] + expression
                        + STRINGS[89];
            }
            case RUST -> {
                final String args = joinWithSuffix(arguments, STRINGS[105]);
                yield STRINGS[106] + documentation + STRINGS[107] + name + "" + args + STRINGS[108] + expression
                        + STRINGS[97];
            }
            case JAVASCRIPT -> {
                final String args = String.join(STRINGS[69], arguments);
                yield STRINGS[98] + documentation + STRINGS[112] + name + "" + args + STRINGS[88] + expression
                        + STRINGS[89];
            }
            case TYPESCRIPT -> {
                final String args = joinWithSuffix(arguments, STRINGS[113]);
                yield STRINGS[98] + documentation + STRINGS[114] + name + "" + args + STRINGS[115] + expression
                        + STRINGS[89];
            }
            case LUA -> {
                final String args = String.join(STRINGS[69], arguments);
                yield STRINGS[116] + documentation + STRINGS[117] + name + "" + args + STRINGS[118] + expression
                        + STRINGS[119];
            }
            case SAS -> {
                final String args = String.join(STRINGS[69], arguments);
                yield STRINGS[86] + documentation + STRINGS[120] + name + "" + args + STRINGS[121] + expression
                        + STRINGS[122];
            }
            // Fortran needs wrapped comment, signature and body lines, so it is built separately.
            case FORTRAN -> formatFortranFunction(name, arguments, expression, documentation);
            case WOLFRAM -> {
                final String args = joinPlain(arguments);
                yield STRINGS[132] + documentation + STRINGS[133] + name + "" + args + STRINGS[134] + expression + "";
            }
            case VBA -> {
                final String args = joinVba(arguments);
                yield STRINGS[123] + documentation + STRINGS[124] + name + "" + args + STRINGS[125]
                        + name + STRINGS[126] + expression + STRINGS[127];
            }
            case POSTGRESQL -> {
                final String args = joinPostgres(arguments);
                yield STRINGS[128] + documentation + STRINGS[129] + name + "" + args
                        + STRINGS[130] + expression + STRINGS[131];
            }
            case IEC_61131_ST -> {
                // Structured Text needs a variable section that depends on the arguments, so it is
                // built separately.
                final String block = formatStructuredBlock(name, arguments, expression);
                yield STRINGS[135] + documentation + STRINGS[136] + block;
            }
            case GO -> {
                final String args = joinWithPrefix(arguments, STRINGS[109]);
                yield STRINGS[98] + documentation + STRINGS[110] + name + "" + args + STRINGS[111] + expression
                        + STRINGS[97];
            }
            default -> throw new IllegalArgumentException(STRINGS[137] + language);
        };
    }

    /**
     * Builds a wrapped comment, a wrapped signature, an argument declaration line only when there
     * are arguments, a wrapped expression line, and closing text that repeats the name.
     */
    private static String formatFortranFunction(String name, List<String> arguments,
                                                String expression, String documentation) {
        final String args = String.join(STRINGS[69], arguments);
        final StringBuilder builder = new StringBuilder(wrapComment(documentation)).append('\n');
        builder.append(wrapLines(STRINGS[138] + name + "" + args + STRINGS[139])).append('\n');
        if (!arguments.isEmpty()) {
            builder.append(wrapLines(STRINGS[140] + args)).append('\n');
        }
        return builder.append(wrapLines(STRINGS[141] + expression))
                .append(STRINGS[142]).append(name).toString();
    }

    /**
     * Opens the block with the name, lists each argument on its own line inside a section written
     * only when there are arguments, then assigns the expression to the block name.
     */
    private static String formatStructuredBlock(String name, List<String> arguments, String expression) {
        final StringBuilder builder = new StringBuilder(STRINGS[143]).append(name).append(STRINGS[144]);
        if (!arguments.isEmpty()) {
            builder.append(STRINGS[145]);
            arguments.forEach(argument -> builder.append(STRINGS[197]).append(argument).append(STRINGS[198]));
            builder.append(STRINGS[146]);
        }
        return builder.append(name).append(STRINGS[147]).append(expression).append(STRINGS[148]).toString();
    }

    /**
     * Records the id, complexity, training objective and canonical formula; Double.toString gives
     * "0.5" for 0.5 and "1.0E-7" for 1e-7, and an empty test objective is replaced by
     * STRINGS[149].
     */
    private static String solutionComment(SearchSolution solution) {
        return STRINGS[150] + solution.id() + STRINGS[151] + solution.complexity()
                + STRINGS[152] + Double.toString(solution.trainingObjective()) + STRINGS[153]
                + solution.testObjective().map(Object::toString).orElse(STRINGS[149])
                + STRINGS[154] + solution.canonicalFormula();
    }

    /**
     * Lists only variables whose alias differs from the original name; if Wolfram turned "a_b"
     * into "aB", only that pair appears. With no renamed variables it returns an empty string,
     * leaving just the solution comment.
     */
    private static String aliasComment(RenderedSolution solution) {
        final List<String> aliases = solution.variables().stream()
                .filter(variable -> !variable.equals(solution.aliases().get(variable)))
                .map(variable -> variable + "" + solution.aliases().get(variable))
                .toList();
        if (aliases.isEmpty()) {
            return "";
        }
        final String mapping = String.join(STRINGS[69], aliases);
        return STRINGS[155] + mapping;
    }

    /**
     * Only Wolfram and Structured Text documentation is changed; the second replacement runs on
     * the result of the first, so its match can include text the first inserted.
     */
    private static String replaceLiterals(ExportLanguage language, String value) {
        if (language != ExportLanguage.WOLFRAM && language != ExportLanguage.IEC_61131_ST) {
            return value;
        }
        return value.replace(STRINGS[156], STRINGS[157]).replace(STRINGS[158], STRINGS[159]);
    }

    /** Wraps comment text at word boundaries. */
    private static String wrapComment(String comment) {
        // Line length starts at 2 and is reset to 2 plus the word after each break, so every line
        // is counted as having a two-character lead. The first word on a line gets no space, and a
        // word longer than the width still stays whole on its own line.
        final StringBuilder builder = new StringBuilder(STRINGS[160]);
        int length = 2;
        for (final String word : comment.split(" ")) {
            final int space = length == 2 ? 0 : 1;
            // Example: with 108 columns used, a 5-letter word needs 108 + 1 + 5 = 114 > 112, so it
            // starts a new line.
            if (length + space + word.length() > MAX_LINE_WIDTH) {
                builder.append(STRINGS[161]).append(word);
                length = 2 + word.length();
            } else {
                if (space != 0) {
                    builder.append(' ');
                }
                builder.append(word);
                length += space + word.length();
            }
        }
        return builder.toString();
    }

    /** Wraps at space-separated tokens while preserving the leading indentation. */
    private static String wrapLines(String source) {
        // Leading spaces are kept and repeated at the start of each continuation line, followed by
        // STRINGS[162].
        int indentation = 0;
        while (indentation < source.length() && source.charAt(indentation) == ' ') {
            indentation++;
        }
        final String continuation = source.substring(0, indentation) + STRINGS[162];
        final StringBuilder builder = new StringBuilder(source.substring(0, indentation));
        int length = indentation;
        boolean first = true;
        // Splitting on single spaces and skipping empty tokens collapses runs of spaces inside the
        // text into one.
        for (final String token : source.substring(indentation).split(" ")) {
            if (token.isEmpty()) {
                continue;
            }
            final int separator = first ? 0 : 1;
            // The first token never breaks, and the extra 2 keeps room at the end of each line for
            // the text appended before a break; with 100 columns used, a 9-character token fits
            // (100 + 1 + 9 + 2 = 112) but a 10-character one breaks.
            if (!first && length + separator + token.length() + 2 > MAX_LINE_WIDTH) {
                builder.append(STRINGS[163]).append(continuation).append(token);
                // The new line's length counts the repeated indentation and continuation text as
                // well as the token.
                length = continuation.length() + token.length();
            } else {
                if (separator != 0) {
                    builder.append(' ');
                }
                builder.append(token);
                length += separator + token.length();
            }
            first = false;
        }
        return builder.toString();
    }

    /**
     * A C function with no arguments gets STRINGS[164] in place of an empty list.
     */
    private static String joinArguments(List<String> arguments) {
        return arguments.isEmpty() ? STRINGS[164] : joinWith(arguments, STRINGS[90], false);
    }

    /**
     * Puts the type before each value, or after it when suffix is true, with one space between,
     * and joins the items with STRINGS[69]; an empty list gives an empty string.
     */
    private static String joinWith(List<String> values, String type, boolean suffix) {
        return values.stream().map(value -> suffix ? value + " " + type : type + " " + value)
                .reduce((left, right) -> left + STRINGS[69] + right).orElse("");
    }

    /**
     * Each value is followed by STRINGS[196] and the given suffix.
     */
    private static String joinWithSuffix(List<String> values, String suffix) {
        return values.stream().map(value -> value + STRINGS[196] + suffix)
                .reduce((left, right) -> left + STRINGS[69] + right).orElse("");
    }

    /**
     * Calls joinWith with suffix true, so each value comes before the given text: "x" with "T"
     * gives "x T".
     */
    private static String joinWithPrefix(List<String> values, String prefix) {
        return joinWith(values, prefix, true);
    }

    /**
     * Wraps each value between STRINGS[194] and STRINGS[195].
     */
    private static String joinSwift(List<String> values) {
        return values.stream().map(value -> STRINGS[194] + value + STRINGS[195])
                .reduce((left, right) -> left + STRINGS[69] + right).orElse("");
    }

    /**
     * Puts STRINGS[193] before each value.
     */
    private static String joinPhp(List<String> values) {
        return values.stream().map(value -> STRINGS[193] + value)
                .reduce((left, right) -> left + STRINGS[69] + right).orElse("");
    }

    /**
     * Wraps each value between STRINGS[191] and STRINGS[192].
     */
    private static String joinVba(List<String> values) {
        return values.stream().map(value -> STRINGS[191] + value + STRINGS[192])
                .reduce((left, right) -> left + STRINGS[69] + right).orElse("");
    }

    /**
     * Puts STRINGS[190] after each value.
     */
    private static String joinPostgres(List<String> values) {
        return values.stream().map(value -> value + STRINGS[190])
                .reduce((left, right) -> left + STRINGS[69] + right).orElse("");
    }

    /**
     * Joins the values unchanged with STRINGS[69].
     */
    private static String joinPlain(List<String> values) {
        return values.stream().map(value -> value + "")
                .reduce((left, right) -> left + STRINGS[69] + right).orElse("");
    }

    /**
     * The -1 limit keeps trailing empty pieces, so a block ending with the separator yields a
     * final indented empty line; every line gets a newline, including the last.
     */
    private static void appendIndented(StringBuilder builder, String block, int indentation) {
        final String indent = STRINGS[165].repeat(indentation);
        for (final String line : block.split(STRINGS[166], -1)) {
            builder.append(indent).append(line).append('\n');
        }
    }

    /**
     * Each listed language maps to its own table entry; any other constant falls back to its enum
     * name.
     */
    private static String languageLabel(ExportLanguage language) {
        return switch (language) {
            case PYTHON -> STRINGS[167];
            case R -> STRINGS[168];
            case JULIA -> STRINGS[169];
            case MATLAB -> STRINGS[170];
            case OCTAVE -> STRINGS[171];
            case C -> STRINGS[172];
            case CPP -> STRINGS[173];
            case JAVA -> STRINGS[175];
            case KOTLIN -> STRINGS[176];
            case SWIFT -> STRINGS[177];
            case PHP -> STRINGS[178];
            case CSHARP -> STRINGS[179];
            case RUST -> STRINGS[180];
            case JAVASCRIPT -> STRINGS[182];
            case TYPESCRIPT -> STRINGS[183];
            case LUA -> STRINGS[184];
            case SAS -> STRINGS[185];
            case FORTRAN -> STRINGS[174];
            case WOLFRAM -> STRINGS[188];
            case VBA -> STRINGS[186];
            case POSTGRESQL -> STRINGS[187];
            case IEC_61131_ST -> STRINGS[189];
            case GO -> STRINGS[181];
            default -> language.name();
        };
    }

    /**
     * Upper-cases only the first character and leaves an empty value unchanged.
     */
    private static String capitalize(String value) {
        return value.isEmpty() ? value : Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Splits {@code packed} into length-prefixed chunks, decodes each into {@code target}
     * starting at {@code index} and returns the next free index.
     */
    private static int unpack(String packed, int firstLength, int key, String[] target, int index) {
        // With no packed text, the rest of the array is filled with empty strings and the index is
        // returned unchanged, so later slots are never null.
        if (packed.isEmpty()) { java.util.Arrays.fill(target, index, target.length, ""); return index; }
        int offset = 0;
        int length = firstLength;
        // The first chunk length comes from firstLength; every later length is the numeric value
        // of the single character just before its chunk.
        while (true) {
            target[index++] = decode(key, toChars(packed.substring(offset, offset + length)));
            offset += length;
            // Stops once the offset reaches the end, returning the slot after the last one
            // written.
            if (offset >= packed.length()) {
                return index;
            }
            length = packed.charAt(offset);
            offset++;
        }
    }

    /**
     * A one-character chunk gets an extra XOR with 0x5e before decode.
     */
    private static char[] toChars(String value) {
        final char[] chars = value.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x5e;
        }
        return chars;
    }

    /**
     * XORs each character with key ^ mask, where the mask repeats every 7 positions; intern makes
     * equal decoded strings share one instance.
     */
    private static String decode(int key, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            final int mask = switch (index % 7) {
                case 0 -> 30;
                case 1 -> 41;
                case 2 -> 119;
                case 3 -> 79;
                case 4 -> 76;
                case 5 -> 17;
                default -> 94;
            };
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    /**
     * Holds everything formatSolution and the writers need for one solution: the source, its
     * unique name, sorted variables, aliases and exported formula.
     */
    private record RenderedSolution(SearchSolution solution, String name, List<String> variables,
                                    Map<String, String> aliases, ExportedFormula exported) {
    }
}
