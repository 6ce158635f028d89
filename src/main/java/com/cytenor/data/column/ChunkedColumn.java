package com.cytenor.data.column;

import com.cytenor.domain.dataset.ColumnChunk;
import com.cytenor.domain.dataset.ColumnData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Column values kept in fixed-size chunks. */
public final class ChunkedColumn implements ColumnData {

    static final int CHUNK_SIZE = 8_192;

    private final List<double[]> chunks;

    private ChunkedColumn(List<double[]> chunks) {
        this.chunks = List.copyOf(chunks);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int chunkCount() {
        return chunks.size();
    }

    @Override
    public ColumnChunk chunk(int index) {
        double[] values = chunks.get(index);
        return new ColumnChunk() {
            @Override
            public int size() {
                return values.length;
            }

            @Override
            public double get(int position) {
                return values[position];
            }
        };
    }

    @Override
    public double valueAt(long row) {
        return chunks.get(Math.toIntExact(row / CHUNK_SIZE))[(int) (row % CHUNK_SIZE)];
    }

    /** Collects values in order; a chunk is closed once it is full. */
    public static final class Builder {
        private final List<double[]> chunks = new ArrayList<>();
        private double[] current = new double[CHUNK_SIZE];
        private int filled;

        public Builder append(double value) {
            if (filled == CHUNK_SIZE) {
                chunks.add(current);
                current = new double[CHUNK_SIZE];
                filled = 0;
            }
            current[filled++] = value;
            return this;
        }

        public ChunkedColumn build() {
            List<double[]> all = new ArrayList<>(chunks);
            if (filled > 0) {
                all.add(Arrays.copyOf(current, filled));
            }
            return new ChunkedColumn(all);
        }
    }
}
