package com.cytenor.project.license;

import java.util.concurrent.CompletableFuture;

/** Activates a licence key for this installation. */
interface Activator {
    CompletableFuture<LicenseActivation> activate(String licenseKey, InstallationIdentity identity, String targetName);
}
