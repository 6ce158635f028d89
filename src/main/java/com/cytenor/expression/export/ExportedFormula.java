package com.cytenor.expression.export;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** An expression written in one language, with the helper functions it calls (name to source, in order). */
public record ExportedFormula(String expression, Map<String, String> helperImplementations) {

    public ExportedFormula {
        Objects.requireNonNull(expression, "expression");
        helperImplementations = Collections.unmodifiableMap(new LinkedHashMap<>(helperImplementations));
    }
}
