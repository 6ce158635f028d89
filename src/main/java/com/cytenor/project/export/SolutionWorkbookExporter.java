/*
 * Builds an XLSX workbook from a list of search solutions. It has a summary sheet with one row per
 * solution and, for each solution, its own sheet where the variables become blank input cells and
 * the expression becomes a live Excel formula over them. writeWorkbook creates the shared styles
 * once and writes the summary header. For the solution at list position index, it then writes
 * summary row index+1 and a sheet named LABELS[1] plus that same rank, so summary rows and detail
 * sheets pair one-to-one. The workbook is written to disk only after every sheet is built.
 */
package com.cytenor.project.export;

import com.cytenor.engine.api.search.SearchSolution;
import com.cytenor.expression.export.ExportLanguage;
import com.cytenor.expression.export.ExportedFormula;
import com.cytenor.expression.export.ExpressionExporter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Writes search solutions to a workbook with a live formula sheet per solution. */
final class SolutionWorkbookExporter {
    /**
     * Zero-based row holding both the input cells and the result formula; in Excel this is row 5,
     * so references render as $A$5, $B$5 and so on.
     */
    private static final int FORMULA_ROW_INDEX = 4;

    /**
     * One exporter instance serves every solution written by this object.
     */
    private final ExpressionExporter exporter = new ExpressionExporter();

