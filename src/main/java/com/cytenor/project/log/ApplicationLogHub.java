package com.cytenor.project.log;

import com.cytenor.project.preferences.LanguagePreference;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-safe application event hub.
 *
 * It keeps a bounded in-memory history, mirrors events to SLF4J, and notifies
 * listeners when new events or failures are published.
 */
public final class ApplicationLogHub {
    private static final Logger logger = LoggerFactory.getLogger(ApplicationLogHub.class);

    private final int capacity;
    private final ArrayDeque<ApplicationLogEvent> events;
    private final CopyOnWriteArrayList<Consumer<ApplicationLogEvent>> eventListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<Throwable>> errorListeners = new CopyOnWriteArrayList<>();
    private final Object lock = new Object();

    /**
     * Creates a new hub with a bounded event history.
     */
    public ApplicationLogHub(int capacity) {
        if (capacity < 100) {
            throw new IllegalArgumentException(messages[0]);
        }

        this.capacity = capacity;
        this.events = new ArrayDeque<>(capacity);
    }

    /**
     * Publishes an informational event into the history.
     */
    public void logInfo(String source, String message) {
        publish(new ApplicationLogEvent(Instant.now(), ApplicationLogLevel.INFO, source, message, null, ""));
    }

    /**
     * Publishes a warning event into the history.
     */
    public void logWarn(String source, String message, UUID searchId) {
        publish(new ApplicationLogEvent(Instant.now(), ApplicationLogLevel.WARN, source, message, searchId, ""));
    }

    /**
     * Publishes an error event into the history.
     */
    public void logError(String source, String message, Throwable failure, UUID searchId) {
        publish(new ApplicationLogEvent(
                Instant.now(),
                ApplicationLogLevel.ERROR,
                source,
                message,
                searchId,
                stackTraceToString(failure)
        ));

        if (failure != null) {
            notifyErrorListeners(failure);
        }
    }

    /**
     * Passes a failure on to the registered error listeners.
     */
    public void notifyErrorListeners(Throwable failure) {
        Throwable captured = Objects.requireNonNull(failure, messages[1]);
        errorListeners.forEach(listener -> notifyErrorListener(listener, captured));
    }

    /**
     * Stores the event, writes it to SLF4J, and notifies any listeners.
     */
    public void publish(ApplicationLogEvent event) {
        Objects.requireNonNull(event, messages[2]);
        synchronized (lock) {
            if (events.size() == capacity) {
                events.removeFirst();
            }
            events.addLast(event);
        }

        writeToLogger(event);
        eventListeners.forEach(listener -> notifyListener(listener, event));
    }

    /**
     * Returns an immutable snapshot of the current retained history.
     */
    public List<ApplicationLogEvent> getEvents() {
        synchronized (lock) {
            return List.copyOf(events);
        }
    }

    /**
     * Returns the retained events that match the predicate.
     */
    public List<ApplicationLogEvent> findEvents(Predicate<ApplicationLogEvent> predicate) {
        Objects.requireNonNull(predicate, messages[3]);

        synchronized (lock) {
            return events.stream().filter(predicate).toList();
        }
    }

    /**
     * Clears the retained history without affecting registered listeners.
     */
    public void clear() {
        synchronized (lock) {
            events.clear();
        }
    }

    /**
     * Registers a listener for newly published events; closing the result removes it.
     */
    public AutoCloseable addEventListener(Consumer<ApplicationLogEvent> listener) {
        eventListeners.add(Objects.requireNonNull(listener, messages[4]));
        return () -> eventListeners.remove(listener);
    }

    /**
     * Registers a listener for failures; closing the result removes it.
     */
    public AutoCloseable addErrorListener(Consumer<Throwable> listener) {
        errorListeners.add(Objects.requireNonNull(listener, messages[5]));
        return () -> errorListeners.remove(listener);
    }

    private static void notifyListener(Consumer<ApplicationLogEvent> listener, ApplicationLogEvent event) {
        try {
            listener.accept(event);
        } catch (RuntimeException exception) {
            logger.warn(messages[6], exception);
        }
    }

    private static void notifyErrorListener(Consumer<Throwable> listener, Throwable failure) {
        try {
            listener.accept(failure);
        } catch (RuntimeException exception) {
            logger.warn(messages[7], exception);
        }
    }

    private static void writeToLogger(ApplicationLogEvent event) {
        String message = event.optionalTechnicalDetail().isPresent()
                ? event.message() + System.lineSeparator() + event.technicalDetail()
                : event.message();

        String template = event.searchId() == null
                ? messages[8]
                : messages[9];

        Object[] arguments = event.searchId() == null
                ? new Object[]{event.source(), message}
                : new Object[]{event.source(), event.searchId(), message};

        switch (event.level()) {
            case TRACE -> logger.trace(template, arguments);
            case DEBUG -> logger.debug(template, arguments);
            case INFO -> logger.info(template, arguments);
            case WARN -> logger.warn(template, arguments);
            case ERROR -> logger.error(template, arguments);
        }
    }

    private static String stackTraceToString(Throwable failure) {
        if (failure == null) {
            return "";
        }

        StringWriter writer = new StringWriter();
        failure.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
    
    private static final String[] messages;

    // Decodes the message table from its encoded chunks.
    static {
        String[] decoded = new String[10];
        java.util.Arrays.fill(decoded, "");
        int index = 0;
        String encoded = "";
        int length = "".length();
        char chunkLength = '\u001d';
        int position = -1;
        outer:
        while (true) {
            if (length == 0) break;
            int key = 81;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                String value = decode(key, unmask(chunk));
                switch (stage) {
                    case 0:
                        decoded[index++] = value;
                        if ((position += chunkLength) < length) {
                            chunkLength = encoded.charAt(position);
                            break;
                        }
                        break outer;
                    default:
                        decoded[index++] = value;
                        if ((position += chunkLength) < length) {
                            chunkLength = encoded.charAt(position);
                            continue outer;
                        }
                        encoded = "";
                        length = "".length();
                        chunkLength = '\u0007';
                        position = -1;
                        break;
                }
                key = 122;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                stage = 0;
            }
        }
        messages = decoded;
    }

    private static char[] unmask(String value) {
        char[] chars = value.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 8;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 64;
                    break;
                case 1:
                    mask = 59;
                    break;
                case 2:
                    mask = 108;
                    break;
                case 3:
                    mask = 126;
                    break;
                case 4:
                    mask = 52;
                    break;
                case 5:
                    mask = 5;
                    break;
                default:
                    mask = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

	public static void setPreferences(LanguagePreference[] preferences) {
		ApplicationLogHub.preferences = preferences;
	}

	public static LanguagePreference[] getPreferences() {
		return preferences;
	}
	
	private static LanguagePreference[] preferences= new LanguagePreference[3];
}
