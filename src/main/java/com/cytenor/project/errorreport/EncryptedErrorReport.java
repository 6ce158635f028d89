/*
 * Holds one encrypted error report as five fields and checks them when it is constructed: the
 * schema version must be exactly 1, and each string field must be non-null, not blank and no
 * longer than its own limit. The compact constructor replaces each field with the value that
 * required returns.
 */
package com.cytenor.project.errorreport;

import com.cytenor.project.concurrent.MessagePacker;

import java.util.Objects;

record EncryptedErrorReport(
        int schemaVersion,
        String keyId,
        String encryptedKey,
        String nonce,
        String ciphertext
) {
    /**
     * The limits count characters; for example, a 64-character nonce is accepted and a
     * 65-character one is rejected.
     */
    private static final int KEY_ID_MAX_LENGTH = 80;
    private static final int ENCRYPTED_KEY_MAX_LENGTH = 12_000;
    private static final int NONCE_MAX_LENGTH = 64;
    private static final int CIPHERTEXT_MAX_LENGTH = 350_000;
    // <editor-fold defaultstate="collapsed" desc="Localization">
	private static final String[] messages = MessagePacker.getMessages(new String[] {
        /* 0 */ "U7+,?EK`^yKLw}1V",
        /* 1 */ "4w+,?EK`^yKLw}1SbB",
        /* 2 */ "S{<<ItW)Y,/Lw}1SbB",
        /* 3 */ "Q&232Xp6\\gFV9<>LgOt<Z\\?:c#y\\YI8",
        /* 4 */ "Q23aBZ94u;&$@5zo9NIZ>)Zd.%$zno^lK<",
        /* 5 */ "ndrf~dS<8/]OrBlLY=,#yZ\\}@<"
    }, null);
    // </editor-fold>

    EncryptedErrorReport {
        if (schemaVersion != 1) {
            throw new IllegalArgumentException(messages[0]);
        }
        keyId = required(keyId, messages[1], KEY_ID_MAX_LENGTH);
        encryptedKey = required(encryptedKey, messages[2], ENCRYPTED_KEY_MAX_LENGTH);
        nonce = required(nonce, messages[3], NONCE_MAX_LENGTH);
        ciphertext = required(ciphertext, messages[4], CIPHERTEXT_MAX_LENGTH);
    }

    /**
     * A null value throws NullPointerException with the field name as its message; a blank or
     * over-long value throws IllegalArgumentException whose message is the name followed by
     * messages[5].
     */
    private static String required(String value, String name, int maxLength) {
        value = Objects.requireNonNull(value, name);
        if (value.isBlank() || value.length() > maxLength) {
            throw new IllegalArgumentException(name + messages[5]);
        }
        return value;
    }
}
