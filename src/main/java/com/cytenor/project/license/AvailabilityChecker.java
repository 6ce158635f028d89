package com.cytenor.project.license;

import java.util.concurrent.CompletableFuture;

/** Asks whether the licence service answers. */
@FunctionalInterface
interface AvailabilityChecker {
    CompletableFuture<LicenseServiceHealth> checkHealth();
}
