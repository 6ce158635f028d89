/*
 * Describes a public error-report key and checks it on construction: the schema version must be 1,
 * keyId must wholly match the KEY_ID pattern, the algorithm must equal one fixed string, and
 * publicKey must be non-null, not blank and at most 12,000 characters. The pattern and the
 * ALGORITHM constant are set in a static block from the message table.
 */
package com.cytenor.project.errorreport;

import com.cytenor.project.concurrent.MessagePacker;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Public metadata for the error-report encryption key.
 *
 * <p>This class contains <strong>only public</strong> key material.
 * </p>
 */
record ErrorReportKey(
        int schemaVersion,
        String keyId,
        String algorithm,
        String publicKey
) {
    /**
     * Package-visible and assigned once in the static block below.
     */
    static final String ALGORITHM;

    private static final Pattern KEY_ID;

    // max 12K characters for the encoded public key.
    private static final int PUBLIC_KEY_MAX_LENGTH = 12_000;
    // <editor-fold defaultstate="collapsed" desc="Localization">
	private static final String[] messages = MessagePacker.getMessages(new String[] {
        /* 0 */ "U7+,?EK`^yKLw}1_wb+2+|@tCUgPt*W6K,E",
        /* 1 */ "U7_ZR`MXX#b-rm|!3N2E]:NS$7s-rkyPt>G,O-m3v~<;,7l!'X~3BL{#c>VR>Pxa(P",
        /* 2 */ "w\\~A\\GKr|:Bw{kx",
        /* 3 */ "w\\~A\\GKr|0V?w[60>H4~]W=#~LfkKb6C[Fjo:V(pX.:8GqGi/S,*]s5:X;Y}q",
        /* 4 */ "`=#d/\"N!D)YFx[H<OF4!Qm[)k]xQt#|}`rq<yrpK%no`)",
        /* 5 */ "U7+/4YKlk<IUt[H9BF4!Qm[)k]xQt#|}`rq<yrpE"
    }, null);

    /**
     * Runs after messages is initialized because static initializers run in textual order; moving
     * this block above the table would make it read a null array.
     */
    static
    {
        KEY_ID = Pattern.compile(messages[6]);
        ALGORITHM = messages[7];
    }// </editor-fold>

    ErrorReportKey {
        if (schemaVersion != 1) {
            throw new IllegalArgumentException(messages[0]);
        }
        // A null keyId fails here with IllegalArgumentException, not NullPointerException, and
        // matches() requires the whole string to fit the pattern, not just a prefix.
        if (keyId == null || !KEY_ID.matcher(keyId).matches()) {
            throw new IllegalArgumentException(messages[1]);
        }
        // Calling equals on the expected string means a null algorithm fails this check with
        // IllegalArgumentException instead of throwing NullPointerException.
        if (!messages[2].equals(algorithm)) {
            throw new IllegalArgumentException(messages[3]);
        }
        // Unlike keyId and algorithm, a null publicKey throws NullPointerException.
        publicKey = Objects.requireNonNull(publicKey, messages[4]);
        if (publicKey.isBlank() || publicKey.length() > PUBLIC_KEY_MAX_LENGTH) {
            throw new IllegalArgumentException(messages[5]);
        }
    }
}
