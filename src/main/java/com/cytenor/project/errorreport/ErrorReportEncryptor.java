package com.cytenor.project.errorreport;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Envelope-encrypts an {@link ErrorReportPayload} JSON dump under a recipient
 * RSA public key, using a fresh AES-256-GCM key per report.
 *
 * <p>The resulting {@link EncryptedErrorReport} carries the format version, the
 * key id and the base64-encoded wrapped key, nonce and ciphertext.
 *
 * <p>The {@code keyId} is fed to the GCM cipher as associated authenticated data,
 * so a report whose {@code keyId} was swapped fails its tag check on decryption.
 *
 * <p>The RSA public key is an input; a weak or malformed key is rejected here,
 * at the point of use.
 */
final class ErrorReportEncryptor {

    /** AES-256-GCM symmetric key. */
    private static final int AES_KEY_BITS = 256;
    /** Minimum acceptable RSA modulus size for the recipient key. */
    private static final int RSA_MIN_MODULUS_BITS = 3072;
    /** GCM authentication tag length. */
    private static final int GCM_TAG_BITS = 128;
    /** 96-bit GCM nonce. */
    private static final int GCM_IV_BYTES = 12;
    /** RSA-OAEP parameters with an MGF1-SHA-256 mask generation function. */
    private static final OAEPParameterSpec oaepSpec;

    private final ObjectMapper mapper;
    private final SecureRandom random;

    private static final String[] strings;

    ErrorReportEncryptor(ObjectMapper mapper) {
        this(mapper, new SecureRandom());
    }

    ErrorReportEncryptor(ObjectMapper mapper, SecureRandom random) {
        this.mapper = Objects.requireNonNull(mapper, strings[0]);
        this.random = Objects.requireNonNull(random, strings[1]);
    }

    /**
     * Serializes {@code payload} to JSON and encrypts it for the recipient.
     *
     * @param payload the diagnostic dump to protect, not {@code null}
     * @param key     the recipient public key, not {@code null}
     * @return the encrypted report
     * @throws NullPointerException  if an argument is {@code null}
     * @throws IllegalStateException if serialization or encryption fails, including
     *                               when the key is not a valid RSA key of at least
     *                               3072 bits
     */
    EncryptedErrorReport encrypt(ErrorReportPayload payload, ErrorReportKey key) {
        Objects.requireNonNull(payload, strings[2]);
        Objects.requireNonNull(key, strings[3]);

        byte[] json = null;
        byte[] aesKeyBytes = null;
        try {
            json = mapper.writeValueAsBytes(payload);

            SecretKey aesKey = generateAesKey();
            byte[] nonce = new byte[GCM_IV_BYTES];
            random.nextBytes(nonce);

            Cipher gcm = Cipher.getInstance(strings[4]);
            gcm.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(GCM_TAG_BITS, nonce), random);
            gcm.updateAAD(keyIdToBytes(key.keyId()));
            byte[] ciphertext = gcm.doFinal(json);

            Cipher rsa = Cipher.getInstance(strings[5]);
            rsa.init(Cipher.ENCRYPT_MODE, parseRsaPublicKey(key.publicKey()), oaepSpec, random);
            aesKeyBytes = aesKey.getEncoded();
            byte[] encryptedKey = rsa.doFinal(aesKeyBytes);

            Base64.Encoder b64 = Base64.getEncoder();
            return new EncryptedErrorReport(
                    1,
                    key.keyId(),
                    b64.encodeToString(encryptedKey),
                    b64.encodeToString(nonce),
                    b64.encodeToString(ciphertext));
        } catch (GeneralSecurityException | JsonProcessingException e) {
            throw new IllegalStateException(strings[6], e);
        } finally {
            if (json != null) {
                Arrays.fill(json, (byte) 0);
            }
            if (aesKeyBytes != null) {
                Arrays.fill(aesKeyBytes, (byte) 0);
            }
        }
    }

    /**
     * Returns the GCM associated authenticated data for a key id: a fixed prefix
     * followed by the id, UTF-8 encoded.
     */
    static byte[] keyIdToBytes(String keyId) {
        return (strings[7] + keyId).getBytes(StandardCharsets.UTF_8);
    }

    private SecretKey generateAesKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance(strings[8]);
        generator.init(AES_KEY_BITS, random);
        return generator.generateKey();
    }

    /**
     * Parses and validates a base64 X.509 SPKI RSA public key, requiring an
     * RSA modulus of at least {@value #RSA_MIN_MODULUS_BITS} bits.
     */
    private static PublicKey parseRsaPublicKey(String base64Spki) throws GeneralSecurityException {
        byte[] der;
        try {
            der = Base64.getDecoder().decode(base64Spki);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException(strings[9], e);
        }
        PublicKey key = KeyFactory.getInstance(strings[10])
                .generatePublic(new X509EncodedKeySpec(der));
        if (!(key instanceof RSAPublicKey rsa)
                || rsa.getModulus().bitLength() < RSA_MIN_MODULUS_BITS) {
            throw new GeneralSecurityException(strings[11]);
        }
        return key;
    }

    // Decodes the string table and builds the OAEP parameters from it.
    static {
        String[] decoded = new String[14];
        Arrays.fill(decoded, "");
        int count = 0;
        String encoded = "";
        int length = "".length();
        char chunkLength = '\u0006';
        int index = -1;
        outer:
        while (true) {
            if (length == 0) break;
            int key = 56;
            index++;
            String chunk = encoded.substring(index, index + chunkLength);
            int stage = -1;
            while (true) {
                String value = decodeString(key, unmask(chunk));
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((index += chunkLength) < length) {
                            chunkLength = encoded.charAt(index);
                            break;
                        }
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((index += chunkLength) < length) {
                            chunkLength = encoded.charAt(index);
                            continue outer;
                        }
                        encoded = "";
                        length = "".length();
                        chunkLength = '\u0007';
                        index = -1;
                        break;
                }
                key = 110;
                index++;
                chunk = encoded.substring(index, index + chunkLength);
                stage = 0;
            }
        }
        strings = decoded;
        oaepSpec = new OAEPParameterSpec(decoded[12], decoded[13],
                MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
    }

    private static char[] unmask(String chunk) {
        char[] chars = chunk.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x2b;
        }
        return chars;
    }

    private static String decodeString(int key, final char[] a) {
        for (int i = 0, n = a.length; i < n; ++i) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 73;
                    break;
                case 1:
                    mask = 28;
                    break;
                case 2:
                    mask = 55;
                    break;
                case 3:
                    mask = 95;
                    break;
                case 4:
                    mask = 82;
                    break;
                case 5:
                    mask = 44;
                    break;
                default:
                    mask = 43;
                    break;
            }
            a[i] = (char) (a[i] ^ (key ^ mask));
        }
        return new String(a).intern();
    }
}
