package com.cytenor.project.license;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Renews the certificate with this id for this installation. */
@FunctionalInterface
interface Refresher {
    CompletableFuture<LicenseActivation> refresh(UUID installationId, InstallationIdentity identity, String targetName);
}
