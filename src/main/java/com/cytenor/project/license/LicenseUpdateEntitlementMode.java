package com.cytenor.project.license;

/** Which application updates a licence covers. */
public enum LicenseUpdateEntitlementMode {
    LEGACY_UNLIMITED,
    NOT_APPLICABLE,
    THROUGH_DATE
}
