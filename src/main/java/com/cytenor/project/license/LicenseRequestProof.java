package com.cytenor.project.license;

/** The fields of a licence request, signed by the installation's device key. */
record LicenseRequestProof(
        String challenge,
        String publicKeyAlgorithm,
        String devicePublicKey,
        String machineBinding,
        String deviceName,
        String appVersion,
        String proof) {
}
