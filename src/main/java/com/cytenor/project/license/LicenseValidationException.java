/*
 * A checked exception that carries a Reason naming which check refused a licence certificate, so
 * callers can branch on the reason instead of parsing the message.
 */
package com.cytenor.project.license;

/** A licence certificate that does not verify, with the reason. */
final class LicenseValidationException extends Exception {

    enum Reason {
        UNSUPPORTED_ALGORITHM,
        UNTRUSTED_KEY,
        MALFORMED_ENCODING,
        MALFORMED_PAYLOAD,
        INVALID_SIGNATURE,
        CRYPTOGRAPHIC_FAILURE,
        UNSUPPORTED_SCHEMA,
        INVALID_PRODUCT,
        APPLICATION_VERSION_MISMATCH,
        INVALID_DATES,
        INVALID_ENTITLEMENT,
        INSTALLATION_MISMATCH
    }

    /**
     * Set once by either constructor and never changed; neither constructor checks it for null.
     */
    private final Reason reason;

    LicenseValidationException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    LicenseValidationException(Reason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    Reason getReason() {
        return reason;
    }
}
