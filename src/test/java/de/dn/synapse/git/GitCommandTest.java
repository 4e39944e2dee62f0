package de.dn.synapse.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;

/** Each subcommand as a user types it in the host's shell, through the command that GitModule registered. */
class GitCommandTest extends HostTest {

    @Test
    void helpAndUnknownSubcommand() throws Exception {
        List<String> out = type("git", "git frobnicate", "git help");
        assertEquals("Git in Synapse (JGit – kein Git auf dem Rechner nötig). Im aktuellen Ordner:", out.get(0));
        assertTrue(out.contains("Unbekannter git-Befehl 'frobnicate' – 'git help' zeigt alle."));
        assertEquals(2, out.stream().filter(line -> line.startsWith("Git in Synapse")).count());
    }

    @Test
    void initCreatesTheFolderAndARepositoryOnMain() throws Exception {
        assertEquals(List.of("Leeres Git-Repository angelegt in /home/anna/neu/p"), type("git init neu/p"));
        assertEquals(List.of("Branch main", "Nichts geändert."), type("cd neu/p", "git status"));
    }

    @Test
    void cloneNamesTheFolderAfterTheAddressAndRefusesAFullTarget() throws Exception {
        String server = server("notes.git");
        project();
        type("git remote add origin " + server, "git push", "cd /home/anna");
        assertTrue(type("git clone " + server).contains("Fertig: /home/anna/notes"));
        assertTrue(Files.exists(home("notes/a.txt")));
        assertTrue(type("git clone file://" + server + " kopie").contains("Fertig: /home/anna/kopie"));
        assertTrue(type("git clone " + server + " kopie").contains("Der Zielordner ist nicht leer: kopie"));
        assertEquals(List.of("Aufruf: git clone <adresse> [ordner]"), type("git clone"));
    }

    @Test
    void statusNamesEachFileWithItsState() throws Exception {
        project();
        Files.writeString(home("p/a.txt"), "zwei\n");
        Files.writeString(home("p/b.txt"), "neu\n");
        Files.writeString(home("p/c.txt"), "neu\n");
        type("git add c.txt");
        List<String> out = type("git status");
        assertEquals("Branch main", out.get(0));
        assertTrue(out.get(1).matches(" +geändert +a.txt"), out.get(1));
        assertTrue(out.get(2).matches(" +unversioniert +b.txt"), out.get(2));
        assertTrue(out.get(3).matches(" +neu +c.txt"), out.get(3));
    }

    @Test
    void addWorksFromASubfolderAndStagesDeletions() throws Exception {
        type("git init p", "cd p");
        Files.createDirectories(home("p/sub"));
        Files.writeString(home("p/sub/a.txt"), "a\n");
        Files.writeString(home("p/weg.txt"), "weg\n");
        type("git add .", "git commit -m start");
        Files.writeString(home("p/sub/a.txt"), "b\n");
        Files.delete(home("p/weg.txt"));
        List<String> out = type("cd sub", "git add a.txt", "git status");
        assertTrue(out.get(1).matches(" +geändert \\(vorgemerkt\\) +sub/a.txt"), out.get(1));
        assertTrue(out.get(2).matches(" +fehlt +weg.txt"), out.get(2));
        out = type("git add ..", "git status");
        assertTrue(out.get(2).matches(" +gelöscht +weg.txt"), out.get(2));
        assertEquals(List.of("Aufruf: git add <pfad…> (\".\" = alles)"), type("git add"));
    }

    @Test
    void commitFormsAndWhatItRefuses() throws Exception {
        project();
        Files.writeString(home("p/a.txt"), "zwei\n");
        assertEquals(List.of("Nichts zu committen – keine vorgemerkten Änderungen (git add …, oder commit -a)."),
                type("git commit -m \"nichts vorgemerkt\""));
        assertTrue(type("git commit -a -m \"zweite Zeile\"").get(0).matches("\\[[0-9a-f]{7}] zweite Zeile"));
        Files.writeString(home("p/a.txt"), "drei\n");
        assertTrue(type("git commit -am \"dritte\nmehr\"").get(0).matches("\\[[0-9a-f]{7}] dritte"));
        assertEquals(List.of("Aufruf: git commit [-a] -m \"Nachricht\""), type("git commit -a"));
    }

    @Test
    void logShowsTheNewestFirst() throws Exception {
        assertEquals(List.of("Noch keine Commits."), type("git init p", "cd p", "git log").subList(1, 2));
        Files.writeString(home("p/a.txt"), "eins\n");
        type("git commit -am erster");
        Files.writeString(home("p/a.txt"), "zwei\n");
        type("git commit -am \"zweiter\nmehr\"");
        List<String> out = type("git log");
        assertEquals(2, out.size());
        assertTrue(out.get(0).matches("[0-9a-f]{7}  \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d  anna  zweiter"), out.get(0));
        assertTrue(out.get(1).endsWith("  erster"));
        assertEquals(1, type("git log -n 1").size());
    }

    @Test
    void diffShowsTheChangesSinceTheLastCommit() throws Exception {
        project();
        assertEquals(List.of("Keine Änderungen seit dem letzten Commit."), type("git diff"));
        Files.writeString(home("p/a.txt"), "zwei\n");
        List<String> out = type("git diff");
        assertTrue(out.contains("-eins") && out.contains("+zwei"), out.toString());
    }

