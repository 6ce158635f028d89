package com.cytenor.project.license;

/** A signed licence certificate: the base64url payload and signature, and the key that signed it. */
record LicenseCertificate(String algorithm, String keyId, String payload, String signature) {
}
