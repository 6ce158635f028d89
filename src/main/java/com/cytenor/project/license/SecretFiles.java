package com.cytenor.project.license;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/** Small files that hold secrets: bounded reads, and written once, readable by the owner only. */
final class SecretFiles {

    private SecretFiles() {
    }

    /**
     * @throws IOException when the file cannot be read or holds more than {@code maxBytes} bytes
     */
    static byte[] readBytes(Path path, int maxBytes) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            byte[] bytes = input.readNBytes(maxBytes);
            if (input.read() != -1) {
                throw new IOException("Secret file is larger than " + maxBytes + " bytes: " + path);
            }
            return bytes;
        }
    }

    /**
     * Creates the file with these bytes if it does not exist, readable and writable by the owner
     * only, and says whether the file holds exactly these bytes.
     */
    static boolean matches(Path path, byte[] bytes) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        FileAttribute<?>[] ownerOnly = path.getFileSystem().supportedFileAttributeViews().contains("posix")
                ? new FileAttribute<?>[] {PosixFilePermissions.asFileAttribute(
                        EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE))}
                : new FileAttribute<?>[0];
        try (SeekableByteChannel channel = Files.newByteChannel(path,
                Set.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE), ownerOnly)) {
            ByteBuffer content = ByteBuffer.wrap(bytes);
            while (content.hasRemaining()) {
                channel.write(content);
            }
        } catch (FileAlreadyExistsException exception) {
            // Another writer came first: its content decides.
        }
        try (InputStream input = Files.newInputStream(path)) {
            return Arrays.equals(input.readNBytes(bytes.length), bytes) && input.read() == -1;
        }
    }
}
