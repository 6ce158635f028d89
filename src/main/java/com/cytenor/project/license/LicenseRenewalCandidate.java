package com.cytenor.project.license;

import java.time.Instant;
import java.util.UUID;

/** A certificate that no longer applies but may be renewed. */
record LicenseRenewalCandidate(
        UUID certificateId,
        UUID licenseId,
        int schemaVersion,
        String applicationVersion,
        Instant updatesThrough,
        Instant issuedAt) {
}
