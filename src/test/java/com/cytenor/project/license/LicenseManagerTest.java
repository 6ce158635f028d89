/*
 * Tests LicenseManager and CertificateStore against a temporary root. The manager is wired with
 * stub activation and deactivation services that always answer success, the real verifier and a
 * direct executor. The test expects every state it publishes to stay locked. The store test covers
 * the version-based file path, reads across versioned, unversioned and legacy stores, and a
 * per-store record of removed certificate ids.
 */
package com.cytenor.project.license;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseManagerTest {

    /**
     * One fixed certificate, with opaque field strings, shared by every stub and store in this
     * class.
     */
    private static final LicenseCertificate CERTIFICATE =
            new LicenseCertificate("ES256", "key-1", "eyJzY2hlbWFWZXJzaW9uIjozfQ", "c2lnbmF0dXJl");

    private final ObjectMapper mapper = JsonMapper.builder().build();

    @TempDir
    Path root;

    @Test
    void licenceStaysLockedWhateverTheServiceAnswers() throws Exception {
        CertificateStore store = CertificateStore.create(root, mapper, "1.0.0");
        store.write(CERTIFICATE);
        // Both services answer success at once, so any lock must come from local checks rather
        // than a refusal by the service.
        Activator activator = (key, identity, deviceName) ->
                CompletableFuture.completedFuture(new LicenseActivation(CERTIFICATE, Instant.now()));
        Deactivator deactivator = (certificateId, identity) ->
                CompletableFuture.completedFuture(new LicenseDeactivation(Instant.now()));
        LicenseManager manager = new LicenseManager(activator, deactivator, new LicenseCertificateVerifier(),
                new InstallationIdentityStore(root), store, Runnable::run, Clock.systemUTC(), "1.0.0");
        List<LicenseState> seen = new CopyOnWriteArrayList<>();
        manager.subscribe(seen::add);

        assertFalse(manager.refreshAsync().join().isUnlocked());
        // handle falls back to the manager's own evaluated state if activation fails, so the
        // assertions hold whether activate fails or succeeds.
        LicenseState afterActivation = manager.activate("ABCD-EFGH", "laptop")
                .handle((state, failure) -> state == null ? manager.evaluateState() : state).join();

        assertFalse(afterActivation.isUnlocked());
        assertFalse(manager.isUnlocked());
        assertFalse(manager.isLicensed());
        assertEquals(Optional.empty(), manager.getUpdatesThrough());
        // The subscriber receives at least two states, from the refresh and the activation, and
        // none of them is unlocked.
        assertTrue(seen.size() >= 2);
        assertTrue(seen.stream().noneMatch(LicenseState::isUnlocked));
        // With no accepted licence, deactivate returns a future that has already failed.
        assertTrue(manager.deactivate().isCompletedExceptionally());
    }

    @Test
    void certificateStoresKeepTheirFilesAndRemovedIds() throws Exception {
        CertificateStore versioned = CertificateStore.create(root, mapper, "v01.2");
        CertificateStore unversioned = CertificateStore.createUnversioned(root, mapper);
        CertificateStore legacy = new CertificateStore(root, mapper);
        versioned.write(CERTIFICATE);
        legacy.write(CERTIFICATE);

        assertEquals(Optional.of(CERTIFICATE), versioned.read());
        assertEquals(Optional.empty(), unversioned.read());
        // A version label of v01.2 maps to the same path as 1.2.0.
        assertEquals(versioned.getPath(), CertificateStore.create(root, mapper, "1.2.0").getPath());
        // list returns the legacy file and then the versioned file; the unversioned store wrote
        // nothing, so it does not appear.
        assertEquals(List.of(legacy.getPath(), versioned.getPath()),
                versioned.list().stream().map(CertificateStore::getPath).toList());

        UUID removed = UUID.randomUUID();
        assertFalse(versioned.contains(removed));
        // Removing the same id twice is allowed. The id is then recorded in the versioned store
        // but not in the legacy one.
        versioned.remove(removed);
        versioned.remove(removed);
        assertTrue(versioned.contains(removed));
        assertFalse(legacy.contains(removed));

        // delete removes the stored certificate, so read is empty again.
        versioned.delete();
        assertEquals(Optional.empty(), versioned.read());
    }
}
