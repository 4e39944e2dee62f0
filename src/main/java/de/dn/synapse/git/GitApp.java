/*
 * Provides a desktop window for one VFS folder that shows its Git branch, changed files and recent
 * commits, and offers init, commit, setting the origin, push and pull. open builds the widgets and
 * a refresh routine that reads the repository on a worker thread, then redraws the body through
 * either noRepository or repository. Each button hands its action to work, which runs it on a
 * worker, reports a sentence and triggers refresh again. Every action and read first goes through
 * host, which checks the user's right and maps the VFS path to a local folder.
 */
package de.dn.synapse.git;

import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.TextField;
import de.dn.synapse.security.Rights;
import de.dn.synapse.server.apps.AppContext;
import de.dn.synapse.server.apps.OsApp;
import de.dn.synapse.ui.Console;
import de.dn.synapse.ui.DataTable;
import de.dn.synapse.ui.Forms;
import de.dn.synapse.vfs.Vfs;

import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

/**
 * Versionsverwaltung. Zeigt zu einem Ordner den Stand, die Änderungen und den Verlauf.
 *
 * Jeder Zugriff wird vorher gegen die Rechte des angemeldeten Benutzers geprüft.
 */
final class GitApp implements OsApp {

    private final GitService git;
    /**
     * Absolute VFS path from withArgument; null is handled in open by starting at the user's home.
     */
    private final String folder;

    GitApp(GitService git) { this(git, null); }

    private GitApp(GitService git, String folder) {
        this.git = git;
        this.folder = folder; // null => beim eigenen Home anfangen
    }

    /**
     * The folder is part of the id, so windows for different folders get distinct ids.
     */
    @Override public String id() { return folder == null ? "git" : "git:" + folder; }
    @Override public String title() { return "Git"; }
    @Override public String icon() { return "history"; }

    @Override
    public OsApp withArgument(String argument) {
        // A blank or null argument falls back to the home folder. Otherwise the argument is
        // resolved against the root, so a relative argument is read from "/".
        return new GitApp(git, argument == null || argument.isBlank() ? null : Vfs.resolve("/", argument));
    }

    @Override
    public Window open(AppContext context) {
        Vfs vfs = context.vfs();
        String start = folder != null ? folder : vfs.ensureHome(context.user());

        TextField where = Forms.field("Ordner", start, "git-folder");
        Label state = new Label("").variant("muted").testId("git-state");
        Box body = Box.vertical().gap(10).testId("git-body");
        Console output = new Console(context.session()).readOnly(true).height(110).testId("git-output");

        Window window = new Window("Git – " + Vfs.name(start)).icon(icon()).position(200, 70).size(860, 700)
                .testId("git-window");

        // These are one-element arrays so the lambdas can share mutable state: refresh can refer
        // to itself before it is assigned, and current holds the folder currently shown.
        Runnable[] refresh = new Runnable[1];
        String[] current = { start };

        refresh[0] = () -> {
            // Captures the folder at the moment the read starts; the staleness check in show
            // compares against this copy.
            String path = current[0];
            state.text("Lese " + path + " …");
            // Git runs on a worker thread; every UI change goes back through context.access, so
            // widgets are only touched from there. A result that arrives after another folder was
            // opened is dropped, so an older, slower read cannot replace the newer one.
            Consumer<Runnable> show = change -> context.access(() -> { if (path.equals(current[0])) change.run(); });
            context.kernel().workers().execute(() -> {
                try {
                    // Throws an IOException when read access is denied or the folder is remote,
                    // and the catch below turns that into an error line.
                    Path host = host(context, vfs, path, "read");
                    if (git.repository(host) == null) {
                        show.accept(() -> noRepository(context, vfs, path, body, state, output, refresh[0]));
                        return;
                    }
                    // All three reads finish on the worker before a single hop to the UI, so the
                    // body is redrawn once with consistent data.
                    var status = git.status(host);
                    var log = git.log(host, 30);
                    var origin = git.origin(host);
                    show.accept(() -> repository(context, vfs, path, status, log, origin, body, state, output, refresh[0]));
                } catch (Exception e) {
                    // Some exceptions carry no message, so their toString is shown instead of
                    // "null".
                    String message = e.getMessage() == null ? e.toString() : e.getMessage();
                    show.accept(() -> { body.removeAll(); state.text("Fehler: " + message); });
                }
            });
        };

        Button open = Button.of("folder-open", "Öffnen").variant("tonal").testId("git-open");
        open.onClick(e -> {
            // Relative input is resolved against the folder currently shown, and the field is then
            // rewritten with the resolved path.
            current[0] = Vfs.resolve(current[0], where.value().trim());
            where.value(current[0]);
            window.title("Git – " + Vfs.name(current[0]));
            // current is updated before the refresh starts, so any result still pending for the
            // old folder is dropped by show.
            refresh[0].run();
        });

        // Initial load. The window is returned right away and the body fills in once the worker
        // answers.
        refresh[0].run();

        return window.content(Box.vertical(
                Box.horizontal(where, open).gap(8).align("end"),
                state,
                body,
                new Label("Ausgabe").variant("strong"),
                output
        ).gap(8).testId("git-layout"));
    }

