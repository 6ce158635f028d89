package com.cytenor.data.fingerprint;

import com.cytenor.domain.dataset.ColumnChunk;
import com.cytenor.domain.dataset.ColumnData;
import com.cytenor.domain.dataset.ColumnMetadata;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

/** SHA-256 digests of dataset content and of source files. */
public final class FingerprintCalculator {

    private FingerprintCalculator() {
    }

    /**
     * Digests every column's id and name, then every value's raw bits, column by column,
     * and returns the lower-case hex form.
     */
    public static String contentSha256(List<ColumnMetadata> columns, List<ColumnData> data) {
        MessageDigest digest = newSourceDigest();
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        for (ColumnMetadata column : columns) {
            byte[] name = column.displayName().getBytes(StandardCharsets.UTF_8);
            buffer.clear();
            digest.update(buffer.putLong(column.id().getMostSignificantBits()).array());
            buffer.clear();
            digest.update(buffer.putLong(column.id().getLeastSignificantBits()).array());
            buffer.clear();
            digest.update(buffer.putLong(name.length).array());
            digest.update(name);
        }
        for (ColumnData column : data) {
            for (int chunkIndex = 0; chunkIndex < column.chunkCount(); chunkIndex++) {
                ColumnChunk chunk = column.chunk(chunkIndex);
                for (int row = 0; row < chunk.size(); row++) {
                    buffer.clear();
                    digest.update(buffer.putLong(Double.doubleToRawLongBits(chunk.get(row))).array());
                }
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /** A fresh SHA-256 digest. */
    public static MessageDigest newSourceDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }
}
