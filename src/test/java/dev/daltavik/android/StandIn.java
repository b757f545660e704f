package dev.daltavik.android;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import release.ReleaseServer;

/**
 * A release folder for a test and the release stand-in (stubs/release) serving it on port 443.
 * Test JVMs of other work trees use the same port, so the port is held under a machine-wide lock
 * from construction to close, whether or not the server is up.
 */
final class StandIn implements AutoCloseable {
    final Path root;
    private final FileChannel lockFile;
    private final FileLock lock;
    private ReleaseServer server;

    StandIn() throws IOException {
        root = Files.createTempDirectory("releases");
        lockFile = FileChannel.open(Path.of(System.getProperty("java.io.tmpdir"), "release-stand-in-443.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        lock = lockFile.lock();
    }

    /** Writes root/rel and returns its path. */
    Path put(String rel, byte[] data) throws IOException {
        Path p = root.resolve(rel);
        Files.createDirectories(p.getParent());
        return Files.write(p, data);
    }

    StandIn up() throws Exception {
        server = new ReleaseServer(root, Path.of(System.getProperty("release.keystore")), 443);
        return this;
    }

    @Override
    public void close() throws IOException {
        if (server != null) server.close();
        lock.release();
        lockFile.close();
    }
}
