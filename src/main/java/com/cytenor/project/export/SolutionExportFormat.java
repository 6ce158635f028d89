package com.cytenor.project.export;

import com.cytenor.expression.export.ExportLanguage;

import java.util.Optional;

/** The file formats solutions can be exported to; source formats name their language. */
public enum SolutionExportFormat {
    PLAIN_TEXT(null),
    CSV(null),
    JSON(null),
    LATEX(null),
    EXCEL(null),
    PYTHON(ExportLanguage.PYTHON),
    R(ExportLanguage.R),
    JULIA(ExportLanguage.JULIA),
    MATLAB(ExportLanguage.MATLAB),
    OCTAVE(ExportLanguage.OCTAVE),
    SAS(ExportLanguage.SAS),
    WOLFRAM(ExportLanguage.WOLFRAM),
    C(ExportLanguage.C),
    CPP(ExportLanguage.CPP),
    FORTRAN(ExportLanguage.FORTRAN),
    JAVA(ExportLanguage.JAVA),
    KOTLIN(ExportLanguage.KOTLIN),
    SWIFT(ExportLanguage.SWIFT),
    PHP(ExportLanguage.PHP),
    CSHARP(ExportLanguage.CSHARP),
    RUST(ExportLanguage.RUST),
    GO(ExportLanguage.GO),
    JAVASCRIPT(ExportLanguage.JAVASCRIPT),
    TYPESCRIPT(ExportLanguage.TYPESCRIPT),
    LUA(ExportLanguage.LUA),
    VBA(ExportLanguage.VBA),
    POSTGRESQL(ExportLanguage.POSTGRESQL),
    IEC_61131_ST(ExportLanguage.IEC_61131_ST),
    /** Source that C and C++ compilers both accept: written as C. */
    C_CPP(ExportLanguage.C);

    private final ExportLanguage language;

    SolutionExportFormat(ExportLanguage language) {
        this.language = language;
    }

    /** The language of a source format; empty for the document formats. */
    public Optional<ExportLanguage> language() {
        return Optional.ofNullable(language);
    }
}
