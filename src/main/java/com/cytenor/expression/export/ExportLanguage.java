package com.cytenor.expression.export;

/** The languages an expression can be exported to. */
public enum ExportLanguage {
    PYTHON,
    R,
    JULIA,
    MATLAB,
    OCTAVE,
    SAS,
    WOLFRAM,
    C,
    CPP,
    FORTRAN,
    JAVA,
    KOTLIN,
    SWIFT,
    PHP,
    CSHARP,
    RUST,
    GO,
    JAVASCRIPT,
    TYPESCRIPT,
    LUA,
    VBA,
    POSTGRESQL,
    IEC_61131_ST,
    EXCEL;

    /** The language that source is written for; every language here is its own. */
    public ExportLanguage canonical() {
        return this;
    }

    /** Whether the language only presents a formula rather than running it; none here does. */
    public boolean isPresentationOnly() {
        return false;
    }
}
