package com.cytenor.project.license;

import java.security.PublicKey;
import java.util.Map;

/**
 * The public keys whose licence certificates this product accepts, by key id. No key is shipped in
 * this repository, so none is trusted and every certificate is refused.
 */
final class TrustedLicenseKeys {

    private TrustedLicenseKeys() {
    }

    static Map<String, PublicKey> load() {
        return Map.of();
    }
}
