package com.cytenor.domain.dataset;

/** The options a dataset was imported with. */
public record ImportConfiguration() {
}
