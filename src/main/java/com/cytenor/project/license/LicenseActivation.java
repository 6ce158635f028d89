package com.cytenor.project.license;

import java.time.Instant;

/** The service's answer to an activation or refresh. */
record LicenseActivation(LicenseCertificate certificate, Instant checkedAt) {
}
