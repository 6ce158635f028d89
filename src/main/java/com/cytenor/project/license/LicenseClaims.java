package com.cytenor.project.license;

import java.time.Instant;
import java.util.UUID;

/** The signed content of a licence certificate. */
record LicenseClaims(
        int schemaVersion,
        String product,
        UUID certificateId,
        UUID licenseId,
        LicenseEdition edition,
        LicenseTerm licenseTerm,
        LicenseUpdateEntitlementMode updateEntitlementMode,
        String appVersion,
        Instant updatesThrough,
        String installationKeyHash,
        String machineBinding,
        Instant issuedAt,
        Instant expiresAt) {
}
