package de.dn.synapse.git;

import de.dn.synapse.host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in host with the Git module over a temporary data folder, for the user anna. */
abstract class HostTest {

    @TempDir
    Path data;
    Host host;
    private final List<String> printed = Collections.synchronizedList(new ArrayList<>());

    @BeforeEach
    void boot() {
        host = new Host("anna", data, printed::add);
    }

    @AfterEach
    void shutDown() {
        host.stop();
    }

    /** Runs the typed lines, as a user types them, and returns what they printed. */
    List<String> type(String... lines) throws InterruptedException {
        printed.clear();
        for (String line : lines) {
            host.run(line);
        }
        return List.copyOf(printed);
    }

    /** The folder on this machine for a path below anna's home. */
    Path home(String path) {
        return data.resolve("home/anna").resolve(path);
    }

    /** A repository p in anna's home with a.txt committed; the shell is in it. */
    void project() throws Exception {
        type("git init p", "cd p");
        Files.writeString(home("p/a.txt"), "eins\n");
        type("git add a.txt", "git commit -m start");
    }

    /** An empty bare repository on this machine, as a server; returns its address. */
    String server(String name) throws Exception {
        Path folder = data.resolve(name);
        Git.init().setBare(true).setInitialBranch("main").setDirectory(folder.toFile()).call().close();
        return folder.toString();
    }
}
