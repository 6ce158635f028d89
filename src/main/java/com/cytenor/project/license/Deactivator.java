package com.cytenor.project.license;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Releases the certificate with this id from this installation. */
interface Deactivator {
    CompletableFuture<LicenseDeactivation> deactivate(UUID installationId, InstallationIdentity identity);
}
