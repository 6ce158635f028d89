/*
 * Posts a FeedbackRequest as a JSON body to a fixed endpoint without blocking, and turns any
 * non-2xx answer into a FeedbackStatusException. A static initializer first fills DECODED_STRINGS,
 * the string table that supplies the endpoint URI, the null-check messages, the header pairs and
 * the URI-check values, so every constructor and method depends on it. sendFeedback serializes the
 * request on the executor through buildRequest, hands the result to HttpClient.sendAsync and then
 * checks the status code, so every failure reaches the caller through the returned future. The
 * static flags array is read and replaced from this class, FeedbackRequest and LanguagePreference.
 */
package com.cytenor.project.feedback;

import com.cytenor.project.preferences.LanguagePreference;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

/** Small Java HttpClient wrapper for posting feedback messages. */
public final class FeedbackClient {
    /**
     * Assigned in the static block only after the string table exists, from its last entry.
     */
    public static final URI FEEDBACK_URI;

    /**
     * Applies only to HttpClients built by the public constructor, while REQUEST_TIMEOUT is set on
     * every request in buildRequest.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(8);

    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(15);

    private final HttpClient httpClient;

    private final ObjectMapper mapper;

    private final URI endpoint;

    /**
     * Runs the serialization stage of sendFeedback.
     */
    private final Executor executor;

    private static String[] flags;

    private static final String[] DECODED_STRINGS;

    static {
        // Sized for entries 0 through 12 of this class.
        String[] strings = new String[13];
        setFlags(new String[3]);
        // The returned count is where the second block starts, so the two blocks fill the table
        // back to back.
        int count = unpack("", (char) 8, 89, strings, 0);
        unpack("", (char) 49, 110, strings, count);
        DECODED_STRINGS = strings;
        // URI.create throws IllegalArgumentException on a malformed string, which would make class
        // initialization fail.
        FEEDBACK_URI = URI.create(DECODED_STRINGS[12]);
    }

    public FeedbackClient(Executor executor) {
        // A null executor is rejected with NullPointerException before the HttpClient is built.
        this(
                FEEDBACK_URI,
                HttpClient.newBuilder()
                        .connectTimeout(CONNECT_TIMEOUT)
                        .executor(Objects.requireNonNull(executor, DECODED_STRINGS[0]))
                        .build(),
                JsonMapper.builder().build()
        );
    }

    FeedbackClient(URI endpoint, HttpClient httpClient, ObjectMapper mapper) {
        // The endpoint is checked first, so a bad URI is reported before a null client or mapper.
        this.endpoint = validateUri(endpoint);
        this.httpClient = Objects.requireNonNull(httpClient, DECODED_STRINGS[1]);
        this.mapper = Objects.requireNonNull(mapper, DECODED_STRINGS[2]);
        // With the public constructor this is the caller's executor, because it was passed to the
        // HttpClient builder; otherwise it falls back to the common pool.
        this.executor = httpClient.executor().orElse(ForkJoinPool.commonPool());
        // Replaces the shared flags with a fresh five-element array whenever LanguagePreference
        // already holds flags.
        if (LanguagePreference.getFlags() != null) {
            setFlags(new String[5]);
        }
    }

    public CompletableFuture<Void> sendFeedback(FeedbackRequest request) {
        // A null request throws right away on the calling thread, not through the future.
        Objects.requireNonNull(request, DECODED_STRINGS[3]);
        // JSON work stays off the caller's thread, and thenCompose flattens the future returned by
        // sendAsync into this chain.
        return CompletableFuture.supplyAsync(() -> buildRequest(request), executor)
                .thenCompose(httpRequest -> httpClient.sendAsync(
                        httpRequest,
                        HttpResponse.BodyHandlers.discarding()
                ))
                .thenApply(response -> {
                    int statusCode = response.statusCode();
                    // For example, 200 and 204 complete the future normally, while 301 or 404
                    // complete it exceptionally with a FeedbackStatusException as the cause.
                    if (statusCode < 200 || statusCode >= 300) {
                        throw new CompletionException(new FeedbackStatusException(statusCode));
                    }
                    return null;
                });
    }

    private HttpRequest buildRequest(FeedbackRequest request) {
        String body;
        try {
            body = mapper.writeValueAsString(request);
        } catch (JsonProcessingException exception) {
            // Wrapping in an unchecked exception lets this run inside the supplyAsync lambda, and
            // the serialization error becomes the cause of the failed future.
            throw new CompletionException(exception);
        }

        // Each request is a POST with the 15 second timeout and a UTF-8 body, with two fixed
        // headers taken from entries 4 to 7.
        return HttpRequest.newBuilder(endpoint)
                .timeout(REQUEST_TIMEOUT)
                .header(DECODED_STRINGS[4], DECODED_STRINGS[5])
                .header(DECODED_STRINGS[6], DECODED_STRINGS[7])
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
    }

    private static URI validateUri(URI endpoint) {
        // Null throws NullPointerException, and a relative URI or one whose scheme matches neither
        // entry 9 nor entry 10 (ignoring case) throws IllegalArgumentException.
        URI validated = Objects.requireNonNull(endpoint, DECODED_STRINGS[8]);
        if (validated.isAbsolute()
                && (DECODED_STRINGS[9].equalsIgnoreCase(validated.getScheme())
                || DECODED_STRINGS[10].equalsIgnoreCase(validated.getScheme()))) {
            return validated;
        }
        throw new IllegalArgumentException(DECODED_STRINGS[11]);
    }

    public static void setFlags(String[] value) {
        flags = value;
    }

    public static String[] getFlags() {
        return flags;
    }

    /**
     * Decodes the length-prefixed entries of one packed block into {@code target},
     * starting at {@code index}; returns the next free index.
     */
    private static int unpack(String packed, char firstLength, int key, String[] target, int index) {
        // An empty block fills the rest of target with empty strings and returns index unchanged.
        if (packed.isEmpty()) { java.util.Arrays.fill(target, index, target.length, ""); return index; }
        int length = packed.length();
        // Starting at -1 lets the first increment land on 0. Each later entry is preceded by one
        // char holding its length. For example, with firstLength 3 and packed "abc" + (char) 2 +
        // "de", the entries are "abc" and "de", and the loop returns after position reaches 6.
        int position = -1;
        char entryLength = firstLength;
        while (true) {
            position++;
            target[index++] = decode(key, packed.substring(position, position + entryLength));
            if ((position += entryLength) >= length) {
                return index;
            }
            entryLength = packed.charAt(position);
        }
    }

    private static String decode(int key, String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length < 2) {
            // A one-character entry gets an extra XOR before the per-position masks.
            chars[0] ^= 0x66;
        }
        for (int j = 0; j < chars.length; j++) {
            // The mask repeats every seven characters and is combined with key for each character.
            int mask = switch (j % 7) {
                case 0 -> 13;
                case 1 -> 36;
                case 2 -> 15;
                case 3 -> 2;
                case 4 -> 15;
                case 5 -> 106;
                default -> 102;
            };
            chars[j] ^= key ^ mask;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
