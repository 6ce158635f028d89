package com.cytenor.project.archive;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

/**
 * Thread-safe ownership point for the current project document, its path and
 * its dirty state.
 */
public final class DocumentSession {
    private final Object lock = new Object();
    private final CopyOnWriteArrayList<Consumer<Boolean>> listeners = new CopyOnWriteArrayList<>();
    private ProjectDocument document;
    private Path path;
    private boolean dirty;
    private static final String[] STRINGS;

    // Builds the encoded string table used by this class.
    static {
        String[] table = new String[8];
        java.util.Arrays.fill(table, "");
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0007';
        int index = -1;
        outer:
        while (true) {
            if (packedLength == 0) { STRINGS = table; break; }
            int key = 120;
            index++;
            String chunk = packed.substring(index, index + chunkLength);
            int stage = -1;
            while (true) {
                String decoded = decode(key, toChars(chunk));
                switch (stage) {
                    case 0:
                        table[count++] = decoded;
                        if ((index += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(index);
                            break;
                        }
                        STRINGS = table;
                        break outer;
                    default:
                        table[count++] = decoded;
                        if ((index += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(index);
                            continue outer;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\r';
                        index = -1;
                        break;
                }
                key = 48;
                index++;
                chunk = packed.substring(index, index + chunkLength);
                stage = 0;
            }
        }
    }

    public DocumentSession(ProjectDocument document) {
        this.document = Objects.requireNonNull(document, STRINGS[0]);
    }

    public ProjectDocument getDocument() {
        synchronized (lock) {
            return document;
        }
    }

    public Optional<Path> getPath() {
        synchronized (lock) {
            return Optional.ofNullable(path);
        }
    }

    public boolean isDirty() {
        synchronized (lock) {
            return dirty;
        }
    }

    public void markDirty() {
        boolean changed = false;
        synchronized (lock) {
            if (!dirty) {
                dirty = true;
                changed = true;
            }
        }
        if (changed) {
            notifyListeners(true);
        }
    }

    public ProjectDocument updateDocument(UnaryOperator<ProjectDocument> update) {
        Objects.requireNonNull(update, STRINGS[1]);
        ProjectDocument next;
        boolean changed = false;
        synchronized (lock) {
            next = Objects.requireNonNull(update.apply(document), STRINGS[2]);
            if (next != document) {
                document = next;
                if (!dirty) {
                    dirty = true;
                    changed = true;
                }
            }
        }
        if (changed) {
            notifyListeners(true);
        }
        return next;
    }

    /** Installs a document as the current clean baseline. */
    public void replaceDocument(ProjectDocument document, Path path) {
        Objects.requireNonNull(document, STRINGS[3]);
        boolean notify;
        synchronized (lock) {
            this.document = document;
            this.path = path == null ? null : path.toAbsolutePath().normalize();
            notify = dirty;
            dirty = false;
        }
        if (notify) {
            notifyListeners(false);
        }
    }

    public void changePath(Path path) {
        Objects.requireNonNull(path, STRINGS[4]);
        boolean notify;
        synchronized (lock) {
            this.path = path.toAbsolutePath().normalize();
            notify = dirty;
            dirty = false;
        }
        if (notify) {
            notifyListeners(false);
        }
    }

    public void clearDirty() {
        boolean notify;
        synchronized (lock) {
            notify = dirty;
            dirty = false;
        }
        if (notify) {
            notifyListeners(false);
        }
    }

    /**
     * Completes a save to the given path only if the given document is still
     * the current one.
     *
     * @return false when the current document is no longer the written one
     */
    public boolean saveAsIfCurrent(Path path, ProjectDocument writtenDocument) {
        Objects.requireNonNull(path, STRINGS[5]);
        Objects.requireNonNull(writtenDocument, STRINGS[6]);
        boolean notify;
        synchronized (lock) {
            if (document != writtenDocument) {
                return false;
            }
            this.path = path.toAbsolutePath().normalize();
            notify = dirty;
            dirty = false;
        }
        if (notify) {
            notifyListeners(false);
        }
        return true;
    }

    public AutoCloseable addListener(Consumer<Boolean> listener) {
        listeners.add(Objects.requireNonNull(listener, STRINGS[7]));
        return () -> listeners.remove(listener);
    }

    private void notifyListeners(boolean dirtyValue) {
        listeners.forEach(listener -> listener.accept(dirtyValue));
    }

    private static char[] toChars(String chunk) {
        char[] chars = chunk.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x53;
        }
        return chars;
    }

    private static String decode(int key, char[] chars) {
        for (int position = 0; position < chars.length; position++) {
            int mask;
            switch (position % 7) {
                case 0:
                    mask = 41;
                    break;
                case 1:
                    mask = 19;
                    break;
                case 2:
                    mask = 92;
                    break;
                case 3:
                    mask = 93;
                    break;
                case 4:
                    mask = 32;
                    break;
                case 5:
                    mask = 31;
                    break;
                default:
                    mask = 83;
                    break;
            }
            chars[position] = (char) (chars[position] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