    /**
     * The rank suffix keeps sheet names distinct within the workbook. An exception while building
     * any sheet ends the method before the output file is opened, so nothing is written on
     * failure.
     */
    void writeWorkbook(
            List<SearchSolution> solutions,
            Path outputFile
    ) throws IOException {
        // try-with-resources releases the in-memory workbook even when a sheet throws.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            CellStyle header = createHeaderStyle(workbook);
            CellStyle input = createInputStyle(workbook);
            CellStyle number = createNumberStyle(workbook);
            // Created before any solution sheet, so the summary is the first tab.
            Sheet summary = workbook.createSheet(LABELS[0]);
            writeHeaderRow(summary, header);
            // Ranks are one-based. Index 0 becomes rank 1, which fills summary row 1 under the
            // header in row 0 and gives the sheet suffix 1.
            for (int index = 0; index < solutions.size(); index++) {
                SearchSolution solution = solutions.get(index);
                String sheetName = LABELS[1] + (index + 1);
                writeSummaryRow(
                        summary, index + 1, solution, sheetName, number
                );
                writeSolutionSheet(
                        workbook.createSheet(sheetName),
                        index + 1, solution, header, input
                );
            }
            // Keeps the header row visible while scrolling the summary.
            summary.createFreezePane(0, 1);
            applyColumnWidths(summary);
            // POI stores formulas without cached results, so this flag asks Excel to recalculate
            // on load and show values.
            workbook.setForceFormulaRecalculation(true);
            // With default options the output file is created, or truncated if it already exists.
            try (var output = Files.newOutputStream(outputFile)) {
                workbook.write(output);
            }
        }
    }

    /**
     * Rows 0 to 2 hold the title, identifier and formula label. Row 3 holds the variable names
     * plus the result header, and row FORMULA_ROW_INDEX holds the inputs plus the formula.
     */
    private void writeSolutionSheet(
            Sheet sheet,
            int rank,
            SearchSolution solution,
            CellStyle header,
            CellStyle input
    ) {
        Row titleRow = sheet.createRow(0);
        titleRow.createCell(0).setCellValue(LABELS[2] + rank);

        Row identifierRow = sheet.createRow(1);
        identifierRow.createCell(0).setCellValue(LABELS[3]);
        identifierRow.createCell(1).setCellValue(solution.id().toString());

        Row formulaLabelRow = sheet.createRow(2);
        formulaLabelRow.createCell(0).setCellValue(LABELS[4]);

        // Sorting fixes the column order independently of set iteration. For example, variables
        // {y, x} put x in column A and y in column B.
        List<String> variables = solution.expression().variableNames().stream()
                .sorted().toList();
        Row nameRow = sheet.createRow(3);
        Row valueRow = sheet.createRow(FORMULA_ROW_INDEX);
        // Insertion order follows the sorted columns; each variable maps to the absolute address
        // of its input cell.
        Map<String, String> localReferences = new LinkedHashMap<>();

        for (int column = 0; column < variables.size(); column++) {
            String variable = variables.get(column);
            Cell nameCell = nameRow.createCell(column);
            nameCell.setCellValue(variable);
            nameCell.setCellStyle(header);
            Cell valueCell = valueRow.createCell(column);
            // Input cells start empty and styled, ready for the user to type values.
            valueCell.setBlank();
            valueCell.setCellStyle(input);
            // Both row and column are absolute, so column 1 yields $B$5.
            localReferences.put(
                    variable,
                    new CellReference(
                            FORMULA_ROW_INDEX, column, true, true
                    ).formatAsString()
            );
            // POI widths are in 1/256 of a character, so 4608 gives about 18 characters.
            sheet.setColumnWidth(column, 4608);
        }

        // The result sits just right of the last variable; with no variables it lands in column 0.
        int formulaColumn = variables.size();
        Cell formulaCell = nameRow.createCell(formulaColumn);
        formulaCell.setCellValue(LABELS[5]);
        formulaCell.setCellStyle(header);

        ExportedFormula formula = exporter.export(
                solution.expression(), ExportLanguage.EXCEL,
                localReferences
        );
        // An export that needs helper implementations is rejected. This aborts the whole workbook
        // rather than writing a formula that relies on them.
        if (!formula.helperImplementations().isEmpty()) {
            throw new IllegalStateException(LABELS[6]);
        }
        String excelExpression = formula.expression();
        // With at least one variable, the exported expression is wrapped in text built from the
        // input range and the variable count. For three variables, first is $A$5, last is $C$5 and
        // the count is 3. Without variables, the exported expression is used unchanged.
        if (!variables.isEmpty()) {
            String first = new CellReference(
                    FORMULA_ROW_INDEX, 0, true, true
            ).formatAsString();
            String last = new CellReference(
                    FORMULA_ROW_INDEX,
                    variables.size() - 1, true, true
            ).formatAsString();
            excelExpression = LABELS[7]
                    + first + "" + last + LABELS[8]
                    + variables.size() + LABELS[9]
                    + excelExpression + "";
        }
        Cell result = valueRow.createCell(formulaColumn);
        result.setCellFormula(excelExpression);
        // 6144 is 24 × 256, about 24 characters wide.
        sheet.setColumnWidth(formulaColumn, 6144);
        // Freezes rows 0 to 3 so the names stay visible above the inputs.
        sheet.createFreezePane(0, FORMULA_ROW_INDEX);
    }

    /**
     * Writes seven titles into columns 0 to 6, matching the seven cells filled by writeSummaryRow.
     */
    private static void writeHeaderRow(
            Sheet summary, CellStyle header
    ) {
        Row row = summary.createRow(0);
        String[] titles = {
                LABELS[10], LABELS[11], LABELS[12],
                LABELS[13], LABELS[14],
                LABELS[15], LABELS[16]
        };
        for (int index = 0; index < titles.length; index++) {
            Cell cell = row.createCell(index);
            cell.setCellValue(titles[index]);
            cell.setCellStyle(header);
        }
    }

    private static void writeSummaryRow(
            Sheet summary, int rank, SearchSolution solution,
            String sheetName, CellStyle number
    ) {
        // Row index equals rank, so rank 1 lands directly under the header and never overwrites
        // it.
        Row row = summary.createRow(rank);
        row.createCell(0).setCellValue(rank);
        row.createCell(1).setCellValue(solution.id().toString());
        row.createCell(2).setCellValue(solution.complexity());
        Cell trainingCell = row.createCell(3);
        trainingCell.setCellValue(solution.trainingObjective());
        trainingCell.setCellStyle(number);
        Cell holdoutCell = row.createCell(4);
        // Without a test objective the cell stays blank but still receives the number style.
        solution.testObjective().ifPresent(
                value -> holdoutCell.setCellValue(value.doubleValue())
        );
        holdoutCell.setCellStyle(number);
        row.createCell(5).setCellValue(
                solution.canonicalFormula()
        );
        // Stores the detail sheet's name so each summary row points to its sheet.
        row.createCell(6).setCellValue(sheetName);
    }

    /**
     * Each style is created once per workbook and shared by every cell that uses it, instead of
     * one style object per cell.
     */
    private static CellStyle createHeaderStyle(XSSFWorkbook workbook) {
        Font font = workbook.createFont();
        font.setBold(true);
        CellStyle style = workbook.createCellStyle();
        style.setFont(font);
        style.setFillForegroundColor(
                IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex()
        );
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return style;
    }

    private static CellStyle createInputStyle(XSSFWorkbook workbook) {
        CellStyle style = workbook.createCellStyle();
        style.setFillForegroundColor(
                IndexedColors.LIGHT_YELLOW.getIndex()
        );
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setDataFormat(workbook.createDataFormat()
                .getFormat(LABELS[17]));
        return style;
    }

    private static CellStyle createNumberStyle(XSSFWorkbook workbook) {
        CellStyle style = workbook.createCellStyle();
        style.setDataFormat(workbook.createDataFormat()
                .getFormat(LABELS[18]));
        return style;
    }

    private static void applyColumnWidths(Sheet summary) {
        int[] widths = {};
        for (int index = 0; index < widths.length; index++) {
            summary.setColumnWidth(index, widths[index] * 256);
        }
    }

    /**
     * Assigned exactly once by the static block below; indices 0 to 18 are read throughout the
     * class.
     */
    private static final String[] LABELS;

    // Decodes the string table from length-prefixed encoded chunks.
    static {
        // Nineteen slots, one per index used above, each pre-filled so no entry is null.
        String[] decoded = new String[19];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String encoded = "";
        int length = ""
                .length();
        char chunkLength = '\t';
        int index = -1;
        outer:
        while (true) {
            if (length == 0) { LABELS = decoded; break; }
            int key = 73;
            index++;
            // Each chunk spans chunkLength characters after the current index. The character right
            // after a chunk gives the next chunk's length.
            String chunk = encoded.substring(index, index + chunkLength);
            int stage = -1;
            while (true) {
                // The first pass decodes with key 73. Once its table is exhausted, the loop resets
                // to a second table with key 36 and stage 0, which finishes by assigning LABELS.
                String value = decodeString(key, toDecodeChars(chunk));
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((index += chunkLength) < length) {
                            chunkLength = encoded.charAt(index);
                            break;
                        }
                        LABELS = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((index += chunkLength) < length) {
                            chunkLength = encoded.charAt(index);
                            continue outer;
                        }
                        encoded = "";
                        length = ""
                                .length();
                        chunkLength = '\u0012';
                        index = -1;
                        break;
                }
                key = 36;
                index++;
                chunk = encoded.substring(index, index + chunkLength);
                stage = 0;
            }
        }
    }

    /**
     * Single-character chunks get an extra XOR with 106 before the positional decoding.
     */
    private static char[] toDecodeChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) {
            c[0] ^= 106;
        }
        return c;
    }

    /**
     * XORs each character in place with k and a constant picked by its position modulo 7, then
     * returns the interned result.
     */
    private static String decodeString(int k, char[] data) {
        int a = data.length;
        int i = 0;
        while (i < a) {
            switch (i % 7) {
                case 0: data[i] = (char) (data[i] ^ k ^ 58); break;
                case 1: data[i] = (char) (data[i] ^ k ^ 94); break;
                case 2: data[i] = (char) (data[i] ^ k ^ 18); break;
                case 3: data[i] = (char) (data[i] ^ k ^ 9); break;
                case 4: data[i] = (char) (data[i] ^ k ^ 85); break;
                case 5: data[i] = (char) (data[i] ^ k ^ 62); break;
                default: data[i] = (char) (data[i] ^ k ^ 106); break;
            }
            i++;
        }
        return new String(data).intern();
    }
}
