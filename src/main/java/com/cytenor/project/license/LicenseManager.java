/*
 * Tracks the application's license state and runs the operations that change it one at a time. One
 * AtomicReference holds the current LicenseState and a second holds an optional renewal target;
 * both are updated under stateLock and read by evaluateState, which turns an expired state into
 * the free state and remembers the expired certificate for renewal. refreshAsync, activate, renew
 * and deactivate each pass through runSerialized. Each loads the installation identity on the
 * executor, calls the remote activator, refresher or deactivator where needed, verifies and stores
 * certificates across several CertificateStore locations, and ends in applyState, which passes the
 * result to subscribed listeners. Messages and a directory name come from a static string table,
 * which class initialization builds before any constructor runs.
 */
package com.cytenor.project.license;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Meant for concurrent callers: reads go through AtomicReference and stateLock, and operations
 * that change state are chained one after another through pendingOperation.
 */
public final class LicenseManager {

    /**
     * Returned by subscribe; close narrows AutoCloseable.close so it throws no checked exception,
     * which lets a Subscription sit in try-with-resources without a catch.
     */
    @FunctionalInterface
    public interface Subscription extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * Obtains a certificate for an activation key; only activate calls it.
     */
    private final Activator activator;

    /**
     * Only renew calls it, to get a replacement certificate for an existing certificate id and a
     * new key.
     */
    private final Refresher refresher;

    /**
     * Only deactivate calls it, before the local stores are cleaned up.
     */
    private final Deactivator deactivator;

    /**
     * Answers checkHealth directly, outside the serialized operation chain.
     */
    private final AvailabilityChecker availabilityChecker;

    /**
     * verify yields claims for a certificate usable now and checks the application version;
     * verifyForRenewal is given only the installation id and device name, so it can accept
     * certificates that would not unlock.
     */
    private final LicenseCertificateVerifier verifier;

    /**
     * Supplies the installation id and device name that every verification and remote call is
     * bound to.
     */
    private final InstallationIdentityStore identityStore;

    /**
     * Primary store: read first while loading, written on every activation, and its contains check
     * filters certificate ids both for unlocking and for renewal candidates.
     */
    private final CertificateStore certificateStore;

    /**
     * Receives a second copy of each written certificate; skipped when its path equals the primary
     * store's path.
     */
    private final CertificateStore renewalStore;

    /**
     * Extra locations scanned in order after the primary store; held as an unmodifiable copy, so
     * later changes to the caller's list are not seen.
     */
    private final List<CertificateStore> candidateStores;

    private final Executor executor;

    /**
     * Compared with expiresAt in evaluateState; expiry is checked only when something calls it.
     */
    private final Clock clock;

    /**
     * Normalized once in the constructor, then passed to full verification and compared with
     * candidate versions when ranking renewal targets.
     */
    private final String applicationVersion;

    /**
     * Guards the joint update of state and renewalSelection; listeners are notified only after it
     * is released.
     */
    private final Object stateLock = new Object();

    /**
     * Starts free, so nothing is unlocked until an operation applies a loaded or activated state.
     */
    private final AtomicReference<LicenseState> state = new AtomicReference<>(LicenseState.free());

    /**
     * Null when no renewal target is known. Set by loadState and by evaluateState on expiry;
     * cleared at the start of loadState, by applyState for unlocked states, by activateCertificate
     * and by reconcileStores.
     */
    private final AtomicReference<RenewalSelection> renewalSelection = new AtomicReference<>();

    /**
     * Copy-on-write, so notifyListeners iterates a snapshot while subscribe and Subscription.close
     * change the list from other threads.
     */
    private final CopyOnWriteArrayList<Consumer<LicenseState>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Tail of the operation chain; it always completes normally, and only runSerialized reads or
     * replaces it, under the instance monitor.
     */
    private CompletableFuture<Void> pendingOperation = CompletableFuture.completedFuture(null);

    /**
     * Builds the default dependencies under the profile directory. A this(...) call has to be the
     * first statement, so the dependency record is built as the argument and unpacked by the
     * private constructor.
     */
    public LicenseManager(Path profileDirectory, Executor executor, String applicationVersion) {
        this(createDefaultDependencies(profileDirectory, executor, applicationVersion), executor, applicationVersion);
    }

    private LicenseManager(DefaultDependencies dependencies, Executor executor, String applicationVersion) {
        this(dependencies.activator(), dependencies.refresher(), dependencies.deactivator(),
                dependencies.availabilityChecker(), dependencies.verifier(), dependencies.identityStore(),
                dependencies.certificateStore(), dependencies.renewalStore(), dependencies.candidateStores(), executor,
                dependencies.clock(), applicationVersion);
    }

    /**
     * Single-store form: the activator also acts as refresher and availability checker when it
     * implements those interfaces, and the one store serves as primary, renewal store and only
     * candidate, so persistToRenewalStore skips its second write.
     */
    LicenseManager(
            Activator activator,
            Deactivator deactivator,
            LicenseCertificateVerifier verifier,
            InstallationIdentityStore identityStore,
            CertificateStore certificateStore,
            Executor executor,
            Clock clock,
            String applicationVersion){
        // Pattern-matching instanceof reuses the activator's own implementation; otherwise the
        // fallback returns an already-failed future, so renew or checkHealth fail through the
        // returned future instead of throwing at the call.
        this(activator,
        activator instanceof Refresher refresher ? refresher :
        (certificateId, identity, newActivationKey) -> CompletableFuture.failedFuture(
                new UnsupportedOperationException(decodeString(17157, 16028))),
        deactivator,
        activator instanceof AvailabilityChecker availabilityChecker ? availabilityChecker :
        () -> CompletableFuture.failedFuture(
                new UnsupportedOperationException(decodeString(17154, 22227))),
        verifier,
        identityStore, certificateStore, certificateStore, List.of(certificateStore), executor, clock, applicationVersion);
    }

