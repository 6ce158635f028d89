/*
 * Checks that EncryptedErrorReport accepts a well-formed version-1 report and rejects a wrong
 * version, a blank or over-long key id, over-long encoded fields and a null field.
 */
package com.cytenor.project.errorreport;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EncryptedErrorReportTest {

    @Test
    void reportFieldsMustBePresentAndBounded() {
        EncryptedErrorReport report = new EncryptedErrorReport(1, "key-1", "a2V5", "bm9uY2U=", "Y2lwaGVy");
        assertEquals("key-1", report.keyId());

        // Version 2 fails even though every other field is short, so version 1 is the only version
        // this test shows being accepted.
        assertThrows(IllegalArgumentException.class, () -> new EncryptedErrorReport(2, "key-1", "k", "n", "c"));
        assertThrows(IllegalArgumentException.class, () -> new EncryptedErrorReport(1, " ", "k", "n", "c"));
        // These repeat counts (81, 12,001, 65 and 350,001) are each refused, while the
        // one-character values in the other cases pass, so each field has an upper bound below
        // these lengths.
        assertThrows(IllegalArgumentException.class, () -> new EncryptedErrorReport(1, "k".repeat(81), "k", "n", "c"));
        assertThrows(IllegalArgumentException.class,
                () -> new EncryptedErrorReport(1, "key-1", "k".repeat(12_001), "n", "c"));
        assertThrows(IllegalArgumentException.class, () -> new EncryptedErrorReport(1, "key-1", "k", "n".repeat(65), "c"));
        assertThrows(IllegalArgumentException.class,
                () -> new EncryptedErrorReport(1, "key-1", "k", "n", "c".repeat(350_001)));
        // A null field raises NullPointerException rather than IllegalArgumentException, so nulls
        // are caught before any length check.
        assertThrows(NullPointerException.class, () -> new EncryptedErrorReport(1, "key-1", "k", null, "c"));
    }
}
