/*
 * Tests ApplicationLogHub, a bounded in-memory history of log events with event listeners and
 * error listeners. Logging appends an event and notifies the event listeners; logging an error
 * also passes the throwable to the error listeners. Closing a subscription stops its deliveries,
 * and a full history drops its oldest event. A listener that throws stops neither the later
 * listeners nor the caller.
 */
package com.cytenor.project.log;

import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApplicationLogHubTest {

    @Test
    void hubKeepsHistoryAndNotifiesListeners() throws Exception {
        // A capacity of 100 is accepted while 99 is refused below, so 100 is the smallest capacity
        // these tests show working.
        ApplicationLogHub hub = new ApplicationLogHub(100);
        List<ApplicationLogEvent> seen = new ArrayList<>();
        List<Throwable> failures = new ArrayList<>();
        AutoCloseable subscription = hub.addEventListener(seen::add);
        hub.addErrorListener(failures::add);
        UUID searchId = UUID.randomUUID();
        IllegalStateException failure = new IllegalStateException("engine stopped");

        hub.logInfo("project", "Opened");
        hub.logWarn("search", "Slow", searchId);
        hub.logError("search", "Failed", failure, searchId);

        assertEquals(3, seen.size());
        assertEquals(List.of(ApplicationLogLevel.INFO, ApplicationLogLevel.WARN, ApplicationLogLevel.ERROR),
                hub.getEvents().stream().map(ApplicationLogEvent::level).toList());
        // Only the warning and the error carry a search id.
        assertEquals(2, hub.findEvents(event -> event.optionalSearchId().isPresent()).size());
        // The error's technical detail includes the exception's message.
        assertTrue(hub.getEvents().get(2).optionalTechnicalDetail().orElseThrow().contains("engine stopped"));
        assertEquals(List.of(failure), failures);

        // After close, the next event still reaches the history but no longer reaches seen.
        subscription.close();
        hub.logInfo("project", "Closed");
        assertEquals(3, seen.size());
        hub.clear();
        assertEquals(List.of(), hub.getEvents());
    }

    @Test
    void fullHistoryDropsItsOldestEventAndAFailingListenerIsPassed() {
        assertThrows(IllegalArgumentException.class, () -> new ApplicationLogHub(99));
        ApplicationLogHub hub = new ApplicationLogHub(100);
        List<String> seen = new ArrayList<>();
        // This listener throws on every event, yet the second listener still receives all 101
        // events, so delivery continues past a failing listener.
        hub.addEventListener(event -> {
            throw new IllegalStateException("listener broke");
        });
        hub.addEventListener(event -> seen.add(event.message()));
        hub.addErrorListener(failure -> {
            throw new IllegalStateException("error listener broke");
        });

        // Logging 101 events into a capacity of 100 drops event 0, which leaves event 1 first.
        for (int index = 0; index < 101; index++) {
            hub.logInfo("test", "event " + index);
        }
        // The test would fail if the throwing error listener's exception escaped
        // notifyErrorListeners.
        hub.notifyErrorListeners(new RuntimeException("reported"));

        assertEquals(100, hub.getEvents().size());
        assertEquals("event 1", hub.getEvents().getFirst().message());
        assertEquals(101, seen.size());
    }

    @Test
    void eventsNeedALevelSourceAndMessage() {
        // A null timestamp is filled with the current time and a null technical detail with the
        // same empty-string constant.
        ApplicationLogEvent event = new ApplicationLogEvent(null, ApplicationLogLevel.DEBUG, "s", "m", null, null);
        assertTrue(event.timestamp().isBefore(Instant.now().plusSeconds(1)));
        assertSame(event.technicalDetail(), "");
        assertThrows(IllegalArgumentException.class,
                () -> new ApplicationLogEvent(null, ApplicationLogLevel.DEBUG, " ", "m", null, null));
        // A blank source gives IllegalArgumentException; a null level gives NullPointerException.
        assertThrows(NullPointerException.class, () -> new ApplicationLogEvent(null, null, "s", "m", null, null));
    }
}
