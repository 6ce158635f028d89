/*
 * Keeps the device key pair under an identity folder inside the given root. load creates the files
 * when the sealed private key is missing, then reads back the protection name, the public key and
 * the sealed private key. It obtains the AES key from PlatformSecretProtection and decrypts the
 * private key with AES-GCM, using the public key as associated data. The AES key and the private
 * key bytes are zeroed once they have been used.
 */
package com.cytenor.project.license;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Loads this installation's device key pair, creating it on first use. The private key is kept
 * AES-GCM encrypted under the key that {@link PlatformSecretProtection} selects; the name of that
 * protection is stored beside it.
 */
final class InstallationIdentityStore {

    private static final String FOLDER = "identity";
    private static final String PUBLIC_KEY_FILE = "device-key.pub";
    private static final String PRIVATE_KEY_FILE = "device-key.sealed";
    private static final String PROTECTION_FILE = "device-key.protection";
    private static final String APPLICATION_IDENTIFIER = "com.cytenor.project";
    /**
     * Every file read is capped at 8 KiB.
     */
    private static final int MAX_FILE_BYTES = 8 * 1024;
    /**
     * Sealed layout is a 12-byte nonce followed by the GCM ciphertext with its 128-bit tag.
     */
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;

    private final Path folder;

    InstallationIdentityStore(Path root) {
        this.folder = Objects.requireNonNull(root, "root").resolve(FOLDER).toAbsolutePath().normalize();
    }

    /**
     * Synchronized so that concurrent loads on one instance cannot both run create.
     */
    synchronized InstallationIdentity load() throws IOException {
        String machineBinding = MachineFingerprint.fingerprint();
        // The fingerprint bytes are passed as fallback key material to both create and load, and
        // also become the identity's machine binding.
        byte[] fallbackKey = machineBinding.getBytes(StandardCharsets.UTF_8);
        // Only the sealed private key file decides whether a new identity is created.
        if (!Files.isRegularFile(folder.resolve(PRIVATE_KEY_FILE))) {
            create(fallbackKey);
        }
        String protection = new String(
                SecretFiles.readBytes(folder.resolve(PROTECTION_FILE), MAX_FILE_BYTES), StandardCharsets.UTF_8);
        byte[] key = PlatformSecretProtection.loadProtectedKey(folder, protection, fallbackKey, APPLICATION_IDENTIFIER)
                .key();
        byte[] publicKey = SecretFiles.readBytes(folder.resolve(PUBLIC_KEY_FILE), MAX_FILE_BYTES);
        ByteBuffer sealed = ByteBuffer.wrap(SecretFiles.readBytes(folder.resolve(PRIVATE_KEY_FILE), MAX_FILE_BYTES));
        byte[] privateKey = null;
        try {
            byte[] nonce = new byte[NONCE_BYTES];
            // A file shorter than 12 bytes throws BufferUnderflowException, which the
            // RuntimeException catch turns into an IOException.
            sealed.get(nonce);
            // Decrypts everything after the nonce. Because the public key is authenticated data, a
            // changed public key file or ciphertext fails the tag check.
            privateKey = cipher(Cipher.DECRYPT_MODE, key, nonce, publicKey)
                    .doFinal(sealed.array(), NONCE_BYTES, sealed.remaining());
            KeyFactory factory = KeyFactory.getInstance(InstallationIdentity.KEY_ALGORITHM);
            return new InstallationIdentity(new KeyPair(
                    factory.generatePublic(new X509EncodedKeySpec(publicKey)),
                    factory.generatePrivate(new PKCS8EncodedKeySpec(privateKey))), machineBinding);
        } catch (GeneralSecurityException | RuntimeException exception) {
            throw new IOException("The installation identity cannot be read", exception);
        } finally {
            // Runs on success and on failure, after the key objects have been built.
            Arrays.fill(key, (byte) 0);
            if (privateKey != null) {
                Arrays.fill(privateKey, (byte) 0);
            }
        }
    }

    /**
     * Generates a P-256 key pair and seals the encoded private key under the selected protected
     * key with a fresh random nonce. It then passes the protection name, the public key and the
     * nonce-prefixed ciphertext to SecretFiles under the names that load reads.
     */
    private void create(byte[] fallbackKey) throws IOException {
        SecureRandom random = new SecureRandom();
        PlatformSecretProtection.ProtectedKey protectedKey =
                PlatformSecretProtection.selectProtectedKey(folder, fallbackKey, APPLICATION_IDENTIFIER, random);
        byte[] key = protectedKey.key();
        byte[] privateKey = null;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(InstallationIdentity.KEY_ALGORITHM);
            generator.initialize(new ECGenParameterSpec("secp256r1"), random);
            KeyPair pair = generator.generateKeyPair();
            byte[] publicKey = pair.getPublic().getEncoded();
            privateKey = pair.getPrivate().getEncoded();
            byte[] nonce = new byte[NONCE_BYTES];
            random.nextBytes(nonce);
            byte[] ciphertext = cipher(Cipher.ENCRYPT_MODE, key, nonce, publicKey).doFinal(privateKey);
            SecretFiles.matches(folder.resolve(PROTECTION_FILE),
                    protectedKey.protection().getBytes(StandardCharsets.UTF_8));
            SecretFiles.matches(folder.resolve(PUBLIC_KEY_FILE), publicKey);
            SecretFiles.matches(folder.resolve(PRIVATE_KEY_FILE),
                    ByteBuffer.allocate(NONCE_BYTES + ciphertext.length).put(nonce).put(ciphertext).array());
        } catch (GeneralSecurityException exception) {
            throw new IOException("The installation identity cannot be created", exception);
        } finally {
            Arrays.fill(key, (byte) 0);
            if (privateKey != null) {
                Arrays.fill(privateKey, (byte) 0);
            }
        }
    }

    /** AES-GCM under the protected key, with the public key as associated data. */
    private static Cipher cipher(int mode, byte[] key, byte[] nonce, byte[] publicKey)
            throws GeneralSecurityException {
        // Both modes must receive the same public key bytes as associated data, and updateAAD must
        // come before doFinal.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        cipher.updateAAD(publicKey);
        return cipher;
    }
}
