package com.cytenor.domain.dataset;

/** The values of one column, held in chunks. */
public interface ColumnData {

    int chunkCount();

    ColumnChunk chunk(int index);

    double valueAt(long row);
}
