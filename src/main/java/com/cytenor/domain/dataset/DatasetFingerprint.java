package com.cytenor.domain.dataset;

import java.util.Objects;
import java.util.Optional;

/** Content digest of a dataset and, where it came from a file, the digest of that file. */
public record DatasetFingerprint(String contentSha256, Optional<String> sourceFingerprint) {

    public DatasetFingerprint {
        Objects.requireNonNull(contentSha256, "contentSha256");
        Objects.requireNonNull(sourceFingerprint, "sourceFingerprint");
    }
}
