package com.cytenor.project.update;

import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/** Provider for update metadata. */
@FunctionalInterface
public interface UpdateSource {
    /**
     * @param channel release channel to query
     * @param publishedAfter optional publication instant
     * @return release metadata, or empty
     */
    CompletableFuture<Optional<AvailableUpdate>> queryUpdate(
            String channel, Optional<Instant> publishedAfter);

    /** Queries with an empty publication instant. */
    default CompletableFuture<Optional<AvailableUpdate>> queryUpdate(
            String channel) {
        return queryUpdate(channel, Optional.empty());
    }
}
