package de.dn.synapse.vfs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

/**
 * Stand-in for the host's virtual file system: absolute virtual paths ("/home/anna") under one
 * folder of this machine. All of it is local, so every path has a host path.
 */
public final class Vfs {

    private final Path root;

    public Vfs(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    /** The path resolved against the base: absolute and with ".", ".." and empty parts resolved. */
    public static String resolve(String base, String path) {
        Deque<String> parts = new ArrayDeque<>();
        String joined = path.startsWith("/") ? path : base + "/" + path;
        for (String part : joined.split("/")) {
            if (part.equals("..")) {
                parts.pollLast();
            } else if (!part.isEmpty() && !part.equals(".")) {
                parts.addLast(part);
            }
        }
        return "/" + String.join("/", parts);
    }

    /** The last part of the path, or "/" for the root. */
    public static String name(String path) {
        String resolved = resolve("/", path);
        return resolved.equals("/") ? "/" : resolved.substring(resolved.lastIndexOf('/') + 1);
    }

    /** The user's home, /home/<user>, created when missing. */
    public String ensureHome(String user) {
        String home = resolve("/home", user);
        try {
            mkdirs(home);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return home;
    }

    public Optional<Path> hostPath(String path) {
        return Optional.of(root.resolve(resolve("/", path).substring(1)));
    }

    /** What is at the path, or empty where nothing is. */
    public Optional<BasicFileAttributes> stat(String path) throws IOException {
        Path host = hostPath(path).orElseThrow();
        return Files.exists(host)
                ? Optional.of(Files.readAttributes(host, BasicFileAttributes.class)) : Optional.empty();
    }

    public void mkdirs(String path) throws IOException {
        Files.createDirectories(hostPath(path).orElseThrow());
    }
}
