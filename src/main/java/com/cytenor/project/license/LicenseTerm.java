package com.cytenor.project.license;

/** How long a licence lasts. */
enum LicenseTerm {
    PERPETUAL
}