    /**
     * Null checks run in field order, so the first null argument decides the message. List.copyOf
     * also rejects null elements in candidateStores.
     */
    LicenseManager(
            Activator activator,
            Refresher refresher,
            Deactivator deactivator,
            AvailabilityChecker availabilityChecker,
            LicenseCertificateVerifier verifier,
            InstallationIdentityStore identityStore,
            CertificateStore certificateStore,
            CertificateStore renewalStore,
            List<CertificateStore> candidateStores,
            Executor executor,
            Clock clock,
            String applicationVersion) {
        this.activator = Objects.requireNonNull(activator, decodeString(17169, 27033));
        this.refresher = Objects.requireNonNull(refresher, decodeString(17168, -22132));
        this.deactivator = Objects.requireNonNull(deactivator, decodeString(17171, -22912));
        this.availabilityChecker = Objects.requireNonNull(availabilityChecker, decodeString(17170, -14512));
        this.verifier = Objects.requireNonNull(verifier, decodeString(17173, 32503));
        this.identityStore = Objects.requireNonNull(identityStore, decodeString(17172, -11354));
        this.certificateStore = Objects.requireNonNull(certificateStore, decodeString(17175, -14743));
        this.renewalStore = Objects.requireNonNull(renewalStore, decodeString(17174, -17428));
        this.candidateStores = List.copyOf(Objects.requireNonNull(candidateStores, decodeString(17177, -1776)));
        this.executor = Objects.requireNonNull(executor, decodeString(17176, 33));
        this.clock = Objects.requireNonNull(clock, decodeString(17179, -25867));
        // applicationVersion gets no null check here and goes straight to VersionNormalizer.
        this.applicationVersion = VersionNormalizer.normalize(applicationVersion);
    }

    /**
     * Touches no state and bypasses runSerialized, so it can run alongside any other operation.
     */
    public CompletableFuture<LicenseServiceHealth> checkHealth() {
        return availabilityChecker.checkHealth();
    }

    /**
     * Applies expiry when called: an expiresAt at or before the clock's instant makes the state
     * free and, for editions that unlock unlimited search, turns its claims into the renewal
     * target pointing at the primary store. Example: expiresAt 12:00 with the clock at 12:00 gives
     * !isAfter true, so the state expires; at 11:59 it stays.
     */
    public LicenseState evaluateState() {
        LicenseState effectiveState;
        synchronized (stateLock) {
            LicenseState currentState = state.get();
            // A state without expiresAt, or one whose expiresAt is still in the future, leaves the
            // filtered Optional empty and is returned as it is, with no notification.
            if (currentState.expiresAt()
                    .filter(expiresAt -> !expiresAt.isAfter(clock.instant()))
                    .isEmpty()) {
                return currentState;
            }
            effectiveState = LicenseState.free();
            // State and selection are written under the same lock as applyState's writes, so the
            // two updates are never interleaved.
            state.set(effectiveState);
            // Claims of other editions leave renewalSelection as it was.
            currentState.claims()
                    .filter(claims -> claims.edition().unlocksUnlimitedSearch())
                    .ifPresent(claims -> renewalSelection.set(new RenewalSelection(new LicenseRenewalCandidate(
                            claims.certificateId(), claims.licenseId(), claims.schemaVersion(), claims.appVersion(),
                            claims.updatesThrough(), claims.issuedAt()), certificateStore.getPath())));
        }
        // Listeners run after the lock is released, so slow listeners do not hold up other threads
        // waiting on stateLock.
        notifyListeners(effectiveState);
        return effectiveState;
    }

    /**
     * Queued behind any running operation; loadState does file I/O, so it runs on the executor
     * before its result is applied and listeners are notified.
     */
    public CompletableFuture<LicenseState> refreshAsync() {
        return runSerialized(() -> CompletableFuture.supplyAsync(this::loadState, executor)
                .thenApply(this::applyState));
    }

    /**
     * Flow: load the identity on the executor, send the key, identity and device name to the
     * activator, then verify and store the returned certificate on the executor before applying
     * it. A failure at any step fails the returned future, and the state stays as it was.
     */
    public CompletableFuture<LicenseState> activate(String activationKey, String deviceName) {
        // Checked before queuing, so a null key throws at once instead of failing the future;
        // deviceName is not checked here.
        Objects.requireNonNull(activationKey, decodeString(17178, -2301));
        return runSerialized(() -> CompletableFuture.supplyAsync(this::loadIdentity, executor)
                .thenCompose(identity -> activator.activate(activationKey, identity, deviceName)
                        .thenCompose(response -> CompletableFuture.supplyAsync(
                                () -> activateCertificate(response.certificate(), identity), executor)))
                .thenApply(this::applyState));
    }

    /**
     * The checks run inside the serialized supplier, so they see the state left by the previous
     * operation. With neither an unlocked state nor a remembered renewal target, the future fails
     * with IllegalStateException and nothing is sent.
     */
    public CompletableFuture<LicenseState> renew(String activationKey) {
        return runSerialized(() -> {
            LicenseState currentState = evaluateState();
            RenewalSelection renewal = renewalSelection.get();
            if (!currentState.isUnlocked() && renewal == null) {
                return CompletableFuture.failedFuture(
                        new IllegalStateException(decodeString(17155, 6745)));
            }
            // An unlocked state's own certificate id wins over any remembered candidate; the
            // refresher gets that id together with the new key.
            UUID stableCertificateId = currentState.isUnlocked()
                    ? currentState.claims().orElseThrow().certificateId()
                    : renewal.candidate().certificateId();
            return CompletableFuture.supplyAsync(this::loadIdentity, executor)
                    .thenCompose(identity -> refresher.refresh(
                                    stableCertificateId, identity, activationKey)
                            .thenCompose(response -> CompletableFuture.supplyAsync(
                                    () -> activateCertificate(response.certificate(), identity), executor)))
                    .thenApply(this::applyState);
        });
    }

    /**
     * Evaluating first means an expired license reports false, and the downgrade happens as a side
     * effect that may notify listeners.
     */
    public boolean isUnlocked() {
        return evaluateState().isUnlocked();
    }

    /**
     * Also true when only a renewal target is known, such as an expired certificate or one that
     * passed renewal verification during loading.
     */
    public boolean isLicensed() {
        boolean active = evaluateState().isUnlocked();
        return active || renewalSelection.get() != null;
    }