    private void noRepository(AppContext context, Vfs vfs, String path, Box body, Label state,
                              Console output, Runnable refresh) {
        body.removeAll();
        state.text(path + " steht noch nicht unter Versionsverwaltung.");
        Button init = Button.of("add", "Repository anlegen").variant("primary").testId("git-init");
        init.onClick(e -> work(context, state, output, refresh, "Repository anlegen", () -> {
            // The write right is checked when the button is clicked, inside the worker, not when
            // the button is drawn.
            git.init(host(context, vfs, path, "write"));
            return "Repository angelegt.";
        }));
        body.add(init);
    }

    private void repository(AppContext context, Vfs vfs, String path, GitApi.Status status,
                            List<GitApi.Commit> log, String origin, Box body, Label state,
                            Console output, Runnable refresh) {
        body.removeAll();

        // A negative ahead means there is no tracking information. The origin text then decides
        // between "no server" and "not yet pushed". For example, ahead 2 and behind 0 gives " · 2
        // zu übertragen, 0 auf dem Server neu".
        String tracking = status.ahead() < 0
                ? (origin.isEmpty() ? " · kein Server eingetragen" : " · noch nicht übertragen")
                : " · " + status.ahead() + " zu übertragen, " + status.behind() + " auf dem Server neu";
        state.text("Branch " + status.branch() + tracking + (status.clean() ? " · nichts geändert" : " · " + status.files().size() + " Änderung(en)"));

        // --- Änderungen + committen -----------------------------------------
        DataTable files = new DataTable("Datei", "Zustand").height(150).testId("git-files");
        List<DataTable.Row> fileRows = new ArrayList<>();
        // The file path serves as both the row key and the first cell.
        for (var f : status.files()) fileRows.add(DataTable.Row.of(f.path(), f.path(), f.state()));
        files.rows(fileRows).empty("Keine Änderungen seit dem letzten Commit.");

        TextField message = Forms.field("Commit-Nachricht", "", "git-message");
        Button commit = Button.of("check", "Commit (alle Änderungen)").variant("primary").testId("git-commit");
        // With nothing changed the button is disabled, because a commit would have nothing to
        // record.
        commit.enabled(!status.clean());
        commit.onClick(e -> {
            var text = message.value().trim();
            // An empty message only shows a warning; no worker is started.
            if (text.isEmpty()) { context.shell().warn("Bitte kurz beschreiben, was sich geändert hat."); return; }
            work(context, state, output, refresh, "Commit", () ->
                    "Commit " + git.commit(host(context, vfs, path, "write"), text, context.user(), true).substring(0, 7) + " angelegt.");
        });

        // --- Server ---------------------------------------------------------
        TextField server = Forms.field("Server (origin), z. B. https://gitlab.example.org/team/projekt.git", origin,
                "git-origin");
        Button saveOrigin = Button.of("save", "Übernehmen").variant("text").testId("git-origin-save");
        saveOrigin.onClick(e -> work(context, state, output, refresh, "Server eintragen", () -> {
            git.origin(host(context, vfs, path, "write"), server.value().trim());
            return "Server eingetragen.";
        }));

        // Transfer lines go straight into the output console. Cancellation is never requested, and
        // push and pull share this one instance.
        var progress = new GitApi.Progress(output::print, () -> false);
        Button push = Button.of("upload", "Push").variant("tonal").testId("git-push");
        // Push and pull stay disabled until an origin is set and the body is redrawn.
        push.enabled(!origin.isEmpty());
        push.onClick(e -> work(context, state, output, refresh, "Push",
                () -> git.push(host(context, vfs, path, "write"), context.user(), progress)));

        Button pull = Button.of("download", "Pull").variant("tonal").testId("git-pull");
        pull.enabled(!origin.isEmpty());
        pull.onClick(e -> work(context, state, output, refresh, "Pull",
                () -> git.pull(host(context, vfs, path, "write"), context.user(), progress)));

        // --- Verlauf ---------------------------------------------------------
        DataTable history = new DataTable("Commit", "Wann", "Wer", "Nachricht").height(170).testId("git-log");
        // Created anew for each redraw. new Date(long) treats the commit time as epoch
        // milliseconds, formatted in the JVM's default time zone.
        var time = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        List<DataTable.Row> commitRows = new ArrayList<>();
        for (var c : log) {
            commitRows.add(DataTable.Row.of(c.id(), c.shortId(), time.format(new Date(c.time())),
                    c.author(), c.message().lines().findFirst().orElse("")));
        }
        history.rows(commitRows).empty("Noch keine Commits.");

        body.add(new Label("Änderungen").variant("strong"),
                files,
                Box.horizontal(message, commit).gap(8).align("end").testId("git-commit-row"),
                new Label("Server").variant("strong"),
                Box.horizontal(server, saveOrigin, push, pull).gap(8).align("end").testId("git-server-row"),
                new Label("Verlauf").variant("strong"),
                history);
    }

