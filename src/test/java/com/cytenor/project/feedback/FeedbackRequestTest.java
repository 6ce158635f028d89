/*
 * Checks that FeedbackRequest strips its message, version and platform and enforces a non-blank
 * message and a length limit on each field.
 */
package com.cytenor.project.feedback;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class FeedbackRequestTest {

    @Test
    void fieldsAreStrippedAndBounded() {
        FeedbackRequest request = new FeedbackRequest("  Works well \n", " 1.2.0 ", " linux-x64 ");
        // Records compare by component values, so equality shows that the spaces and the trailing
        // newline were removed.
        assertEquals(new FeedbackRequest("Works well", "1.2.0", "linux-x64"), request);

        // A message of exactly MAX_MESSAGE_LENGTH passes and one character more fails, so the
        // bound is inclusive.
        String longest = "m".repeat(FeedbackRequest.MAX_MESSAGE_LENGTH);
        assertEquals(longest, new FeedbackRequest(longest, "1", "p").message());
        assertThrows(IllegalArgumentException.class, () -> new FeedbackRequest(longest + "m", "1", "p"));
        assertThrows(IllegalArgumentException.class, () -> new FeedbackRequest(" ", "1", "p"));
        // The version is refused at 129 characters and the platform at 513.
        assertThrows(IllegalArgumentException.class, () -> new FeedbackRequest("m", "1".repeat(129), "p"));
        assertThrows(IllegalArgumentException.class, () -> new FeedbackRequest("m", "1", "p".repeat(513)));
        assertThrows(NullPointerException.class, () -> new FeedbackRequest("m", null, "p"));
    }
}
