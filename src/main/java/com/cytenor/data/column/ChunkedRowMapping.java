package com.cytenor.data.column;

import com.cytenor.domain.dataset.RowMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Original row numbers kept in fixed-size chunks. */
public final class ChunkedRowMapping implements RowMapping {

    private final List<long[]> chunks;
    private final long size;

    private ChunkedRowMapping(List<long[]> chunks, long size) {
        this.chunks = List.copyOf(chunks);
        this.size = size;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public long originalRow(long row) {
        if (row < 0L || row >= size) {
            throw new IndexOutOfBoundsException("Row " + row + " outside 0.." + (size - 1));
        }
        return chunks.get(Math.toIntExact(row / ChunkedColumn.CHUNK_SIZE))[(int) (row % ChunkedColumn.CHUNK_SIZE)];
    }

    /** Collects original row numbers in order. */
    public static final class Builder {
        private final List<long[]> chunks = new ArrayList<>();
        private long[] current = new long[ChunkedColumn.CHUNK_SIZE];
        private int filled;
        private long size;

        public Builder append(long originalRow) {
            if (filled == current.length) {
                chunks.add(current);
                current = new long[ChunkedColumn.CHUNK_SIZE];
                filled = 0;
            }
            current[filled++] = originalRow;
            size++;
            return this;
        }

        public ChunkedRowMapping build() {
            List<long[]> all = new ArrayList<>(chunks);
            if (filled > 0) {
                all.add(Arrays.copyOf(current, filled));
            }
            return new ChunkedRowMapping(all, size);
        }
    }
}
