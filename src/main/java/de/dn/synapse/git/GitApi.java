/*
 * Declares the Git operations the app relies on and the values they return. Each operation takes a
 * local folder path. Status carries the branch, the changed files and the ahead/behind counts.
 * Commit is one log entry. Progress pairs a sink for live transfer output with a cancellation
 * check polled during push, pull and clone.
 */
package de.dn.synapse.git;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public interface GitApi {

    Path repository(Path folder);

    void init(Path folder) throws IOException;

    Path clone(String uri, Path folder, String user, Progress progress) throws IOException;

    Status status(Path repository) throws IOException;

    /** Commits and returns the new commit id. */
    String commit(Path repository, String message, String user, boolean stageAll) throws IOException;

    List<Commit> log(Path repository, int limit) throws IOException;
    String diff(Path repository) throws IOException;

    String push(Path repository, String user, Progress progress) throws IOException;
    String pull(Path repository, String user, Progress progress) throws IOException;

    String origin(Path repository) throws IOException;
    void origin(Path repository, String url) throws IOException;

    /**
     * clean is true only when there are no file entries; GitApp reads a negative ahead as meaning
     * no tracking information is available.
     */
    record Status(String branch, List<FileStatus> files, int ahead, int behind) {
        public boolean clean() { return files.isEmpty(); }
    }

    record FileStatus(String path, String state) {}

    record Commit(String id, String shortId, String author, String email, long time, String message) {}

    /** Live output of transfers + a way back out. */
    record Progress(Consumer<String> lines, BooleanSupplier cancelled) {
        /**
         * Discards every output line and never reports cancellation.
         */
        public static Progress quiet() { return new Progress(line -> {}, () -> false); }
    }
}
