/*
 * Talks to the license service over HTTP with JSON bodies and exposes health checks plus
 * activation, refresh and deactivation as CompletableFutures. Each signed operation is a chain of
 * steps. It asks the challenge endpoint for a challenge, has the InstallationIdentity build a
 * proof over that challenge and the request fields, POSTs the proof and parses the reply. Building
 * and parsing run on the supplied executor, while the HttpClient does the transfer. Endpoint URIs
 * are checked and derived once, in the constructors. Literal strings and several integers live in
 * static tables that decryptString and decryptInt turn into usable values on first lookup. Most
 * checks read LicenseManager.getEntitlementModes() on every call.
 */
package com.cytenor.project.license;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

/**
 * Client for the license service: health checks, activation, refresh and deactivation.
 *
 * <p>Every activation, refresh and deactivation first requests a server challenge, which
 * is then signed by the installation identity and sent along with the operation.
 */
public final class LicenseServiceClient implements Activator, Refresher, Deactivator, AvailabilityChecker {

    /**
     * Default activation endpoint. The public constructor also resolves the refresh, challenge and
     * health endpoints against it.
     */
    public static final URI BASE_URI;
    /**
     * The public constructor uses this unchanged as the deactivation endpoint.
     */
    public static final URI FALLBACK_URI;
    static final int SUCCESS_STATUS_MIN;
    private static final int SUCCESS_STATUS_MAX;
    private static final int MAX_FIELD_LENGTH;
    private static final int MAX_PROOF_LENGTH;
    /**
     * These are filled from the duration block in the static initializer. The connect timeout goes
     * to the HttpClient, the request timeout to every POST and the health timeout to the GET.
     */
    private static final Duration CONNECT_TIMEOUT;
    private static final Duration REQUEST_TIMEOUT;
    private static final Duration HEALTH_TIMEOUT;
    /**
     * Read in minutes, this caps the span between a challenge's issue instant and its expiry
     * instant.
     */
    private static final Duration MAX_VALIDITY;

    /**
     * Each endpoint passes secureUri once in the constructor, and requests use them later without
     * checking again.
     */
    private final URI activateUri;
    private final URI refreshUri;
    private final URI deactivateUri;
    private final URI challengeUri;
    private final URI healthUri;
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    /**
     * Runs request building, proof creation and response parsing. In the public constructor the
     * HttpClient uses the same executor.
     */
    private final Executor executor;
    /**
     * Sent as the appVersion field of every signed operation.
     */
    private final String productCode;

    /** Partly decoded strings, finished on first use by {@link #decryptString(int, int)}. */
    private static final String[] STRING_TABLE;
    /**
     * A null slot has not been decoded yet. decryptString fills the slot and returns it, and the
     * array's size matches STRING_TABLE so a table index is also a cache index.
     */
    private static final String[] STRING_CACHE;
    /** Encoded integers, decoded on first use by {@link #decryptInt(int, long)}. */
    private static final long[] INT_TABLE;
    /**
     * A null slot marks an integer not computed yet. Boxing into Integer is what makes null usable
     * as that marker.
     */
    private static final Integer[] INT_CACHE;