    @Test
    void branchCheckoutAndSwitch() throws Exception {
        project();
        assertEquals(List.of("Branch neu angelegt."), type("git branch neu"));
        assertEquals(List.of("* main", "  neu"), type("git branch"));
        assertEquals(List.of("Jetzt auf neu."), type("git checkout neu"));
        type("git checkout -b zwei", "git switch -c drei");
        assertEquals(List.of("* drei", "  main", "  neu", "  zwei"), type("git branch"));
        assertEquals(List.of("Jetzt auf main."), type("git switch main"));
        assertEquals(List.of("Aufruf: git checkout [-b] <branch>"), type("git checkout -b"));
    }

    @Test
    void remoteListsAddsAndSetsTheAddress() throws Exception {
        project();
        assertEquals(List.of("Kein Server eingetragen (git remote add origin <adresse>)."), type("git remote"));
        assertEquals(List.of("Server origin = https://example.org/p.git"),
                type("git remote add origin https://example.org/p.git"));
        assertEquals(List.of("Keine gültige Adresse: "), type("git remote add kaputt \"\""));
        assertEquals(List.of("origin = https://example.org/q.git"), type("git remote set-url origin https://example.org/q.git"));
        assertEquals(List.of("origin\thttps://example.org/q.git"), type("git remote -v"));
        assertEquals(List.of("Aufruf: git remote [-v] | add <name> <adresse> | set-url origin <adresse>"),
                type("git remote set-url"));
    }

    @Test
    void pushSetsTheUpstreamAndPullFastForwardsOrNamesConflicts() throws Exception {
        String server = server("server.git");
        project();
        assertTrue(type("git remote add origin " + server, "git push").contains("main: übertragen"));
        assertEquals("Branch main – auf dem Stand des Servers", type("git status").get(0));
        type("cd /home/anna", "git clone " + server + " b", "cd /home/anna/p");
        Files.writeString(home("p/a.txt"), "von p\n");
        type("git commit -am p");
        assertEquals("Branch main – 1 zu übertragen, 0 auf dem Server neu", type("git status").get(0));
        type("git push", "cd /home/anna/b");
        assertTrue(type("git pull").contains("vorgespult auf den Stand des Servers"));
        assertEquals("von p\n", Files.readString(home("b/a.txt")));

        Files.writeString(home("b/a.txt"), "von b\n");
        type("git commit -am b", "cd /home/anna/p");
        Files.writeString(home("p/a.txt"), "wieder p\n");
        type("git commit -am p2", "git push", "cd /home/anna/b");
        assertTrue(type("git pull").contains("Konflikte in: a.txt – auflösen, dann git add und git commit"));
    }

    @Test
    void configSetsTheNameAndAddressOfLaterCommits() throws Exception {
        assertEquals(List.of("user.name  = anna", "user.email = anna@localhost"), type("git config"));
        type("git config user.name Ada Lovelace", "git config --global user.email ada@example.org");
        assertEquals(List.of("Ada Lovelace", "ada@example.org"), type("git config user.name", "git config user.email"));
        project();
        try (Git git = Git.open(home("p").toFile())) {
            var author = git.log().call().iterator().next().getAuthorIdent();
            assertEquals("Ada Lovelace <ada@example.org>", author.getName() + " <" + author.getEmailAddress() + ">");
        }
        assertEquals(List.of("Einstellbar sind user.name und user.email."), type("git config core.editor vi"));
    }

    @Test
    void credentialSetListsWithoutTheTokenAndDeletes() throws Exception {
        assertEquals(List.of("Keine Zugänge gespeichert (git credential set <host> <benutzer> <token>)."),
                type("git credential"));
        assertEquals(List.of("Zugang für GitLab.com gespeichert."), type("git credential set GitLab.com oauth2 glpat-geheim"));
        List<String> out = type("git credential list");
        assertEquals(1, out.size());
        assertTrue(out.get(0).matches(" +gitlab.com +oauth2"), out.get(0));
        assertEquals(List.of("Zugang gelöscht.", "Kein Zugang für gitlab.com"),
                type("git credential delete gitlab.com", "git credential delete gitlab.com"));
        assertEquals(List.of("Aufruf: git credential set <host> <benutzer> <token>"), type("git credential set x y"));
    }

    @Test
    void rightsGuardFoldersOutsideTheHome() throws Exception {
        Git.init().setInitialBranch("main").setDirectory(data.resolve("srv/p").toFile()).call().close();
        assertEquals(List.of("Kein Zugriff: anna darf /srv/p nicht lesen."), type("cd /srv/p", "git status"));
        host.kernel().registry().put("rights/anna/read", "/tmp,/srv");
        assertEquals("Branch main", type("git status").get(0));
        assertEquals(List.of("Kein Zugriff: anna darf /srv/p nicht ändern."), type("git commit -m x"));
        assertFalse(Files.exists(data.resolve("srv/p/.git/refs/heads/main")));
        assertEquals(List.of("Kein Zugriff: anna darf /srv/neu nicht ändern.", "Kein Zugriff: anna darf /srv/kopie nicht ändern."),
                type("git init /srv/neu", "git clone /srv/p /srv/kopie"));
        assertFalse(Files.exists(data.resolve("srv/neu")) || Files.exists(data.resolve("srv/kopie")));
    }
}
