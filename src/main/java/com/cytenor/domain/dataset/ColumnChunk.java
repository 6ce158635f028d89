package com.cytenor.domain.dataset;

/** A contiguous run of column values. */
public interface ColumnChunk {

    int size();

    double get(int index);
}
