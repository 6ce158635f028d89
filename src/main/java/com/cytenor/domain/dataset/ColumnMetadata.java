package com.cytenor.domain.dataset;

import java.util.Objects;
import java.util.UUID;

/** Identity and display name of one dataset column. */
public record ColumnMetadata(UUID id, String displayName) {

    public ColumnMetadata {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
    }
}
