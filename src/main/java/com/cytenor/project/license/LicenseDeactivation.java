package com.cytenor.project.license;

import java.time.Instant;

/** The service's answer to a deactivation. */
record LicenseDeactivation(Instant checkedAt) {
}