    static {
        // The tables must be filled before the first decryptInt or decryptString call below,
        // because both read them by index. Each table is filled by two decode calls, and the
        // second continues at the index the first one returned.
        try {
            final String[] strings = new String[72];
            final int firstStringCount = decodeStringBlob("", 8, 119, strings, 0);
            decodeStringBlob("", 45, 126, strings, firstStringCount);
            STRING_TABLE = strings;
            STRING_CACHE = new String[72];

            final long[] ints = new long[13];
            final int firstIntCount = decodeLongBlob("", 8363211029139473114L, ints, 0);
            decodeLongBlob("", 8363211029139473114L, ints, firstIntCount);
            INT_TABLE = ints;
            INT_CACHE = new Integer[13];

            // Each lookup caches its Integer, so a later call with the same id and key returns the
            // stored value.
            SUCCESS_STATUS_MIN = decryptInt(2538, 6350813164915443322L);
            SUCCESS_STATUS_MAX = decryptInt(11157, 6047998429745046534L);
            MAX_FIELD_LENGTH = decryptInt(31863, 4182344427141280741L);
            MAX_PROOF_LENGTH = decryptInt(24872, 7863530227138965181L);

            // Durations come from their own long block rather than from INT_TABLE. Slots 0 to 2
            // are read as seconds and slot 3 as minutes.
            final long[] durations = new long[4];
            final int firstDurationCount = decodeLongBlob("", 9012222580770334034L, durations, 0);
            decodeLongBlob("", 9012222580770334034L, durations, firstDurationCount);

            BASE_URI = URI.create(decryptString(-18643, -15262));
            FALLBACK_URI = URI.create(decryptString(-18644, -17796));
            CONNECT_TIMEOUT = Duration.ofSeconds(durations[0]);
            REQUEST_TIMEOUT = Duration.ofSeconds(durations[1]);
            HEALTH_TIMEOUT = Duration.ofSeconds(durations[2]);
            MAX_VALIDITY = Duration.ofMinutes(durations[3]);
        } catch (UnsupportedEncodingException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    /**
     * Wires the defaults: BASE_URI becomes the activation endpoint and FALLBACK_URI becomes the
     * deactivation endpoint as is. The insecure flag is false and redirects are never followed.
     * The same executor drives both the HttpClient and the future stages. A null executor fails at
     * the requireNonNull inside the builder, before any URI is checked.
     */
    public LicenseServiceClient(
            final Executor executor,
            final String productVersion) {
        this(
                BASE_URI,
                FALLBACK_URI,
                HttpClient.newBuilder()
                        .connectTimeout(CONNECT_TIMEOUT)
                        .executor(Objects.requireNonNull(executor, decryptString(-18581, 9027)))
                        .followRedirects(HttpClient.Redirect.NEVER)
                        .build(),
                createMapper(),
                executor,
                false,
                productVersion
        );
    }

    /**
     * Derives the deactivation endpoint by resolving a relative reference against baseUri. The
     * null check has to come first, because resolve on a null baseUri would throw a bare
     * NullPointerException with no message.
     */
    LicenseServiceClient(
            final URI baseUri,
            final HttpClient httpClient,
            final ObjectMapper objectMapper,
            final Executor executor,
            final boolean allowInsecureHttp,
            final String version) {
        this(
                baseUri,
                Objects.requireNonNull(baseUri, decryptString(-18582, -16684))
                        .resolve(decryptString(-18583, 8369)),
                httpClient,
                objectMapper,
                executor,
                allowInsecureHttp,
                version
        );
    }

    /**
     * The refresh, challenge and health endpoints are resolved against activateUri with
     * URI.resolve. Under RFC 3986 rules, a base path without a trailing slash has its last segment
     * replaced rather than extended.
     */
    LicenseServiceClient(
            final URI activateUri,
            final URI fallbackDeactivateUri,
            final HttpClient httpClient,
            final ObjectMapper objectMapper,
            final Executor executor,
            final boolean allowInsecureHttp,
            final String version) {
        // secureUri runs first, so a null activateUri fails with its own message before the
        // resolve calls below dereference it.
        this.activateUri = secureUri(activateUri, allowInsecureHttp);
        this.refreshUri = secureUri(
                activateUri.resolve(decryptString(-18584, 30822)),
                allowInsecureHttp
        );
        // The deactivation endpoint is used as given and is not resolved against activateUri.
        this.deactivateUri = secureUri(fallbackDeactivateUri, allowInsecureHttp);
        this.challengeUri = secureUri(
                activateUri.resolve(decryptString(-18577, -13271)),
                allowInsecureHttp
        );
        this.healthUri = secureUri(
                activateUri.resolve(decryptString(-18578, -30319)),
                allowInsecureHttp
        );
        this.httpClient = Objects.requireNonNull(httpClient, decryptString(-18579, 6573));
        this.objectMapper = Objects.requireNonNull(objectMapper, decryptString(-18580, 20450));
        this.executor = Objects.requireNonNull(executor, decryptString(-18589, 14036));
        this.productCode = VersionNormalizer.normalize(version);
    }

    @Override
    public CompletableFuture<LicenseServiceHealth> checkHealth() {
        // The request is built on the executor, sent by the HttpClient and parsed back on the
        // executor. Parsing there keeps the blocking InputStream read in readBody off the thread
        // that completes the send.
        return CompletableFuture.supplyAsync(this::buildHealthRequest, executor)
                .thenCompose(request -> httpClient.sendAsync(
                        request,
                        HttpResponse.BodyHandlers.ofInputStream()
                ))
                .thenCompose(response -> CompletableFuture.supplyAsync(
                        () -> parseHealthResponse(response),
                        executor
                ));
    }

    @Override
    public CompletableFuture<LicenseActivation> activate(
            final String licenseKey,
            final InstallationIdentity identity,
            final String targetName) {
        // The key formatting and length checks run on the calling thread. A bad key, a null
        // identity or an overlong device name therefore throws at once instead of failing the
        // returned future.
        final String requestLicenseKey = requireText(
                LicenseKeyFormat.formatKey(licenseKey),
                decryptString(-18590, -21501),
                decryptInt(6899, 7043628900307817834L)
        );
        // The empty installation id keeps that field out of the request body.
        return sendOperation(
                LicenseOperation.ACTIVATE,
                activateUri,
                requestLicenseKey,
                "",
                Objects.requireNonNull(identity, decryptString(-18591, -20785)), sanitizeDeviceName(targetName), productCode
        );
    }

    @Override
    public CompletableFuture<LicenseActivation> refresh(
            final UUID installationId,
            final InstallationIdentity identity,
            final String targetName) {
        // Refresh sends an empty license key, which buildOperationRequest leaves out, and
        // identifies the installation by the string form of its UUID.
        return sendOperation(
                LicenseOperation.REFRESH,
                refreshUri,
                "",
                Objects.requireNonNull(installationId, decryptString(-18592, 6844))
                        .toString(),
                Objects.requireNonNull(identity, decryptString(-18585, -24307)),
                sanitizeDeviceName(targetName), productCode
        );
    }

    @Override
    public CompletableFuture<LicenseDeactivation> deactivate(
            UUID installationId,
            InstallationIdentity identity) {
        // The inputs are checked eagerly for the same reason as in activate. The chain below
        // matches sendOperation, but it sends no device name and parses with
        // parseDeactivationResponse, whose result type differs.
        final String requestInstallationId = Objects.requireNonNull(installationId, decryptString(-18586, 31646))
                .toString();
        final InstallationIdentity requestIdentity = Objects.requireNonNull(identity, decryptString(-18585, -24307));
        return requestChallenge(LicenseOperation.DEACTIVATE)
                .thenCompose(challenge -> CompletableFuture.supplyAsync(() -> buildOperationRequest(
                        deactivateUri,
                        LicenseOperation.DEACTIVATE,
                        "",
                        requestInstallationId,
                        requestIdentity,
                        "", productCode, challenge
                ), executor))
                .thenCompose(request -> httpClient.sendAsync(
                        request,
                        HttpResponse.BodyHandlers.ofInputStream()
                ))
                .thenCompose(response -> CompletableFuture.supplyAsync(
                        () -> parseDeactivationResponse(response),
                        executor
                ));
    }

    private CompletableFuture<LicenseActivation> sendOperation(
            final LicenseOperation operation,
            final URI uri,
            final String licenseKey,
            final String installationId,
            final InstallationIdentity identity,
            final String deviceName,
            final String appVersion) {
        // Four stages run strictly in order: challenge request, proof and request building, send,
        // then parse. A failure at any stage skips the rest and surfaces through the returned
        // future as the CompletionException thrown there.
        return requestChallenge(operation)
                .thenCompose(challenge -> CompletableFuture.supplyAsync(() -> buildOperationRequest(
                        uri,
                        operation,
                        licenseKey,
                        installationId,
                        identity,
                        deviceName,
                        appVersion,
                        challenge
                ), executor))
                .thenCompose(request -> httpClient.sendAsync(
                        request,
                        HttpResponse.BodyHandlers.ofInputStream()
                ))
                .thenCompose(response -> CompletableFuture.supplyAsync(
                        () -> parseActivationResponse(response, operation),
                        executor
                ));
    }

    private CompletableFuture<String> requestChallenge(final LicenseOperation operation) {
        // The challenge body carries only the operation's protocol name. parseChallengeResponse
        // maps an error status to the exception type for that same operation.
        return CompletableFuture.supplyAsync(() -> {
                            final ObjectNode body = objectMapper.createObjectNode();
                            body.put(decryptString(-18642, 21627), operation.protocolName());
                            return buildPostRequest(challengeUri, body);
                        }, executor)
                .thenCompose(request -> httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream()))
                .thenCompose(response -> CompletableFuture.supplyAsync(
                        () -> parseChallengeResponse(response, operation),
                        executor
                ));
    }

    private HttpRequest buildOperationRequest(
            final URI uri,
            final LicenseOperation operation,
            final String licenseKey,
            final String installationId,
            final InstallationIdentity identity,
            final String deviceName,
            final String appVersion,
            final String challenge) {
        // Reads the entitlement modes once. The identity signs the challenge together with the
        // key, installation id, device name and version. On the modes-present path, the body takes
        // the license key and installation id from the arguments and every other signed value from
        // the returned proof.
        final LicenseUpdateEntitlementMode[] entitlementModes = LicenseManager.getEntitlementModes();
        final LicenseRequestProof proof = identity.createProof(
                operation, challenge, licenseKey, installationId, deviceName, appVersion
        );
        final ObjectNode body = objectMapper.createObjectNode();
        if (entitlementModes == null) {
            if (!licenseKey.isEmpty()) {
                body.put(decryptString(-18568, -9187), proof.deviceName());
            }
        } else {
            // When modes are present, an empty key or installation id is left out entirely.
            // Activation therefore sends only the key, and refresh or deactivation only the
            // installation id.
            if (!licenseKey.isEmpty()) {
                body.put(decryptString(-18587, -18283), licenseKey);
            }
            if (!installationId.isEmpty()) {
                // Uses the same table entry that deactivate passes as its null-check message.
                body.put(decryptString(-18586, 31646), installationId);
            }
            // On this path the challenge, key algorithm, public key and machine binding are always
            // sent.
            body.put(decryptString(-18588, 1129), proof.challenge());
            body.put(decryptString(-18565, -28827), proof.publicKeyAlgorithm());
            body.put(decryptString(-18566, 31982), proof.devicePublicKey());
            body.put(decryptString(-18567, -10792), proof.machineBinding());
            // An empty device name is omitted, and deactivate always passes one.
            if (!proof.deviceName().isEmpty()) {
                body.put(decryptString(-18568, -9187), proof.deviceName());
            }
        }
        // The version and the proof are written on both paths.
        body.put(decryptString(-18561, 10122), proof.appVersion());
        body.put(decryptString(-18562, -466), proof.proof());
        return buildPostRequest(uri, body);
    }

    private HttpRequest buildHealthRequest() {
        // Uses HEALTH_TIMEOUT, which is kept separate from the REQUEST_TIMEOUT used by POSTs, and
        // sends no body.
        return HttpRequest.newBuilder(healthUri)
                .timeout(HEALTH_TIMEOUT)
                .header(decryptString(-18563, 22767), decryptString(-18564, 17957))
                .header(decryptString(-18573, 7954), decryptString(-18574, -30007))
                .GET()
                .build();
    }

    private HttpRequest buildPostRequest(
            final URI uri,
            final JsonNode body) {
        final String json;
        try {
            json = objectMapper.writeValueAsString(body);
        } catch (IOException exception) {
            // Throwing CompletionException from inside a supplyAsync stage completes the future
            // with the IOException as its direct cause, without wrapping it twice.
            throw new CompletionException(exception);
        }
        return HttpRequest.newBuilder(uri)
                .timeout(REQUEST_TIMEOUT)
                .header(decryptString(-18575, -7919), decryptString(-18576, -26584))
                .header(decryptString(-18569, -10260), decryptString(-18570, 25197))
                .header(decryptString(-18571, -13024), decryptString(-18572, 13451))
                .POST(HttpRequest.BodyPublishers.ofString(
                        json,
                        StandardCharsets.UTF_8
                ))
                .build();
    }

    private String parseChallengeResponse(
            final HttpResponse<InputStream> response,
            final LicenseOperation operation) {
        final LicenseUpdateEntitlementMode[] entitlementModes = LicenseManager.getEntitlementModes();
        // The body is read before the status is judged, so an error reply can still supply its
        // message. readBody closes the stream in either case.
        final byte[] body = readBody(response, decryptString(-18588, 1129));
        final int statusCode = response.statusCode();
        final int lowerBound = decryptInt(301, 738916796680425141L);
        // When modes are present, success is a half-open range: the first bound counts, the second
        // does not. A status equal to the second bound is treated as a failure.
        final boolean unsuccessful = entitlementModes == null
                ? statusCode >= lowerBound
                : statusCode < lowerBound || statusCode >= decryptInt(15249, 4161339558346814474L);
        if (unsuccessful) {
            // This throw sits outside the try below, so the service exception is not rewrapped as
            // a parse failure.
            throw toServiceException(
                    operation,
                    statusCode,
                    extractErrorMessage(body)
            );
        }
        try {
            final JsonNode json = parseJson(body, decryptString(-18588, 1129));
            // The challenge must be non-blank after stripping and no longer than the given length.
            // A missing field makes required throw IllegalArgumentException, which the catch turns
            // into the generic failure.
            final String challenge = requiredText(
                    json,
                    decryptString(-18588, 1129),
                    decryptInt(28545, 5532634601523126299L)
            );
            // Instant.parse accepts only ISO-8601 instant text. Anything else throws
            // DateTimeParseException and ends in the catch.
            final Instant issuedAt = Instant.parse(json.required(
                    decryptString(-18613, -1442)
            ).asText());
            final Instant expiresAt = Instant.parse(json
                    .required(decryptString(-18614, -9658))
                    .asText());
            final boolean accepted;
            if (entitlementModes == null) {
                accepted = !expiresAt.isAfter(issuedAt);
            } else {
                // For example, an issuedAt equal to expiresAt is refused because isAfter is
                // strict. A window exactly as long as MAX_VALIDITY passes because compareTo
                // returns 0.
                accepted = expiresAt.isAfter(issuedAt)
                        && Duration.between(issuedAt, expiresAt).compareTo(MAX_VALIDITY) <= 0;
            }
            if (accepted) {
                return challenge;
            }
            // Thrown inside the try, so it is wrapped under the same outer message as every other
            // parse failure.
            throw new IOException(decryptString(-18615, -4082));
        } catch (RuntimeException | IOException exception) {
            // Both RuntimeException and IOException end here. Callers see a single IOException
            // with the original exception as its cause.
            throw new CompletionException(new IOException(
                    decryptString(-18616, -27092),
                    exception
            ));
        }
    }

    private LicenseActivation parseActivationResponse(
            final HttpResponse<InputStream> response,
            final LicenseOperation operation) {
        final LicenseUpdateEntitlementMode[] entitlementModes = LicenseManager.getEntitlementModes();
        final byte[] body = readBody(response, operation.protocolName());
        final int statusCode = response.statusCode();
        // The same status logic as the challenge parser, but with another pair of bounds, which
        // the health and deactivation parsers share. This id and key pair recurs in all three
        // parsers and maps to one slot, so the cached Integer is reused.
        final int lowerBound = decryptInt(12024, 6396503068873875813L);
        final boolean unsuccessful = entitlementModes == null
                ? statusCode >= lowerBound
                : statusCode < lowerBound || statusCode >= decryptInt(20674, 2442077585899691870L);
        if (unsuccessful) {
            throw toServiceException(
                    operation,
                    statusCode,
                    extractErrorMessage(body)
            );
        }
        try {
            final JsonNode json = parseJson(body, operation.protocolName());
            // treeToValue binds the certificate node through the mapper. When the mapper comes
            // from createMapper, its java.time support applies to the bound fields.
            final LicenseCertificate certificate = objectMapper.treeToValue(
                    json.required(decryptString(-18609, -14034)),
                    LicenseCertificate.class
            );
            // A second required instant field, parsed the same way as the challenge instants.
            Instant checkedAt = Instant.parse(json.required(decryptString(-18610, 27428)).asText());
            return new LicenseActivation(certificate, checkedAt);
        } catch (RuntimeException | IOException exception) {
            throw new CompletionException(new IOException(
                    decryptString(-18611, 5645) + operation.protocolName() + decryptString(-18612, -20953),
                    exception
            ));
        }
    }

    private LicenseServiceHealth parseHealthResponse(final HttpResponse<InputStream> response) {
        final LicenseUpdateEntitlementMode[] entitlementModes = LicenseManager.getEntitlementModes();
        final byte[] body = readBody(response, decryptString(-18621, -2796));
        final int statusCode = response.statusCode();
        // Unlike the operation parsers, an error status here becomes a plain IOException carrying
        // the status code, not an operation-specific exception.
        final int lowerBound = decryptInt(12024, 6396503068873875813L);
        final boolean unsuccessful = entitlementModes == null
                ? statusCode >= lowerBound
                : statusCode < lowerBound || statusCode >= decryptInt(20674, 2442077585899691870L);
        if (unsuccessful) {
            throw new CompletionException(new IOException(
                    decryptString(-18622, -10508) + statusCode
            ));
        }
        try {
            final JsonNode json = parseJson(body, decryptString(-18623, 11078));
            // When the field is absent, path returns a missing node whose text is empty. A missing
            // status field therefore fails the equality check instead of throwing.
            if (!decryptString(-18624, -28979).equals(json.path(decryptString(-18617, -21205)).asText())) {
                throw new IOException(decryptString(-18618, 12301));
            }
            // Reads the same table entry used for checkedAt in the activation reply.
            return new LicenseServiceHealth(Instant.parse(json
                    .required(decryptString(-18610, 27428))
                    .asText()));
        } catch (RuntimeException | IOException exception) {
            throw new CompletionException(new IOException(
                    decryptString(-18619, -21848),
                    exception
            ));
        }
    }

    private LicenseDeactivation parseDeactivationResponse(final HttpResponse<InputStream> response) {
        // Built like health parsing, but an error status becomes a DeactivationException through
        // toServiceException.
        final byte[] body = readBody(response, decryptString(-18620, 15888));
        final LicenseUpdateEntitlementMode[] entitlementModes = LicenseManager.getEntitlementModes();
        final int statusCode = response.statusCode();
        final int lowerBound = decryptInt(12024, 6396503068873875813L);
        final boolean unsuccessful = entitlementModes == null
                ? statusCode >= lowerBound
                : statusCode < lowerBound || statusCode >= decryptInt(20674, 2442077585899691870L);
        if (unsuccessful) {
            throw toServiceException(
                    LicenseOperation.DEACTIVATE,
                    statusCode,
                    extractErrorMessage(body)
            );
        }
        try {
            final JsonNode json = parseJson(body, decryptString(-18597, -2671));
            // As in health parsing, a missing field yields empty text and fails the comparison.
            // The IOException then ends in the catch below.
            if (!decryptString(-18598, -1630).equals(json.path(decryptString(-18599, -24179)).asText())) {
                throw new IOException(decryptString(-18600, -7321));
            }
            return new LicenseDeactivation(Instant.parse(json
                    .required(decryptString(-18610, 27428))
                    .asText()));
        } catch (RuntimeException | IOException exception) {
            throw new CompletionException(new IOException(
                    decryptString(-18593, 7730),
                    exception
            ));
        }
    }

    private JsonNode parseJson(
            final byte[] response,
            final String operationName)
            throws IOException {
        final LicenseUpdateEntitlementMode[] entitlementModes = LicenseManager.getEntitlementModes();
        // readTree parses the raw bytes. When modes are present, only a JSON object passes, so an
        // array, a scalar or a null tree raises an IOException that names the operation.
        final JsonNode json = objectMapper.readTree(response);
        if (entitlementModes == null) {
            return json;
        }
        if (json != null && json.isObject()) {
            return json;
        }
        throw new IOException(
                decryptString(-18594, -11356) + operationName + decryptString(-18595, -7030)
        );
    }

    private byte[] readBody(
            final HttpResponse<InputStream> response,
            final String operationName) {
        final LicenseUpdateEntitlementMode[] entitlementModes = LicenseManager.getEntitlementModes();
        // Reads up to a fixed cap of bytes. Try-with-resources closes the stream whether the body
        // is accepted or refused.
        try (InputStream stream = response.body()) {
            final byte[] bytes = stream.readNBytes(decryptInt(15123, 3038594522082243724L));
            final int limit = decryptInt(16716, 3849381828871884498L);
            if (entitlementModes == null) {
                if (bytes.length == limit) {
                    return bytes;
                }
            } else if (bytes.length <= limit && stream.read() == -1) {
                return bytes;
            }
            throw new IOException(
                    decryptString(-18594, -11356) + operationName + decryptString(-18596, 5930)
            );
        } catch (IOException exception) {
            // An IOException from reading or from the limit check surfaces as a
            // CompletionException, so the calling parser's future fails with it.
            throw new CompletionException(exception);
        }
    }

    private CompletionException toServiceException(
            final LicenseOperation operation,
            final int statusCode,
            final String message) {
        // The switch expression over the enum has no default. Adding a LicenseOperation constant
        // stops compilation until a case is added here.
        return switch (operation) {
            case ACTIVATE -> new CompletionException(
                    new ActivationException(
                            statusCode,
                            message
                    )
            );
            case REFRESH -> new CompletionException(
                    new RefreshException(
                            statusCode,
                            message
                    )
            );
            case DEACTIVATE -> new CompletionException(
                    new DeactivationException(
                            statusCode,
                            message
                    )
            );
        };
    }

    private String extractErrorMessage(final byte[] response) {
        final LicenseUpdateEntitlementMode[] entitlementModes = LicenseManager.getEntitlementModes();
        // A parse failure never escapes. An unreadable body yields the default text, so the caller
        // can still raise a service exception with the status code.
        try {
            final JsonNode json = objectMapper.readTree(response);
            final JsonNode message;
            if (entitlementModes == null) {
                message = json;
            } else if (json == null) {
                return decryptString(-18605, 12383);
            } else {
                // The message field is looked up with path, then asText with a default. The
                // default comes back when the field is absent or JSON null.
                message = json.path(decryptString(-18606, -2842));
            }
            return message.asText(decryptString(-18607, -32025));
        } catch (IOException exception) {
            return decryptString(-18607, -32025);
        }
    }

    private static URI secureUri(final URI source, final boolean allowInsecureHttp) {
        final LicenseUpdateEntitlementMode[] entitlementModes = LicenseManager.getEntitlementModes();
        // These checks run during construction. A rejected URI makes the constructor throw
        // IllegalArgumentException, so no client is built with an endpoint that failed them.
        final URI uri = Objects.requireNonNull(source, decryptString(-18608, -24688));
        final boolean primaryScheme = decryptString(-18601, 23749).equalsIgnoreCase(uri.getScheme());
        if (entitlementModes == null) {
            if (uri.isAbsolute() && uri.getHost() == null) {
                return uri;
            }
        } else {
            // The second scheme is only accepted when insecure transport was explicitly allowed.
            final boolean allowedScheme = primaryScheme
                    || allowInsecureHttp && decryptString(-18602, -3936).equalsIgnoreCase(uri.getScheme());
            // The URI must be absolute, use an allowed scheme, name a host, and carry no user info
            // and no fragment. Any miss falls through to the exception.
            if (uri.isAbsolute()
                    && allowedScheme
                    && uri.getHost() != null
                    && uri.getRawUserInfo() == null
                    && uri.getRawFragment() == null) {
                return uri;
            }
        }
        throw new IllegalArgumentException(decryptString(-18603, 14736));
    }

    private static String requiredText(
            final JsonNode json,
            final String field,
            final int maximumLength) {
        // json.required throws IllegalArgumentException for a missing field. asText turns a
        // non-text node into its text form before the blank and length checks.
        return requireText(json.required(field).asText(), field, maximumLength);
    }

    private static String requireText(
            final String value,
            final String name,
            final int maximumLength) {
        final LicenseUpdateEntitlementMode[] entitlementModes = LicenseManager.getEntitlementModes();
        // A null value throws NullPointerException with the name as its message. Leading and
        // trailing whitespace is stripped, and the stripped form is both measured and returned.
        // For example, "  AB12  " comes back as "AB12" and is measured as 4.
        final String trimmed = Objects.requireNonNull(value, name).strip();
        final int measured;
        if (entitlementModes == null) {
            measured = trimmed.isEmpty() ? 1 : 0;
        } else {
            if (trimmed.isEmpty()) {
                // On this path blank input is refused even when the maximum would allow it.
                throw new IllegalArgumentException(name + decryptString(-18604, -18387));
            }
            measured = trimmed.length();
        }
        if (measured > maximumLength) {
            throw new IllegalArgumentException(
                    name + decryptString(-18645, -29001) + maximumLength + decryptString(-18646, -9245)
            );
        }
        return trimmed;
    }

    private static String boundedText(
            final String value,
            final String name,
            final int maximumLength) {
        final LicenseUpdateEntitlementMode[] entitlementModes = LicenseManager.getEntitlementModes();
        // Unlike requireText, null and blank input are allowed and become an empty string, which
        // buildOperationRequest then leaves out of the body. Only a stripped value longer than the
        // maximum is refused.
        final String trimmed = Objects.requireNonNullElse(value, "")
                .strip();
        if (entitlementModes == null || trimmed.length() <= maximumLength) {
            return trimmed;
        }
        throw new IllegalArgumentException(
                name + decryptString(-18647, -26574) + maximumLength + decryptString(-18648, 4689)
        );
    }

    private static String sanitizeDeviceName(final String value) {
        // Device names are optional and bounded. activate and refresh run this check on the
        // caller's thread.
        return boundedText(value, decryptString(-18641, -9161), decryptInt(16723, 444566326299659970L));
    }

    static ObjectMapper createMapper() {
        // Registering JavaTimeModule lets the mapper bind java.time types. The package-private
        // constructors accept any mapper, and one built elsewhere may lack the module.
        return JsonMapper.builder()
                .addModule(new JavaTimeModule())
                .build();
    }

    /**
     * Splits a blob into segments (the first of the given length, each later one prefixed by
     * its length as a char), decodes each segment and stores it from {@code offset} on.
     *
     * @return the index after the last stored segment
     */
    private static int decodeStringBlob(
            final String blob,
            final int firstLength,
            final int key,
            final String[] target,
            final int offset) {
        // An empty blob fills every slot from offset to the end with an empty string and returns
        // offset unchanged.
        if (blob.isEmpty()) { java.util.Arrays.fill(target, offset, target.length, ""); return offset; }
        int count = offset;
        int position = 0;
        // For example, with firstLength 8 the first segment is chars 0 to 7. The char at index 8
        // gives the next length n, and that segment spans indexes 9 to 8 plus n.
        int segmentLength = firstLength;
        while (true) {
            final String segment = blob.substring(position, position + segmentLength);
            target[count++] = decodeSegment(segment, key);
            position += segmentLength;
            // The loop ends only when the position reaches the end, so the blob's in-band lengths
            // must add up to its size or substring throws.
            if (position >= blob.length()) {
                return count;
            }
            segmentLength = blob.charAt(position);
            position++;
        }
    }

    private static String decodeSegment(final String segment, final int key) {
        final char[] chars = segment.toCharArray();
        int index = 0;
        do {
            // Each char is xored with the key combined with a mask that repeats every seven
            // positions. For example, at index 9 the mask index is 2, giving mask 37, and with key
            // 119 the char is xored with 82.
            chars[index] = (char) (chars[index] ^ (key ^ segmentMask(index % 7)));
            index++;
        } while (index < chars.length);
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    private static int segmentMask(final int position) {
        return switch (position) {
            case 0 -> 82;
            case 1 -> 59;
            case 2 -> 37;
            case 3 -> 102;
            case 4 -> 44;
            case 5 -> 21;
            default -> 32;
        };
    }

    /**
     * Reads big-endian longs from consecutive 8-byte chunks of a blob, xors each with the key
     * and stores them from {@code offset} on.
     *
     * @return the index after the last stored value
     */
    private static int decodeLongBlob(
            final String blob,
            final long key,
            final long[] target,
            final int offset) throws UnsupportedEncodingException {
        // An empty blob leaves target untouched and returns offset. Otherwise each 8-char chunk is
        // turned into bytes and read by toLong from its first eight bytes.
        if (blob.isEmpty()) return offset;
        int count = offset;
        int position = 0;
        do {
            final byte[] bytes = blob.substring(position, position + 8).getBytes("");
            position += 8;
            target[count++] = toLong(bytes) ^ key;
        } while (position < blob.length());
        return count;
    }

    private static long toLong(final byte[] bytes) {
        // Each byte is masked with 0xff before shifting, so negative bytes do not sign-extend. For
        // example, the bytes 0,0,0,0,0,0,1,2 give 258.
        return (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
    }

    private static String decryptString(final int id, final int key) {
        // The id is xored with 0xffffb76b and cut to 16 bits to find the slot. For example, id
        // -18581 is 0xffffb76b in two's complement and maps to slot 0, and -18582 maps to slot 1.
        final int index = (id ^ 0xffffb76b) & 0xffff;
        if (STRING_CACHE[index] == null) {
            final char[] chars = STRING_TABLE[index].toCharArray();
            // An empty table entry returns at once and is not cached.
            if (chars.length == 0) return "";
            // The seed is chosen by the low byte of the still-encoded first char. The low and high
            // bytes of key each lose that seed modulo 256 to start the even and odd streams. For
            // example, key 9027 is 0x2343, giving 67 and 35. With a seed of 90, the even start is
            // 67 minus 90 plus 256, which is 233.
            final int seed = stringSeed(chars[0] & 0xff);
            int evenKey = (key & 0xff) - seed;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((key & 0xffff) >>> 8) - seed;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int position = 0; position < chars.length; position++) {
                if (position % 2 == 0) {
                    chars[position] = (char) (chars[position] ^ evenKey);
                    // After each char is decoded, its stream's key is rotated right by 3 within 8
                    // bits and xored with the decoded char. Each position thus depends on the
                    // earlier ones in its stream, and an entry must be decoded from its start.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[position]) & 0xff;
                } else {
                    chars[position] = (char) (chars[position] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[position]) & 0xff;
                }
            }
            STRING_CACHE[index] = new String(chars).intern();
        }
        return STRING_CACHE[index];
    }

    private static int stringSeed(final int value) {
        // The caller masks with 0xff, so the argument always lies in 0 to 255. The listed cases
        // cover 0 to 254, and the default applies only to 255.
        return switch (value) {
            case 0 -> 90;
            case 1 -> 4;
            case 2 -> 227;
            case 3 -> 242;
            case 4 -> 7;
            case 5 -> 86;
            case 6 -> 56;
            case 7 -> 128;
            case 8 -> 40;
            case 9 -> 238;
            case 10 -> 13;
            case 11 -> 198;
            case 12 -> 204;
            case 13 -> 191;
            case 14 -> 105;
            case 15 -> 98;
            case 16 -> 146;
            case 17 -> 8;
            case 18 -> 87;
            case 19 -> 127;
            case 20 -> 57;
            case 21 -> 35;
            case 22 -> 95;
            case 23 -> 124;
            case 24 -> 148;
            case 25 -> 241;
            case 26 -> 196;
            case 27 -> 58;
            case 28 -> 47;
            case 29 -> 106;
            case 30 -> 183;
            case 31 -> 163;
            case 32 -> 60;
            case 33 -> 76;
            case 34 -> 11;
            case 35 -> 75;
            case 36 -> 192;
            case 37 -> 232;
            case 38 -> 149;
            case 39 -> 248;
            case 40 -> 132;
            case 41 -> 44;
            case 42 -> 94;
            case 43 -> 185;
            case 44 -> 219;
            case 45 -> 46;
            case 46 -> 82;
            case 47 -> 68;
            case 48 -> 162;
            case 49 -> 112;
            case 50 -> 165;
            case 51 -> 168;
            case 52 -> 66;
            case 53 -> 173;
            case 54 -> 251;
            case 55 -> 21;
            case 56 -> 102;
            case 57 -> 9;
            case 58 -> 201;
            case 59 -> 117;
            case 60 -> 17;
            case 61 -> 118;
            case 62 -> 96;
            case 63 -> 184;
            case 64 -> 93;
            case 65 -> 147;
            case 66 -> 80;
            case 67 -> 23;
            case 68 -> 79;
            case 69 -> 107;
            case 70 -> 177;
            case 71 -> 207;
            case 72 -> 206;
            case 73 -> 222;
            case 74 -> 143;
            case 75 -> 233;
            case 76 -> 111;
            case 77 -> 136;
            case 78 -> 92;
            case 79 -> 158;
            case 80 -> 97;
            case 81 -> 239;
            case 82 -> 15;
            case 83 -> 26;
            case 84 -> 64;
            case 85 -> 228;
            case 86 -> 215;
            case 87 -> 129;
            case 88 -> 100;
            case 89 -> 200;
            case 90 -> 50;
            case 91 -> 159;
            case 92 -> 134;
            case 93 -> 14;
            case 94 -> 237;
            case 95 -> 67;
            case 96 -> 122;
            case 97 -> 231;
            case 98 -> 203;
            case 99 -> 169;
            case 100 -> 29;
            case 101 -> 161;
            case 102 -> 5;
            case 103 -> 216;
            case 104 -> 99;
            case 105 -> 130;
            case 106 -> 6;
            case 107 -> 230;
            case 108 -> 12;
            case 109 -> 170;
            case 110 -> 49;
            case 111 -> 114;
            case 112 -> 3;
            case 113 -> 77;
            case 114 -> 65;
            case 115 -> 188;
            case 116 -> 209;
            case 117 -> 234;
            case 118 -> 36;
            case 119 -> 212;
            case 120 -> 213;
            case 121 -> 16;
            case 122 -> 37;
            case 123 -> 126;
            case 124 -> 10;
            case 125 -> 101;
            case 126 -> 214;
            case 127 -> 28;
            case 128 -> 108;
            case 129 -> 34;
            case 130 -> 39;
            case 131 -> 88;
            case 132 -> 224;
            case 133 -> 145;
            case 134 -> 104;
            case 135 -> 110;
            case 136 -> 197;
            case 137 -> 202;
            case 138 -> 18;
            case 139 -> 73;
            case 140 -> 109;
            case 141 -> 53;
            case 142 -> 246;
            case 143 -> 243;
            case 144 -> 221;
            case 145 -> 83;
            case 146 -> 217;
            case 147 -> 27;
            case 148 -> 179;
            case 149 -> 31;
            case 150 -> 199;
            case 151 -> 125;
            case 152 -> 55;
            case 153 -> 195;
            case 154 -> 20;
            case 155 -> 30;
            case 156 -> 244;
            case 157 -> 139;
            case 158 -> 225;
            case 159 -> 218;
            case 160 -> 119;
            case 161 -> 235;
            case 162 -> 32;
            case 163 -> 186;
            case 164 -> 2;
            case 165 -> 137;
            case 166 -> 91;
            case 167 -> 141;
            case 168 -> 223;
            case 169 -> 1;
            case 170 -> 180;
            case 171 -> 138;
            case 172 -> 43;
            case 173 -> 178;
            case 174 -> 153;
            case 175 -> 155;
            case 176 -> 45;
            case 177 -> 172;
            case 178 -> 42;
            case 179 -> 150;
            case 180 -> 157;
            case 181 -> 182;
            case 182 -> 193;
            case 183 -> 154;
            case 184 -> 174;
            case 185 -> 171;
            case 186 -> 0;
            case 187 -> 253;
            case 188 -> 63;
            case 189 -> 151;
            case 190 -> 190;
            case 191 -> 116;
            case 192 -> 187;
            case 193 -> 41;
            case 194 -> 71;
            case 195 -> 33;
            case 196 -> 25;
            case 197 -> 254;
            case 198 -> 226;
            case 199 -> 176;
            case 200 -> 252;
            case 201 -> 62;
            case 202 -> 103;
            case 203 -> 131;
            case 204 -> 245;
            case 205 -> 121;
            case 206 -> 160;
            case 207 -> 115;
            case 208 -> 247;
            case 209 -> 220;
            case 210 -> 166;
            case 211 -> 133;
            case 212 -> 175;
            case 213 -> 189;
            case 214 -> 84;
            case 215 -> 229;
            case 216 -> 135;
            case 217 -> 120;
            case 218 -> 69;
            case 219 -> 54;
            case 220 -> 113;
            case 221 -> 19;
            case 222 -> 156;
            case 223 -> 61;
            case 224 -> 208;
            case 225 -> 89;
            case 226 -> 205;
            case 227 -> 48;
            case 228 -> 144;
            case 229 -> 81;
            case 230 -> 72;
            case 231 -> 51;
            case 232 -> 210;
            case 233 -> 194;
            case 234 -> 140;
            case 235 -> 24;
            case 236 -> 70;
            case 237 -> 249;
            case 238 -> 142;
            case 239 -> 211;
            case 240 -> 59;
            case 241 -> 167;
            case 242 -> 236;
            case 243 -> 78;
            case 244 -> 52;
            case 245 -> 22;
            case 246 -> 181;
            case 247 -> 240;
            case 248 -> 255;
            case 249 -> 74;
            case 250 -> 38;
            case 251 -> 250;
            case 252 -> 152;
            case 253 -> 85;
            case 254 -> 164;
            default -> 123;
        };
    }

    private static int decryptInt(final int id, final long key) {
        // The slot is id xored with the low 15 bits of key and with 0x4f99. The stored long is
        // xored with the full key and cut to its low 32 bits. Because the cache holds Integer,
        // null marks a slot not yet computed, and the return unboxes it.
        final int index = id ^ (int) (key & 0x7fffL) ^ 0x4f99;
        if (INT_CACHE[index] == null) {
            INT_CACHE[index] = (int) (INT_TABLE[index] ^ key);
        }
        return INT_CACHE[index];
    }
}
