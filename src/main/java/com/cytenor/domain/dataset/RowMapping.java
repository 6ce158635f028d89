package com.cytenor.domain.dataset;

/** Maps each row of a dataset to its row in the original source. */
public interface RowMapping {

    long size();

    long originalRow(long row);
}
