package com.cytenor.project.license;

import java.util.Locale;

/** The operations a licence request can ask for. */
enum LicenseOperation {
    ACTIVATE,
    REFRESH,
    DEACTIVATE;

    /** The operation's name in requests. */
    String protocolName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
