package com.cytenor.project.license;

import java.time.Instant;

/** The service's answer to a health check. */
public record LicenseServiceHealth(Instant checkedAt) {
}
