package com.cytenor.engine.api.search;

import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/** An engine's saved search state; equal when every field, the payload's bytes included, is equal. */
public record SearchCheckpoint(
        String engineId,
        String engineVersion,
        int formatVersion,
        Instant createdAt,
        byte[] payload,
        Map<String, String> metadata) {

    public SearchCheckpoint {
        Objects.requireNonNull(engineId, "engineId");
        Objects.requireNonNull(engineVersion, "engineVersion");
        Objects.requireNonNull(createdAt, "createdAt");
        payload = payload.clone();
        metadata = Map.copyOf(metadata);
    }

    @Override
    public byte[] payload() {
        return payload.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SearchCheckpoint that
                && formatVersion == that.formatVersion
                && engineId.equals(that.engineId)
                && engineVersion.equals(that.engineVersion)
                && createdAt.equals(that.createdAt)
                && Arrays.equals(payload, that.payload)
                && metadata.equals(that.metadata);
    }

    @Override
    public int hashCode() {
        return Objects.hash(engineId, engineVersion, formatVersion, createdAt, Arrays.hashCode(payload), metadata);
    }

    @Override
    public String toString() {
        return "SearchCheckpoint[engineId=" + engineId + ", engineVersion=" + engineVersion + ", formatVersion="
                + formatVersion + ", createdAt=" + createdAt + ", payload=" + payload.length + " bytes, metadata="
                + metadata + "]";
    }
}
