package de.dn.synapse.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Each job of the Git app as a user does it in the host's window, through the app that GitModule installed. */
class GitAppTest extends HostTest {

    /** The line of the window with the test id, as the host last showed it. */
    private static String line(List<String> window, String testId) {
        List<String> found = window.stream().filter(line -> line.startsWith(testId + ": ")).toList();
        return found.get(found.size() - 1).substring(testId.length() + 2);
    }

    /** A repository p in anna's home with one commit and one new file; the app is open at it. */
    private List<String> openProject() throws Exception {
        project();
        Files.writeString(home("p/b.txt"), "b\n");
        return type("open git /home/anna/p");
    }

    @Test
    void opensAtTheHomeOrAtTheGivenFolder() throws Exception {
        List<String> window = type("open git");
        assertEquals("=== Git – anna ===", window.get(0));
        assertEquals("Lese /home/anna …", line(window.subList(0, 4), "git-state"));
        assertEquals("/home/anna steht noch nicht unter Versionsverwaltung.", line(window, "git-state"));
        assertTrue(openProject().contains("=== Git – p ==="));
    }

    @Test
    void createsARepositoryAndReloads() throws Exception {
        type("open git");
        List<String> window = type("click git-init");
        assertTrue(Files.isDirectory(home(".git")));
        assertEquals("[git] Repository angelegt.", line(window, "git-output"));
        assertEquals("Branch main · kein Server eingetragen · nichts geändert", line(window, "git-state"));
        assertTrue(window.contains("git-log: Noch keine Commits."));
    }

    @Test
    void showsTheStateAndTheChangedFiles() throws Exception {
        List<String> window = openProject();
        assertEquals("Branch main · kein Server eingetragen · 1 Änderung(en)", line(window, "git-state"));
        assertTrue(window.contains("git-files: b.txt | unversioniert"));
        assertEquals("[Commit (alle Änderungen)]", line(window, "git-commit"));
    }

    @Test
    void commitsAllChangesWithTheTypedMessage() throws Exception {
        openProject();
        List<String> window = type("type git-message   ", "click git-commit");
        assertTrue(window.contains("Warnung: Bitte kurz beschreiben, was sich geändert hat."));
        assertFalse(window.stream().anyMatch(line -> line.startsWith("git-output")));
        window = type("type git-message Datei b", "click git-commit");
        assertTrue(line(window, "git-output").matches("\\[git] Commit [0-9a-f]{7} angelegt."));
        assertEquals("Branch main · kein Server eingetragen · nichts geändert", line(window, "git-state"));
        assertEquals("[Commit (alle Änderungen)] (gesperrt)", line(window, "git-commit"));
        assertTrue(window.contains("git-files: Keine Änderungen seit dem letzten Commit."));
    }

    @Test
    void setsTheServerPushesAndPulls() throws Exception {
        String server = server("server.git");
        openProject();
        List<String> window = type("type git-origin " + server, "click git-origin-save");
        assertEquals("[Push]", line(window, "git-push"));
        assertEquals("Branch main · noch nicht übertragen · 1 Änderung(en)", line(window, "git-state"));
        window = type("click git-push");
        assertTrue(window.contains("git-output: Writing objects: fertig (3)"), window.toString());
        assertEquals("[git] main: übertragen", line(window, "git-output"));
        assertEquals("Branch main · 0 zu übertragen, 0 auf dem Server neu · 1 Änderung(en)", line(window, "git-state"));

        type("cd /home/anna", "git clone " + server + " b", "cd b");
        Files.writeString(home("b/c.txt"), "c\n");
        type("git add c.txt", "git commit -m c", "git push");
        window = type("click git-pull");
        assertEquals("[git] vorgespult auf den Stand des Servers", line(window, "git-output"));
        assertTrue(Files.exists(home("p/c.txt")));
    }

    @Test
    void listsTheHistoryNewestFirst() throws Exception {
        openProject();
        List<String> window = type("type git-message zweiter\nmehr", "click git-commit");
        List<String> history = window.stream().filter(line -> line.startsWith("git-log: ")).toList();
        assertEquals("git-log: Commit | Wann | Wer | Nachricht", history.get(history.size() - 3));
        assertTrue(history.get(history.size() - 2).matches("git-log: [0-9a-f]{7} \\| \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d \\| anna \\| zweiter"));
        assertTrue(history.get(history.size() - 1).endsWith(" | anna | start"));
    }

    @Test
    void switchesToAnotherFolder() throws Exception {
        openProject();
        type("open git");
        List<String> window = type("type git-folder p", "click git-open");
        assertTrue(window.lastIndexOf("=== Git – p ===") > window.lastIndexOf("=== Git – anna ==="));
        assertEquals("Ordner [/home/anna/p]", line(window, "git-folder"));
        assertEquals("Branch main · kein Server eingetragen · 1 Änderung(en)", line(window, "git-state"));
        window = type("type git-folder /home", "click git-open");
        assertTrue(window.contains("=== Git – home ==="));
    }

    @Test
    void refusesFoldersWithoutTheRight() throws Exception {
        Files.createDirectories(data.resolve("srv/p"));
        assertEquals("Fehler: Kein Zugriff: anna darf /srv/p nicht lesen.", line(type("open git /srv/p"), "git-state"));
        host.kernel().registry().put("rights/anna/read", "/srv");
        List<String> window = type("open git /srv/p", "click git-init");
        assertEquals("[git] Repository anlegen fehlgeschlagen: Kein Zugriff: anna darf /srv/p nicht ändern.",
                line(window, "git-output"));
        assertFalse(Files.exists(data.resolve("srv/p/.git")));
    }
}
