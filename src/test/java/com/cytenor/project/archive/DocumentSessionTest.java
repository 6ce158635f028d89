/*
 * Checks the editing session around a project document, and the document's own rules. The session
 * tracks whether it is dirty and where it was saved, tells listeners each time the dirty state
 * changes, and only turns clean when the document saved is still the current one. The document
 * keeps its dataset attachment fields consistent and returns itself when a change would alter
 * nothing.
 */
package com.cytenor.project.archive;

import com.cytenor.TestData;
import com.cytenor.domain.dataset.DatasetFingerprint;
import com.cytenor.domain.dataset.DatasetSnapshot;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DocumentSessionTest {

    @Test
    void sessionTracksEditsSavesAndListeners() throws Exception {
        DocumentSession session = new DocumentSession(ProjectDocument.empty("Draft"));
        List<Boolean> changes = new ArrayList<>();
        // The listener receives the new dirty flag only when that flag changes, as the expected
        // list further down shows.
        AutoCloseable subscription = session.addListener(changes::add);

        ProjectDocument renamed = session.updateDocument(document -> document.renamed("Project"));
        // Renaming to the name the document already has adds no second notification.
        session.updateDocument(document -> document.renamed("Project"));
        assertTrue(session.isDirty());
        assertEquals("Project", session.getDocument().name());

        // The exact instance returned by the rename is still current, so the save counts: the
        // session turns clean and keeps the path in absolute form.
        assertTrue(session.saveAsIfCurrent(Path.of("project.cyt"), renamed));
        assertFalse(session.isDirty());
        assertEquals(Path.of("project.cyt").toAbsolutePath(), session.getPath().orElseThrow());

        session.markDirty();
        session.changePath(Path.of("other.cyt"));
        session.replaceDocument(ProjectDocument.empty("Opened"), null);
        // Replacing the document with a null path leaves the session without a path.
        assertEquals(Optional.empty(), session.getPath());
        // Four events: dirty on rename, clean on save, dirty on markDirty, clean on replace; the
        // repeated rename and changePath add none.
        assertEquals(List.of(true, false, true, false), changes);

        // After the subscription closes, the listener receives nothing more.
        subscription.close();
        session.markDirty();
        assertEquals(4, changes.size());
    }

    @Test
    void saveOfAnOlderDocumentDoesNotCleanANewerOne() {
        DocumentSession session = new DocumentSession(ProjectDocument.empty("Draft"));
        // written is the document right after the rename; the settings change that follows makes a
        // newer document current.
        ProjectDocument written = session.updateDocument(document -> document.renamed("Saved"));
        session.updateDocument(document -> document.withSearchSettings(
                JsonNodeFactory.instance.objectNode().put("maxComplexity", 12)));

        // Saving the older instance returns false, leaves the session dirty and does not record
        // the path.
        assertFalse(session.saveAsIfCurrent(Path.of("project.cyt"), written));
        assertTrue(session.isDirty());
        assertEquals(Optional.empty(), session.getPath());
    }

    @Test
    void attachmentRulesHoldForEveryChange() {
        ProjectDocument empty = ProjectDocument.empty("Project");
        DatasetSnapshot snapshot = TestData.snapshot(List.of("x"), new double[] {1, 2});
        DatasetFingerprint fingerprint = snapshot.fingerprint();

        // Embedding sets EMBEDDED, and embedding the same snapshot again returns the same
        // instance.
        ProjectDocument embedded = empty.withEmbeddedDataset(snapshot);
        assertEquals(DatasetAttachment.EMBEDDED, embedded.datasetAttachment());
        assertSame(embedded, embedded.withEmbeddedDataset(snapshot));

        // A reference drops the embedded data and normalises its path, so data/../data.csv becomes
        // data.csv and the equivalent call afterwards returns the same instance.
        ProjectDocument referenced = embedded.withReferencedDataset(Path.of("data/../data.csv"), fingerprint);
        assertEquals(DatasetAttachment.REFERENCE, referenced.datasetAttachment());
        assertEquals(Optional.empty(), referenced.dataset());
        assertEquals(Path.of("data.csv"), referenced.datasetReference().orElseThrow());
        assertSame(referenced, referenced.withReferencedDataset(Path.of("data.csv"), fingerprint));

        // Detaching clears both the reference and its fingerprint.
        ProjectDocument detached = referenced.withoutDataset();
        assertEquals(DatasetAttachment.NONE, detached.datasetAttachment());
        assertEquals(Optional.empty(), detached.referenceFingerprint());
        assertSame(detached, detached.withoutDataset());
        // A rename to the current name with spaces around it returns the same instance, so names
        // are stripped before they are compared.
        assertSame(empty, empty.renamed("  Project "));

        Instant now = Instant.now();
        // Construction itself refuses inconsistent states: NONE with a dataset, EMBEDDED without
        // one, REFERENCE without a fingerprint, and a modification time before creation.
        assertThrows(IllegalArgumentException.class, () -> copy(empty, DatasetAttachment.NONE,
                Optional.of(snapshot), Optional.empty(), Optional.empty(), now));
        assertThrows(IllegalArgumentException.class, () -> copy(empty, DatasetAttachment.EMBEDDED,
                Optional.empty(), Optional.empty(), Optional.empty(), now));
        assertThrows(IllegalArgumentException.class, () -> copy(empty, DatasetAttachment.REFERENCE,
                Optional.empty(), Optional.of(Path.of("data.csv")), Optional.empty(), now));
        assertThrows(IllegalArgumentException.class, () -> copy(empty, DatasetAttachment.NONE,
                Optional.empty(), Optional.empty(), Optional.empty(), empty.createdAt().minusSeconds(1)));
        // A blank name is refused.
        assertThrows(IllegalArgumentException.class, () -> empty.renamed(" "));
    }

    /**
     * Rebuilds the document, replacing only the attachment fields and the modification time and
     * keeping every other component.
     */
    private static ProjectDocument copy(ProjectDocument document, DatasetAttachment attachment,
            Optional<DatasetSnapshot> dataset, Optional<Path> reference, Optional<DatasetFingerprint> fingerprint,
            Instant modifiedAt) {
        return new ProjectDocument(document.id(), document.name(), document.createdAt(), modifiedAt, attachment,
                dataset, reference, fingerprint, document.searchSettings(), document.solutions(), document.layout(),
                document.checkpoint());
    }
}
