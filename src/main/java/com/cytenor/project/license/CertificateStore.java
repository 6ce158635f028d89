package com.cytenor.project.license;

import com.cytenor.project.export.SafeFileWriter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * One licence certificate file under the licence folder, and the ids of the certificates removed
 * from it. Certificates for an application version and the unversioned one live in
 * {@code certificates/}; the legacy file sits in the licence folder itself.
 */
final class CertificateStore {

    private static final String CERTIFICATE_FOLDER = "certificates";
    private static final String FILE_PREFIX = "certificate";
    private static final String FILE_SUFFIX = ".json";
    private static final String LEGACY_FILE = "license-certificate.json";
    private static final String REMOVED_SUFFIX = ".removed";
    private static final int MAX_CERTIFICATE_BYTES = 64 * 1024;

    private final Path root;
    private final Path path;
    private final ObjectMapper mapper;

    /** The legacy certificate file of the licence folder. */
    CertificateStore(Path root, ObjectMapper mapper) {
        this(root, root.resolve(LEGACY_FILE), mapper);
    }

    private CertificateStore(Path root, Path path, ObjectMapper mapper) {
        this.root = root.toAbsolutePath().normalize();
        this.path = path.toAbsolutePath().normalize();
        this.mapper = Objects.requireNonNull(mapper, "mapper");
    }

    /** The certificate file for one application version. */
    static CertificateStore create(Path root, ObjectMapper mapper, String applicationVersion) {
        return new CertificateStore(root, root.resolve(CERTIFICATE_FOLDER)
                .resolve(FILE_PREFIX + "-" + VersionNormalizer.normalize(applicationVersion) + FILE_SUFFIX), mapper);
    }

    /** The certificate file that no application version names. */
    static CertificateStore createUnversioned(Path root, ObjectMapper mapper) {
        return new CertificateStore(root, root.resolve(CERTIFICATE_FOLDER).resolve(FILE_PREFIX + FILE_SUFFIX), mapper);
    }

    Path getPath() {
        return path;
    }

    Optional<LicenseCertificate> read() throws IOException {
        if (!Files.isRegularFile(path)) {
            return Optional.empty();
        }
        return Optional.of(mapper.readValue(SecretFiles.readBytes(path, MAX_CERTIFICATE_BYTES), LicenseCertificate.class));
    }

    void write(LicenseCertificate certificate) throws IOException {
        byte[] json = mapper.writeValueAsBytes(Objects.requireNonNull(certificate, "certificate"));
        SafeFileWriter.write(path, temporary -> Files.write(temporary, json));
    }

    void delete() throws IOException {
        Files.deleteIfExists(path);
    }

    /** The certificate stores found under the licence folder: the legacy file and every certificate file. */
    List<CertificateStore> list() throws IOException {
        List<CertificateStore> stores = new ArrayList<>();
        Path legacy = root.resolve(LEGACY_FILE);
        if (Files.isRegularFile(legacy)) {
            stores.add(new CertificateStore(root, legacy, mapper));
        }
        Path folder = root.resolve(CERTIFICATE_FOLDER);
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                files.filter(file -> {
                    String name = file.getFileName().toString();
                    return name.startsWith(FILE_PREFIX) && name.endsWith(FILE_SUFFIX) && Files.isRegularFile(file);
                }).sorted().forEach(file -> stores.add(new CertificateStore(root, file, mapper)));
            }
        }
        return List.copyOf(stores);
    }

    /** Whether the certificate with this id was removed from this store. */
    boolean contains(UUID certificateId) {
        Path removed = removedIdsPath();
        if (!Files.isRegularFile(removed)) {
            return false;
        }
        try {
            return Files.readAllLines(removed, StandardCharsets.UTF_8).contains(certificateId.toString());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Records that the certificate with this id was removed from this store. */
    void remove(UUID certificateId) throws IOException {
        if (!contains(certificateId)) {
            Files.createDirectories(path.getParent());
            Files.writeString(removedIdsPath(), certificateId + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    private Path removedIdsPath() {
        return path.resolveSibling(path.getFileName() + REMOVED_SUFFIX);
    }
}
