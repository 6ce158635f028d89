/*
 * Holds this installation's EC key pair and machine binding. It derives a stable installation id
 * from the public key and signs licence request fields with the private key.
 */
package com.cytenor.project.license;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Objects;

/** This installation's device key pair and machine binding. */
final class InstallationIdentity {

    static final String KEY_ALGORITHM = "EC";
    private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";

    private final KeyPair keyPair;
    private final String machineBinding;

    InstallationIdentity(KeyPair keyPair, String machineBinding) {
        this.keyPair = Objects.requireNonNull(keyPair, "keyPair");
        this.machineBinding = Objects.requireNonNull(machineBinding, "machineBinding");
    }

    /** The hex SHA-256 of the encoded public key. */
    String getInstallationId() {
        try {
            // SHA-256 gives 32 bytes, so the id is always 64 lower-case hex characters and changes
            // only with the key pair.
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(keyPair.getPublic().getEncoded()));
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }

    /** The machine binding this identity was loaded on. */
    String getDeviceName() {
        return machineBinding;
    }

    /** Signs the operation, the challenge and every request field with the device's private key. */
    LicenseRequestProof createProof(
            LicenseOperation operation,
            String challenge,
            String licenseKey,
            String installationId,
            String deviceName,
            String appVersion) {
        String publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
        try {
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initSign(keyPair.getPrivate());
            // The field order is part of what is signed, and a verifier must hash the same order.
            // A zero byte after each field separates them, so "ab","c" and "a","bc" sign
            // differently. A null field fails in getBytes.
            for (String field : new String[] {operation.protocolName(), challenge, licenseKey, installationId,
                    publicKey, machineBinding, deviceName, appVersion}) {
                signature.update(field.getBytes(StandardCharsets.UTF_8));
                signature.update((byte) 0);
            }
            // The signature uses unpadded base64url, while the public key above uses standard
            // base64.
            return new LicenseRequestProof(challenge, KEY_ALGORITHM, publicKey, machineBinding, deviceName, appVersion,
                    Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign()));
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("Cannot sign the licence request", exception);
        }
    }
}