    /** Läuft eine Arbeit im Hintergrund und gleich mit einem lesbaren Satz zurück,
     * statt dass eine Java-Spur durchs Bild huscht. */
    private static void work(AppContext context, Label state, Console output, Runnable refresh,
                             String what, Work work) {
        // The state label changes at once. The action, its output line and the result sentence all
        // come later from the worker.
        state.text(what + " …");
        context.kernel().workers().execute(() -> {
            String said;
            try {
                said = work.run();
            } catch (Exception e) {
                said = what + " fehlgeschlagen: " + (e.getMessage() == null ? e.toString() : e.getMessage());
            }
            // An action returning null or blank still reports something; for "Push" that is "Push:
            // fertig.".
            String shown = said == null || said.isBlank() ? what + ": fertig." : said;
            output.print("[git] " + shown);
            // refresh first sets "Lese …", then the result sentence overwrites it. The result
            // stays visible until the reload finishes and replaces it with the new status. This
            // reload happens after success and failure alike.
            context.access(() -> { refresh.run(); state.text(shown); });
        });
    }

    /**
     * Unlike Runnable, this returns the sentence to show and may throw any checked exception,
     * which work catches.
     */
    private interface Work {
        String run() throws Exception;
    }

    /** Prüft das Recht für die Aktion und liefert den Ordner auf diesem Rechner. */
    private static Path host(AppContext context, Vfs vfs, String path, String action) throws IOException {
        String user = context.user();
        // Rights are checked per path and action. Any action other than "read" is worded as
        // "ändern" in the denial message.
        if (!Rights.of(context.kernel().registry()).allowed(user, Rights.file(path, action))) {
            throw new IOException("Kein Zugriff: " + user + " darf " + path + " nicht "
                    + (action.equals("read") ? "lesen" : "ändern") + ".");
        }
        // Git needs a folder on the local disk. A VFS path without a host path, such as remote
        // storage, is refused with its own IOException.
        return vfs.hostPath(path).orElseThrow(() -> new IOException(
                "Git braucht einen Ordner auf diesem Rechner – " + path + " liegt auf einem entfernten Speicher."));
    }
}
