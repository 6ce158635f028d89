package com.cytenor.project.license;

/** The edition a licence grants. */
public enum LicenseEdition {
    PRO;

    public boolean unlocksUnlimitedSearch() {
        return this == PRO;
    }
}