    /**
     * evaluateState runs first, so a license that has just expired becomes a renewal target before
     * it is read. The value comes only from the renewal target, which applyState clears for
     * unlocked states; a null updatesThrough on the candidate gives an empty result.
     */
    public Optional<Instant> getUpdatesThrough() {
        evaluateState();
        RenewalSelection renewal = renewalSelection.get();
        if (renewal == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(renewal.candidate().updatesThrough());
    }

    /**
     * Same precondition and id choice as renew. The remote deactivator is called first, and
     * reconcileStores deletes local copies only once its future succeeds, so a failed remote call
     * leaves local files and state untouched.
     */
    public CompletableFuture<LicenseState> deactivate() {
        return runSerialized(() -> {
            LicenseState currentState = evaluateState();
            RenewalSelection renewal = renewalSelection.get();
            if (!currentState.isUnlocked() && renewal == null) {
                return CompletableFuture.failedFuture(new IllegalStateException(decodeString(17152, 12099)));
            }
            UUID stableCertificateId = currentState.isUnlocked()
                    ? currentState.claims().orElseThrow().certificateId()
                    : renewal.candidate().certificateId();
            // An unlocked certificate lives in the primary store, while a renewal target may have
            // been found elsewhere; that source path is later deleted whether or not its contents
            // still verify.
            Path sourcePath = currentState.isUnlocked() ? certificateStore.getPath() : renewal.sourcePath();
            return CompletableFuture.supplyAsync(this::loadIdentity, executor)
                    .thenCompose(identity -> deactivator.deactivate(stableCertificateId, identity)
                            .thenCompose(response -> CompletableFuture.supplyAsync(
                                    () -> reconcileStores(stableCertificateId, identity, sourcePath), executor)))
                    .thenApply(this::applyState);
        });
    }

    /**
     * The listener is added before the initial call, so if evaluateState finds an expiry here the
     * listener gets the free state twice: once from notifyListeners and again from the direct
     * accept. An exception from that direct accept reaches the caller with the listener already
     * registered.
     */
    public Subscription subscribe(Consumer<LicenseState> listener) {
        Consumer<LicenseState> subscribedListener = Objects.requireNonNull(listener, decodeString(17181, 23287));
        listeners.add(subscribedListener);
        subscribedListener.accept(evaluateState());
        // Closing removes one occurrence of the same instance; a second close finds nothing, and a
        // listener subscribed twice needs two closes.
        return () -> listeners.remove(subscribedListener);
    }

    /**
     * Builds a state from disk. Certificates are gathered from the primary store, then the
     * candidate stores, then the stores the primary lists, reading each path at most once. The
     * first certificate that fully verifies and is not reported by certificateStore.contains
     * unlocks; otherwise the best renewal candidate is remembered and the free state is returned.
     */
    private LicenseState loadState() {
        // Cleared first, so every early return below, including an empty scan or a failed identity
        // load, leaves no stale renewal target.
        renewalSelection.set(null);
        List<StoredCertificate> certificates = new ArrayList<>();
        // Paths deduplicate stores; with the default dependencies the primary store is also the
        // first candidate and is skipped when met again.
        Set<Path> discoveredPaths = new HashSet<>();
        readCertificate(certificateStore).ifPresent(certificate ->
                certificates.add(new StoredCertificate(certificate, certificateStore, true)));
        // The primary path is recorded even when its read found nothing, so an unreadable primary
        // is not read again as a candidate.
        discoveredPaths.add(certificateStore.getPath());
        for (CertificateStore store : candidateStores) {
            if (discoveredPaths.add(store.getPath())) {
                readCertificate(store).ifPresent(certificate ->
                        certificates.add(new StoredCertificate(certificate, store, false)));
            }
        }
        try {
            // list may return stores that were already seen, and the path set filters them out.
            for (CertificateStore store : certificateStore.list()) {
                if (discoveredPaths.add(store.getPath())) {
                    readCertificate(store).ifPresent(certificate ->
                            certificates.add(new StoredCertificate(certificate, store, false)));
                }
            }
        } catch (IOException ignored) {
            // A failed listing keeps the certificates found so far.
        }
        // With no certificate anywhere the result is free, and the identity store is never
        // touched.
        if (certificates.isEmpty()) {
            return LicenseState.free();
        }

        InstallationIdentity identity;
        try {
            // Without an identity no certificate can be verified, so loading gives up with the
            // free state and no renewal target.
            identity = identityStore.load();
        } catch (IOException | RuntimeException exception) {
            return LicenseState.free();
        }
        CandidateChoice bestCandidate = null;
        // Certificates are tried in gathering order, so an unlocking certificate in the primary
        // store wins over any other location.
        for (StoredCertificate storedCertificate : certificates) {
            LicenseCertificate certificate = storedCertificate.certificate();
            try {
                LicenseClaims claims = verifier.verify(
                        certificate,
                        identity.getInstallationId(),
                        identity.getDeviceName(),
                        applicationVersion);
                // Certificate ids reported by the primary store are skipped.
                if (certificateStore.contains(claims.certificateId())) {
                    // continue also skips the renewal check below, so such a certificate never
                    // becomes a renewal candidate either.
                    continue;
                }
                // A valid certificate found elsewhere is copied into the primary and renewal
                // stores, so the next load finds it first; copy failures are ignored and do not
                // prevent the unlock.
                if (!storedCertificate.primary()) {
                    storeCertificate(certificate);
                }
                // Returning here drops any candidate ranked from earlier certificates, and
                // renewalSelection keeps the null set at the start.
                return LicenseState.fromVerifiedClaims(claims);
            } catch (LicenseValidationException | RuntimeException ignored) {
                // Invalid or inapplicable current certificates fall through to renewal candidate discovery.
            }
            // Reached when full verification threw; the certificate may still match this
            // installation and device well enough to be renewed.
            try {
                LicenseRenewalCandidate candidate = verifier.verifyForRenewal(
                        certificate,
                        identity.getInstallationId(),
                        identity.getDeviceName());
                // Ids reported by the primary store are excluded from renewal as well.
                if (!certificateStore.contains(candidate.certificateId())) {
                    CandidateChoice currentCandidate =
                            new CandidateChoice(candidate, storedCertificate.store(), storedCertificate.primary());
                    // Example: a candidate whose version equals applicationVersion (priority 2)
                    // replaces a primary-store candidate (priority 1) even if issued earlier;
                    // between equal priorities the later issuedAt wins, and a tie keeps the one
                    // found first.
                    if (bestCandidate == null || currentCandidate.isPreferredTo(bestCandidate, applicationVersion)) {
                        bestCandidate = currentCandidate;
                    }
                }
            } catch (LicenseValidationException | RuntimeException ignored) {
                // A certificate can be neither currently applicable nor considered for renewal.
            }
        }
        // Only the winning store's path is kept next to the candidate; deactivate later deletes
        // that path.
        renewalSelection.set(bestCandidate == null
                ? null
                : new RenewalSelection(bestCandidate.candidate(), bestCandidate.store().getPath()));
        return LicenseState.free();
    }

    /**
     * Both I/O and unchecked failures are swallowed, so one bad store cannot abort the loadState
     * scan or the matchesCertificate check.
     */
    private static Optional<LicenseCertificate> readCertificate(CertificateStore store) {
        try {
            return store.read();
        } catch (IOException | RuntimeException ignored) {
            // An unreadable certificate is treated as absent.
            return Optional.empty();
        }
    }

    /**
     * Runs inside supplyAsync, whose supplier cannot throw checked exceptions, so IOException is
     * wrapped in CompletionException, which supplyAsync passes on without wrapping it again.
     */
    private InstallationIdentity loadIdentity() {
        try {
            return identityStore.load();
        } catch (IOException exception) {
            throw new CompletionException(exception);
        }
    }

    /**
     * Verification comes before any write, so a certificate that does not verify for this
     * installation, device and version is never stored. A failed primary write fails the
     * operation, the renewal copy is best effort, and the renewal target is cleared because the
     * new unlocked state replaces it.
     */
    private LicenseState activateCertificate(LicenseCertificate certificate, InstallationIdentity identity) {
        try {
            LicenseClaims claims = verifier.verify(
                    certificate, identity.getInstallationId(), identity.getDeviceName(), applicationVersion);
            certificateStore.write(certificate);
            persistToRenewalStore(certificate);
            renewalSelection.set(null);
            return LicenseState.fromVerifiedClaims(claims);
        } catch (IOException | LicenseValidationException exception) {
            throw new CompletionException(exception);
        }
    }

    /**
     * Local cleanup after a successful remote deactivation; it always ends with the free state and
     * no renewal target, even when every file operation fails.
     */
    private LicenseState reconcileStores(
            UUID certificateId,
            InstallationIdentity identity,
            Path preferredSourcePath) {
        try {
            // The id is removed from the primary store first; an IOException here does not stop
            // the deletions below.
            certificateStore.remove(certificateId);
        } catch (IOException ignored) {
            // Failures here are ignored.
        }
        // Keyed by path, so a store reached several ways is inspected once; put on an existing key
        // replaces the store object but keeps its first position, so the order stays primary,
        // renewal, candidates, then listed stores.
        LinkedHashMap<Path, CertificateStore> storesToInspect = new LinkedHashMap<>();
        storesToInspect.put(certificateStore.getPath(), certificateStore);
        storesToInspect.put(renewalStore.getPath(), renewalStore);
        for (CertificateStore store : candidateStores) {
            storesToInspect.put(store.getPath(), store);
        }
        try {
            for (CertificateStore discoveredStore : certificateStore.list()) {
                storesToInspect.put(discoveredStore.getPath(), discoveredStore);
            }
        } catch (IOException ignored) {
            // A failed listing keeps the stores found so far.
        }
        // A store is deleted when it is the recorded source or when its content passes renewal
        // verification with the same certificate id; unreadable or non-matching stores stay.
        for (CertificateStore store : storesToInspect.values()) {
            boolean preferredSource = store.getPath().equals(preferredSourcePath);
            if (preferredSource || matchesCertificate(store, certificateId, identity)) {
                try {
                    store.delete();
                } catch (IOException ignored) {
                    // Deletion failures are ignored.
                }
            }
        }
        renewalSelection.set(null);
        return LicenseState.free();
    }

    /**
     * Uses renewal verification rather than full verification, so copies that would no longer
     * unlock are still recognised; empty, unreadable or unverifiable stores give false.
     */
    private boolean matchesCertificate(
            CertificateStore store,
            UUID certificateId,
            InstallationIdentity identity) {
        return readCertificate(store)
                .flatMap(certificate -> {
                    try {
                        LicenseRenewalCandidate candidate = verifier.verifyForRenewal(
                                certificate,
                                identity.getInstallationId(),
                                identity.getDeviceName());
                        return Optional.of(candidate.certificateId().equals(certificateId));
                    } catch (LicenseValidationException | RuntimeException ignored) {
                        return Optional.empty();
                    }
                })
                .orElse(false);
    }

    /**
     * Both writes share one try, so a failed primary write also skips the renewal copy; only
     * loadState calls this, to copy certificates found elsewhere.
     */
    private void storeCertificate(LicenseCertificate certificate) {
        try {
            certificateStore.write(certificate);
            persistToRenewalStore(certificate);
        } catch (IOException ignored) {
            // Write failures are ignored.
        }
    }

    /**
     * Comparing paths keeps the same file from being written twice when one store fills both
     * roles, as with the single-store constructor.
     */
    private void persistToRenewalStore(LicenseCertificate certificate) {
        if (renewalStore.getPath().equals(certificateStore.getPath())) {
            return;
        }
        try {
            renewalStore.write(certificate);
        } catch (IOException ignored) {
            // Write failures are ignored.
        }
    }

    /**
     * Every operation ends here. An unlocked state clears the renewal target, while a free state
     * keeps whatever loadState or reconcileStores left, so a target found during loading survives.
     */
    private LicenseState applyState(LicenseState newState) {
        LicenseState appliedState = Objects.requireNonNull(newState, decodeString(17180, 14238));
        synchronized (stateLock) {
            state.set(appliedState);
            if (appliedState.isUnlocked()) {
                renewalSelection.set(null);
            }
        }
        notifyListeners(appliedState);
        return appliedState;
    }

    /**
     * Iterates a snapshot; a RuntimeException from one listener is swallowed so later listeners
     * still run, while an Error reaches the caller.
     */
    private void notifyListeners(LicenseState newState) {
        for (Consumer<LicenseState> listener : listeners) {
            try {
                listener.accept(newState);
            } catch (RuntimeException ignored) {
                // Listener failures are ignored.
            }
        }
    }

    // Each operation starts after the previous one has finished, whatever its outcome.
    private synchronized <T> CompletableFuture<T> runSerialized(Supplier<CompletableFuture<T>> operation) {
        // handle maps both success and failure of the previous operation to null, so one failure
        // does not cancel everything queued after it.
        CompletableFuture<?> previousOperation =
                pendingOperation.handle((ignoredValue, ignoredException) -> null);
        // The supplier runs only after the previous operation has completed, so its checks see the
        // finished state; an exception thrown by the supplier fails this future.
        CompletableFuture<T> currentOperation = previousOperation.thenCompose(ignoredValue -> operation.get());
        // The stored tail always completes normally, while the caller gets currentOperation with
        // its own result or failure. Example: if activate fails, a refreshAsync queued after it
        // still runs and reports only its own outcome. The method is synchronized, so two callers
        // cannot read the same tail and run in parallel.
        pendingOperation = currentOperation.handle((ignoredValue, ignoredException) -> null);
        return currentOperation;
    }

    /**
     * Everything lives under one directory below the profile directory, made absolute and
     * normalized. One LicenseServiceClient fills all four remote roles. The primary store is the
     * version-specific one, the renewal store is the unversioned one, and the candidate list adds
     * a store built with the plain constructor; the primary appears again as the first candidate
     * and is deduplicated by path while loading.
     */
    private static DefaultDependencies createDefaultDependencies(
            Path profileDirectory,
            Executor executor,
            String applicationVersion) {
        Path profilePath = Objects.requireNonNull(profileDirectory, decodeString(17183, -24794));
        Path root = profilePath.resolve(decodeString(17182, -23645)).toAbsolutePath().normalize();
        Executor licenseExecutor = Objects.requireNonNull(executor, decodeString(17153, 3127));
        // Strict parsing: unknown properties and any content after the JSON value both fail
        // deserialization.
        ObjectMapper objectMapper = JsonMapper.builder()
                .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                .build();
        LicenseServiceClient client = new LicenseServiceClient(licenseExecutor, applicationVersion);
        CertificateStore currentStore = CertificateStore.create(root, objectMapper, applicationVersion);
        CertificateStore currentVersionStore = CertificateStore.createUnversioned(root, objectMapper);
        CertificateStore legacyStore = new CertificateStore(root, objectMapper);
        return new DefaultDependencies(
                client,
                client,
                client,
                client,
                new LicenseCertificateVerifier(),
                new InstallationIdentityStore(root),
                currentStore,
                currentVersionStore,
                List.of(currentStore, currentVersionStore, legacyStore),
                Clock.systemUTC());
    }

    private record DefaultDependencies(
            Activator activator,
            Refresher refresher,
            Deactivator deactivator,
            AvailabilityChecker availabilityChecker,
            LicenseCertificateVerifier verifier,
            InstallationIdentityStore identityStore,
            CertificateStore certificateStore,
            CertificateStore renewalStore,
            List<CertificateStore> candidateStores,
            Clock clock) {
    }

    /**
     * primary marks certificates read from certificateStore; only certificates without it are
     * copied while loading.
     */
    private record StoredCertificate(
            LicenseCertificate certificate,
            CertificateStore store,
            boolean primary) {
    }

    /**
     * Ranks renewal candidates first by priority, then by issue time.
     */
    private record CandidateChoice(
            LicenseRenewalCandidate candidate,
            CertificateStore store,
            boolean primary) {
        /**
         * Integer.compare on the two priorities decides; equal priorities reach default, where
         * only a strictly later issuedAt wins.
         */
        private boolean isPreferredTo(CandidateChoice other, String currentApplicationVersion) {
            int candidatePriority = priority(currentApplicationVersion);
            int otherPriority = other.priority(currentApplicationVersion);
            return switch (Integer.compare(candidatePriority, otherPriority)) {
                case 1 -> true;
                case -1 -> false;
                default -> candidate.issuedAt().isAfter(other.candidate().issuedAt());
            };
        }

        /**
         * 2 when the candidate's version equals the normalized application version, otherwise 1
         * for the primary store and 0 elsewhere, so a version match outranks location.
         */
        private int priority(String currentApplicationVersion) {
            boolean versionMatches = currentApplicationVersion.equals(candidate.applicationVersion());
            if (versionMatches) {
                return 2;
            }
            return primary ? 1 : 0;
        }
    }

    /**
     * Pairs a renewal target with the path where it was found; for targets made by evaluateState
     * the path is the primary store's.
     */
    private record RenewalSelection(
            LicenseRenewalCandidate candidate,
            Path sourcePath) {
    }

    /**
     * Stores the array reference itself, so the caller and every later reader share one array.
     */
    public static void setEntitlementModes(LicenseUpdateEntitlementMode[] entitlementModes) {
        LicenseManager.entitlementModes = entitlementModes;
    }

    /**
     * Returns the shared array; changes a caller makes to it are seen by every other reader.
     */
    public static LicenseUpdateEntitlementMode[] getEntitlementModes() {
        return LicenseManager.entitlementModes;
    }

    /** Called by the machine-binding code before it reads the machine; checks nothing here. */
    static void checkEnvironment() {
    }

    /**
     * The static initializer sets this to a five-element array whose elements are all null.
     */
    private static LicenseUpdateEntitlementMode[] entitlementModes;

    /**
     * Decoded during class initialization, once both string tables are assigned.
     */
    private static final String initialText;

    /**
     * Encoded text per slot, filled by the static initializer and read by decodeString.
     */
    private static final String[] encodedStrings;

    /**
     * Cache of decoded values, same size as the encoded table; null marks a slot not yet decoded.
     */
    private static final String[] decodedStrings;

    // Builds the string table from the packed data in two passes with different keys.
    static {
        // Twenty-two slots, the same size as decodedStrings; Arrays.fill gives every slot a
        // non-null value before any is read.
        String[] decrypted = new String[22];
        java.util.Arrays.fill(decrypted, "");
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // Length of the first chunk; each later length is read from the data itself.
        char chunkLength = '\t';
        LicenseUpdateEntitlementMode[] licenseUpdateEntitlementModes = new LicenseUpdateEntitlementMode[5];
        int position = -1;

        // The five-element entitlement array is installed through the public setter before the
        // string table is built.
        setEntitlementModes(licenseUpdateEntitlementModes);
        // Key for the first pass; each character is XORed with key ^ mask, e.g. 74 ^ 81 = 27 at
        // index 0.
        int key = 74;
        boolean secondPass = false;
        while (true) {
            // A data length of zero ends the loop before any substring is taken.
            if (dataLength == 0) break;
            // Starting from -1, the increment puts the first chunk at position 0; for later chunks
            // it steps over the length character.
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask repeats every seven characters and restarts with each chunk, because
                // index starts again at zero.
                switch (index % 7) {
                    case 0: {
                        mask = 81;
                        break;
                    }
                    case 1: {
                        mask = 92;
                        break;
                    }
                    case 2: {
                        mask = 96;
                        break;
                    }
                    case 3: {
                        mask = 60;
                        break;
                    }
                    case 4: {
                        mask = 108;
                        break;
                    }
                    case 5: {
                        mask = 109;
                        break;
                    }
                    default: {
                        mask = 63;
                        break;
                    }
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Chunks fill consecutive slots in order, and interning makes equal strings share one
            // instance.
            decrypted[count++] = new String(chars).intern();
            // After a chunk, the character at the new position gives the next chunk's length, so
            // the layout is chunk, length character, chunk, and so on.
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            // Running out of the second pass's data ends the loop; running out of the first pass's
            // data starts the second pass.
            if (secondPass) {
                break;
            }
            // The second pass starts with its own data, a first chunk length of 33 and key 12, and
            // keeps filling the slots after those of the first pass.
            data = "";
            dataLength = "".length();
            chunkLength = '!';
            position = -1;
            key = 12;
            secondPass = true;
        }
        encodedStrings = decrypted;
        decodedStrings = new String[22];
        // Must come after both tables are assigned, because decodeString reads encodedStrings and
        // writes decodedStrings.
        initialText = decodeString(17156, 1799);
    }

    /**
     * Returns the text for a slot, decoding it once and then caching it. The index XORed with
     * 17169 gives the slot, so 17169 gives slot 0 and 17176 gives slot 9. The first character
     * picks a seed, the key's low and high bytes minus that seed become the keys for even and odd
     * positions, and each key is then advanced using the character just decoded.
     */
    private static String decodeString(int index, int key) {
        int slot = (index ^ 17169) & 65535;
        if (decodedStrings[slot] != null) {
            return decodedStrings[slot];
        }
        char[] charArray = encodedStrings[slot].toCharArray();
        // An empty entry returns at once and is not cached.
        if (charArray.length == 0) return "";
        int seed;
        // Only the low byte of the first character selects the seed: cases cover 0 through 254,
        // and default covers 255.
        switch (charArray[0] & 255) {
            case 0: {
                seed = 94;
                break;
            }
            case 1: {
                seed = 92;
                break;
            }
            case 2: {
                seed = 54;
                break;
            }
            case 3: {
                seed = 60;
                break;
            }
            case 4: {
                seed = 12;
                break;
            }
            case 5: {
                seed = 76;
                break;
            }
            case 6: {
                seed = 4;
                break;
            }
            case 7: {
                seed = 42;
                break;
            }
            case 8: {
                seed = 58;
                break;
            }
            case 9: {
                seed = 125;
                break;
            }
            case 10: {
                seed = 229;
                break;
            }
            case 11: {
                seed = 43;
                break;
            }
            case 12: {
                seed = 0;
                break;
            }
            case 13: {
                seed = 239;
                break;
            }
            case 14: {
                seed = 113;
                break;
            }
            case 15: {
                seed = 89;
                break;
            }
            case 16: {
                seed = 159;
                break;
            }
            case 17: {
                seed = 173;
                break;
            }
            case 18: {
                seed = 78;
                break;
            }
            case 19: {
                seed = 114;
                break;
            }
            case 20: {
                seed = 148;
                break;
            }
            case 21: {
                seed = 46;
                break;
            }
            case 22: {
                seed = 170;
                break;
            }
            case 23: {
                seed = 124;
                break;
            }
            case 24: {
                seed = 97;
                break;
            }
            case 25: {
                seed = 139;
                break;
            }
            case 26: {
                seed = 140;
                break;
            }
            case 27: {
                seed = 3;
                break;
            }
            case 28: {
                seed = 15;
                break;
            }
            case 29: {
                seed = 208;
                break;
            }
            case 30: {
                seed = 145;
                break;
            }
            case 31: {
                seed = 234;
                break;
            }
            case 32: {
                seed = 212;
                break;
            }
            case 33: {
                seed = 189;
                break;
            }
            case 34: {
                seed = 214;
                break;
            }
            case 35: {
                seed = 14;
                break;
            }
            case 36: {
                seed = 246;
                break;
            }
            case 37: {
                seed = 213;
                break;
            }
            case 38: {
                seed = 203;
                break;
            }
            case 39: {
                seed = 180;
                break;
            }
            case 40: {
                seed = 102;
                break;
            }
            case 41: {
                seed = 53;
                break;
            }
            case 42: {
                seed = 50;
                break;
            }
            case 43: {
                seed = 169;
                break;
            }
            case 44: {
                seed = 176;
                break;
            }
            case 45: {
                seed = 70;
                break;
            }
            case 46: {
                seed = 144;
                break;
            }
            case 47: {
                seed = 245;
                break;
            }
            case 48: {
                seed = 157;
                break;
            }
            case 49: {
                seed = 218;
                break;
            }
            case 50: {
                seed = 240;
                break;
            }
            case 51: {
                seed = 7;
                break;
            }
            case 52: {
                seed = 235;
                break;
            }
            case 53: {
                seed = 49;
                break;
            }
            case 54: {
                seed = 182;
                break;
            }
            case 55: {
                seed = 207;
                break;
            }
            case 56: {
                seed = 90;
                break;
            }
            case 57: {
                seed = 103;
                break;
            }
            case 58: {
                seed = 24;
                break;
            }
            case 59: {
                seed = 156;
                break;
            }
            case 60: {
                seed = 27;
                break;
            }
            case 61: {
                seed = 83;
                break;
            }
            case 62: {
                seed = 38;
                break;
            }
            case 63: {
                seed = 80;
                break;
            }
            case 64: {
                seed = 10;
                break;
            }
            case 65: {
                seed = 39;
                break;
            }
            case 66: {
                seed = 196;
                break;
            }
            case 67: {
                seed = 188;
                break;
            }
            case 68: {
                seed = 136;
                break;
            }
            case 69: {
                seed = 137;
                break;
            }
            case 70: {
                seed = 100;
                break;
            }
            case 71: {
                seed = 197;
                break;
            }
            case 72: {
                seed = 52;
                break;
            }
            case 73: {
                seed = 1;
                break;
            }
            case 74: {
                seed = 30;
                break;
            }
            case 75: {
                seed = 98;
                break;
            }
            case 76: {
                seed = 174;
                break;
            }
            case 77: {
                seed = 121;
                break;
            }
            case 78: {
                seed = 165;
                break;
            }
            case 79: {
                seed = 228;
                break;
            }
            case 80: {
                seed = 171;
                break;
            }
            case 81: {
                seed = 101;
                break;
            }
            case 82: {
                seed = 253;
                break;
            }
            case 83: {
                seed = 179;
                break;
            }
            case 84: {
                seed = 117;
                break;
            }
            case 85: {
                seed = 206;
                break;
            }
            case 86: {
                seed = 19;
                break;
            }
            case 87: {
                seed = 123;
                break;
            }
            case 88: {
                seed = 155;
                break;
            }
            case 89: {
                seed = 130;
                break;
            }
            case 90: {
                seed = 56;
                break;
            }
            case 91: {
                seed = 143;
                break;
            }
            case 92: {
                seed = 183;
                break;
            }
            case 93: {
                seed = 199;
                break;
            }
            case 94: {
                seed = 45;
                break;
            }
            case 95: {
                seed = 172;
                break;
            }
            case 96: {
                seed = 119;
                break;
            }
            case 97: {
                seed = 185;
                break;
            }
            case 98: {
                seed = 81;
                break;
            }
            case 99: {
                seed = 248;
                break;
            }
            case 100: {
                seed = 226;
                break;
            }
            case 101: {
                seed = 6;
                break;
            }
            case 102: {
                seed = 168;
                break;
            }
            case 103: {
                seed = 67;
                break;
            }
            case 104: {
                seed = 247;
                break;
            }
            case 105: {
                seed = 211;
                break;
            }
            case 106: {
                seed = 152;
                break;
            }
            case 107: {
                seed = 132;
                break;
            }
            case 108: {
                seed = 175;
                break;
            }
            case 109: {
                seed = 224;
                break;
            }
            case 110: {
                seed = 177;
                break;
            }
            case 111: {
                seed = 115;
                break;
            }
            case 112: {
                seed = 110;
                break;
            }
            case 113: {
                seed = 163;
                break;
            }
            case 114: {
                seed = 104;
                break;
            }
            case 115: {
                seed = 74;
                break;
            }
            case 116: {
                seed = 134;
                break;
            }
            case 117: {
                seed = 191;
                break;
            }
            case 118: {
                seed = 72;
                break;
            }
            case 119: {
                seed = 28;
                break;
            }
            case 120: {
                seed = 233;
                break;
            }
            case 121: {
                seed = 238;
                break;
            }
            case 122: {
                seed = 160;
                break;
            }
            case 123: {
                seed = 37;
                break;
            }
            case 124: {
                seed = 164;
                break;
            }
            case 125: {
                seed = 220;
                break;
            }
            case 126: {
                seed = 93;
                break;
            }
            case 127: {
                seed = 41;
                break;
            }
            case 128: {
                seed = 88;
                break;
            }
            case 129: {
                seed = 186;
                break;
            }
            case 130: {
                seed = 120;
                break;
            }
            case 131: {
                seed = 122;
                break;
            }
            case 132: {
                seed = 73;
                break;
            }
            case 133: {
                seed = 219;
                break;
            }
            case 134: {
                seed = 241;
                break;
            }
            case 135: {
                seed = 167;
                break;
            }
            case 136: {
                seed = 147;
                break;
            }
            case 137: {
                seed = 65;
                break;
            }
            case 138: {
                seed = 21;
                break;
            }
            case 139: {
                seed = 236;
                break;
            }
            case 140: {
                seed = 77;
                break;
            }
            case 141: {
                seed = 153;
                break;
            }
            case 142: {
                seed = 116;
                break;
            }
            case 143: {
                seed = 128;
                break;
            }
            case 144: {
                seed = 61;
                break;
            }
            case 145: {
                seed = 242;
                break;
            }
            case 146: {
                seed = 82;
                break;
            }
            case 147: {
                seed = 133;
                break;
            }
            case 148: {
                seed = 18;
                break;
            }
            case 149: {
                seed = 62;
                break;
            }
            case 150: {
                seed = 193;
                break;
            }
            case 151: {
                seed = 127;
                break;
            }
            case 152: {
                seed = 105;
                break;
            }
            case 153: {
                seed = 254;
                break;
            }
            case 154: {
                seed = 154;
                break;
            }
            case 155: {
                seed = 13;
                break;
            }
            case 156: {
                seed = 118;
                break;
            }
            case 157: {
                seed = 210;
                break;
            }
            case 158: {
                seed = 232;
                break;
            }
            case 159: {
                seed = 162;
                break;
            }
            case 160: {
                seed = 9;
                break;
            }
            case 161: {
                seed = 249;
                break;
            }
            case 162: {
                seed = 63;
                break;
            }
            case 163: {
                seed = 223;
                break;
            }
            case 164: {
                seed = 5;
                break;
            }
            case 165: {
                seed = 2;
                break;
            }
            case 166: {
                seed = 66;
                break;
            }
            case 167: {
                seed = 16;
                break;
            }
            case 168: {
                seed = 135;
                break;
            }
            case 169: {
                seed = 17;
                break;
            }
            case 170: {
                seed = 227;
                break;
            }
            case 171: {
                seed = 141;
                break;
            }
            case 172: {
                seed = 161;
                break;
            }
            case 173: {
                seed = 22;
                break;
            }
            case 174: {
                seed = 237;
                break;
            }
            case 175: {
                seed = 48;
                break;
            }
            case 176: {
                seed = 187;
                break;
            }
            case 177: {
                seed = 166;
                break;
            }
            case 178: {
                seed = 126;
                break;
            }
            case 179: {
                seed = 40;
                break;
            }
            case 180: {
                seed = 57;
                break;
            }
            case 181: {
                seed = 129;
                break;
            }
            case 182: {
                seed = 47;
                break;
            }
            case 183: {
                seed = 225;
                break;
            }
            case 184: {
                seed = 25;
                break;
            }
            case 185: {
                seed = 209;
                break;
            }
            case 186: {
                seed = 86;
                break;
            }
            case 187: {
                seed = 109;
                break;
            }
            case 188: {
                seed = 158;
                break;
            }
            case 189: {
                seed = 243;
                break;
            }
            case 190: {
                seed = 87;
                break;
            }
            case 191: {
                seed = 26;
                break;
            }
            case 192: {
                seed = 184;
                break;
            }
            case 193: {
                seed = 64;
                break;
            }
            case 194: {
                seed = 108;
                break;
            }
            case 195: {
                seed = 192;
                break;
            }
            case 196: {
                seed = 149;
                break;
            }
            case 197: {
                seed = 204;
                break;
            }
            case 198: {
                seed = 32;
                break;
            }
            case 199: {
                seed = 190;
                break;
            }
            case 200: {
                seed = 151;
                break;
            }
            case 201: {
                seed = 99;
                break;
            }
            case 202: {
                seed = 44;
                break;
            }
            case 203: {
                seed = 181;
                break;
            }
            case 204: {
                seed = 95;
                break;
            }
            case 205: {
                seed = 231;
                break;
            }
            case 206: {
                seed = 215;
                break;
            }
            case 207: {
                seed = 69;
                break;
            }
            case 208: {
                seed = 107;
                break;
            }
            case 209: {
                seed = 222;
                break;
            }
            case 210: {
                seed = 146;
                break;
            }
            case 211: {
                seed = 200;
                break;
            }
            case 212: {
                seed = 255;
                break;
            }
            case 213: {
                seed = 112;
                break;
            }
            case 214: {
                seed = 36;
                break;
            }
            case 215: {
                seed = 202;
                break;
            }
            case 216: {
                seed = 8;
                break;
            }
            case 217: {
                seed = 75;
                break;
            }
            case 218: {
                seed = 35;
                break;
            }
            case 219: {
                seed = 85;
                break;
            }
            case 220: {
                seed = 11;
                break;
            }
            case 221: {
                seed = 201;
                break;
            }
            case 222: {
                seed = 178;
                break;
            }
            case 223: {
                seed = 216;
                break;
            }
            case 224: {
                seed = 250;
                break;
            }
            case 225: {
                seed = 106;
                break;
            }
            case 226: {
                seed = 252;
                break;
            }
            case 227: {
                seed = 79;
                break;
            }
            case 228: {
                seed = 33;
                break;
            }
            case 229: {
                seed = 31;
                break;
            }
            case 230: {
                seed = 138;
                break;
            }
            case 231: {
                seed = 198;
                break;
            }
            case 232: {
                seed = 194;
                break;
            }
            case 233: {
                seed = 23;
                break;
            }
            case 234: {
                seed = 20;
                break;
            }
            case 235: {
                seed = 71;
                break;
            }
            case 236: {
                seed = 230;
                break;
            }
            case 237: {
                seed = 55;
                break;
            }
            case 238: {
                seed = 251;
                break;
            }
            case 239: {
                seed = 91;
                break;
            }
            case 240: {
                seed = 205;
                break;
            }
            case 241: {
                seed = 221;
                break;
            }
            case 242: {
                seed = 244;
                break;
            }
            case 243: {
                seed = 29;
                break;
            }
            case 244: {
                seed = 217;
                break;
            }
            case 245: {
                seed = 195;
                break;
            }
            case 246: {
                seed = 96;
                break;
            }
            case 247: {
                seed = 34;
                break;
            }
            case 248: {
                seed = 68;
                break;
            }
            case 249: {
                seed = 142;
                break;
            }
            case 250: {
                seed = 150;
                break;
            }
            case 251: {
                seed = 84;
                break;
            }
            case 252: {
                seed = 111;
                break;
            }
            case 253: {
                seed = 51;
                break;
            }
            case 254: {
                seed = 131;
                break;
            }
            default: {
                seed = 59;
                break;
            }
        }
        // The difference wraps into 0 to 255; e.g. a low byte of 16 with seed 32 gives -16,
        // corrected to 240.
        int evenKey = (key & 255) - seed;
        if (evenKey < 0) {
            evenKey += 256;
        }
        // The high byte of the key is shifted down and wrapped the same way, giving the key for
        // odd positions.
        int oddKey = ((key & 65535) >>> 8) - seed;
        if (oddKey < 0) {
            oddKey += 256;
        }
        // Even and odd positions use separate key streams; the first character, which chose the
        // seed, is itself decoded with the even key.
        for (int position = 0; position < charArray.length; position++) {
            if (position % 2 == 0) {
                charArray[position] = (char) (charArray[position] ^ evenKey);
                // Rotates the 8-bit key right by three and mixes in the decoded character, so each
                // output depends on every earlier character of the same parity.
                evenKey = ((evenKey >>> 3 | evenKey << 5) ^ charArray[position]) & 255;
            } else {
                charArray[position] = (char) (charArray[position] ^ oddKey);
                oddKey = ((oddKey >>> 3 | oddKey << 5) ^ charArray[position]) & 255;
            }
        }
        // Interned and cached, so every later call for this slot returns the same instance.
        decodedStrings[slot] = new String(charArray).intern();
        return decodedStrings[slot];
    }
}
