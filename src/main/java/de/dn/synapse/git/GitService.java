/*
 * Wraps JGit so project folders can be initialised, cloned, inspected, staged, committed, branched
 * and synced with a remote, with every result returned as plain strings or records. Operations on
 * an existing repository go through open, which uses repository to find the enclosing non-bare
 * work tree, and each call opens and closes its own Git handle. Clone, push and pull share three
 * helpers: provider answers credential questions from GitCredentials for the URL's host without
 * prompting, ssh points the SSH transport at the user's .ssh folder, and monitor forwards progress
 * lines. JGit's checked GitAPIException always leaves through failure as an IOException.
 */
package de.dn.synapse.git;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.vfs.Vfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.lib.BranchTrackingStatus;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.sshd.JGitKeyCache;
import org.eclipse.jgit.transport.sshd.SshdSessionFactory;
import org.eclipse.jgit.transport.sshd.SshdSessionFactoryBuilder;

/**
 * Git-Verwaltung von Projektordnern über JGit, in reinem Java.
 *
 * <p>Zugang je Benutzer: Identität für Commits und Login je Host kommen aus
 * {@link GitCredentials}. Der Netzzugriff läuft ohne interaktive Nachfrage.
 * Ein SSH-Zugang nutzt den .ssh-Ordner des Kontos über JGits Sshd-Bindung
 * (SshdSessionFactory); fehlt das Vfs, gilt JGits Vorgabe.
 */
final class GitService implements GitApi {

    private final Kernel kernel;
    /**
     * Built once from the kernel registry; it supplies the commit identity in commit and the
     * per-host logins used by provider.
     */
    private final GitCredentials credentials;

    GitService(Kernel kernel) {
        this.kernel = kernel;
        this.credentials = new GitCredentials(kernel.registry());
    }

    /** Die Zugangsdaten der Benutzer. */
    GitCredentials credentials() {
        return credentials;
    }

    /** Das Working-Tree-Wurzelverzeichnis des Git-Repositorys um den Pfad, sonst null. */
    @Override
    public Path repository(Path folder) {
        try {
            // readEnvironment lets Git environment variables steer the lookup, and findGitDir
            // searches from the folder upward through its parents, so any subfolder of a work tree
            // finds the same repository.
            FileRepositoryBuilder builder = new FileRepositoryBuilder().readEnvironment();
            builder = builder.findGitDir(folder.toFile());
            if (builder.getGitDir() == null) {
                return null;
            }
            // setMustExist(true) makes build throw for a directory that is not a real repository;
            // that exception, like any other IOException or RuntimeException here, becomes null
            // below, as does a bare repository, which has no work tree.
            try (Repository repository = builder.setMustExist(true).build()) {
                return repository.isBare() ? null : repository.getWorkTree().toPath();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Öffnet das Repository um den Ordner oder lehnt ohne eins ab. */
    private Git open(Path folder) throws IOException {
        // Resolving to the work-tree root first means callers may pass any folder inside the
        // repository.
        Path top = repository(folder);
        if (top == null) {
            throw new IOException("Kein Git-Repository: " + folder.getFileName() + " (anlegen mit: git init)");
        }
        return Git.open(top.toFile());
    }

    @Override
    public void init(Path folder) throws IOException {
        // Creating the directory first lets init target a path that does not exist yet; an
        // existing directory is accepted unchanged.
        Files.createDirectories(folder);
        // The initial branch is fixed to main rather than taken from user or system Git
        // configuration.
        try (Git git = Git.init().setDirectory(folder.toFile()).setInitialBranch("main").call()) {
            git.getRepository().getConfig().save();
        } catch (GitAPIException e) {
            throw failure(e);
        }
    }

    @Override
    public Path clone(String url, Path target, String user, Progress progress) throws IOException {
        // A missing or empty target is accepted; a non-empty directory is refused before any
        // network access, so nothing is fetched into it.
        if (Files.isDirectory(target)) {
            try (Stream<Path> entries = Files.list(target)) {
                if (entries.findAny().isPresent()) {
                    throw new IOException("Der Zielordner ist nicht leer: " + target.getFileName());
                }
            }
        }
        // The same user and URL drive both credential lookup and SSH key location, so HTTPS and
        // SSH clones of one account use that account's data.
        try (Git git = Git.cloneRepository().setURI(url)
                .setDirectory(target.toFile())
                .setCredentialsProvider(provider(user, url))
                .setTransportConfigCallback(ssh(user))
                .setProgressMonitor(monitor(progress))
                .call()) {
            return git.getRepository().getWorkTree().toPath();
        } catch (GitAPIException e) {
            throw failure(e);
        }
    }

    @Override
    public Status status(Path folder) throws IOException {
        try (Git git = open(folder)) {
            org.eclipse.jgit.api.Status status = git.status().call();
            // Ein Wort je Zustand, sortiert nach Pfad; spätere Einträge überschreiben frühere.
            TreeMap<String, String> files = new TreeMap<>();
            // The order of these puts sets precedence: a file staged and then edited again appears
            // in both getModified and getChanged and ends up as the staged variant, and a
            // conflicting path always shows as conflict.
            status.getUntracked().forEach(path -> files.put(path, "unversioniert"));
            status.getModified().forEach(path -> files.put(path, "ge\u00e4ndert"));
            status.getMissing().forEach(path -> files.put(path, "fehlt"));
            status.getAdded().forEach(path -> files.put(path, "neu"));
            status.getChanged().forEach(path -> files.put(path, "ge\u00e4ndert (vorgemerkt)"));
            status.getRemoved().forEach(path -> files.put(path, "gel\u00f6scht"));
            status.getConflicting().forEach(path -> files.put(path, "Konflikt"));
            java.util.List<FileStatus> list = new java.util.ArrayList<>();
            files.forEach((path, state) -> list.add(new FileStatus(path, state)));
            Repository repository = git.getRepository();
            String branch = repository.getBranch();
            // Both counts stay -1 when the branch has no configured upstream, because
            // BranchTrackingStatus.of then returns null; push sets such an upstream on first use.
            int ahead = -1;
            int behind = -1;
            BranchTrackingStatus tracking = BranchTrackingStatus.of(repository, branch);
            if (tracking != null) {
                ahead = tracking.getAheadCount();
                behind = tracking.getBehindCount();
            }
            // A null branch becomes an empty string so the record never carries null.
            return new Status(branch == null ? "" : branch, list, ahead, behind);
        } catch (GitAPIException e) {
            throw failure(e);
        }
    }

    @Override
    public java.util.List<Commit> log(Path folder, int max) throws IOException {
        try (Git git = open(folder)) {
            // A repository without any commit has no HEAD; returning an empty list avoids asking
            // the log command for a history that does not exist.
            if (git.getRepository().resolve("HEAD") == null) {
                return java.util.List.of();
            }
            java.util.List<Commit> list = new java.util.ArrayList<>();
            for (RevCommit commit
                    : git.log().setMaxCount(Math.max(1, max)).call()) {
                org.eclipse.jgit.lib.PersonIdent author = commit.getAuthorIdent();
                list.add(new Commit(
                        commit.getName(),
                        commit.getName().substring(0, 7),
                        author.getName(), author.getEmailAddress(),
                        commit.getCommitTime() * 1000L,
                        commit.getFullMessage().strip()));
            }
            return list;
        } catch (GitAPIException e) {
            throw failure(e);
        }
    }

    @Override
    public String diff(Path folder) throws IOException {
        try (Git git = open(folder)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // Without HEAD the default diff compares index with work tree; otherwise the old side
            // is HEAD's tree and the new side the work tree, so staged and unstaged changes both
            // appear.
            if (git.getRepository().resolve("HEAD") == null) {
                git.diff().setOutputStream(out).call();
            } else {
                git.diff().setOldTree(tree(git, "HEAD"))
                        .setOutputStream(out).call();
            }
            // The patch text collected in memory is decoded as UTF-8.
            return out.toString(java.nio.charset.StandardCharsets.UTF_8);
        } catch (GitAPIException e) {
            throw failure(e);
        }
    }

    /** Der Baum einer Revision für diff. */
    private static org.eclipse.jgit.treewalk.AbstractTreeIterator tree(Git git, String revision)
            throws IOException {
        // Resolves the revision to a commit and positions a tree parser on that commit's root
        // tree, which diff uses as its old side.
        Repository repository = git.getRepository();
        try (org.eclipse.jgit.revwalk.RevWalk walk = new org.eclipse.jgit.revwalk.RevWalk(repository);
                org.eclipse.jgit.lib.ObjectReader reader = repository.newObjectReader()) {
            RevCommit commit =
                    walk.parseCommit(repository.resolve(revision));
            org.eclipse.jgit.treewalk.CanonicalTreeParser parser =
                    new org.eclipse.jgit.treewalk.CanonicalTreeParser();
            parser.reset(reader, commit.getTree().getId());
            return parser;
        }
    }

    /**
     * Stages the given patterns relative to the folder. Two commands run over the same pathspecs:
     * the plain add picks up new and modified files, the update pass also records deletions of
     * tracked files; either one alone would miss one of these.
     */
    void add(Path folder, java.util.List<String> patterns) throws IOException {
        try (Git git = open(folder)) {
            Path top = git.getRepository().getWorkTree().toPath();
            AddCommand add = git.add();
            AddCommand update = git.add().setUpdate(true); // -u merkt auch gelöschte Dateien vor
            for (String pattern : patterns) {
                // Pathspecs must be relative to the work-tree root, not to the folder the user is
                // in.
                String pathspec = relative(top, folder, pattern);
                add.addFilepattern(pathspec);
                update.addFilepattern(pathspec);
            }
            add.call();
            update.call();
        } catch (GitAPIException e) {
            throw failure(e);
        }
    }

    /** Filepattern relativ zur Working-Tree-Wurzel, mit "/" auch unter Windows. */
    static String relative(Path top, Path folder, String pattern) {
        Path base = top.toAbsolutePath().normalize()
                .relativize(folder.toAbsolutePath().normalize());
        Path resolved = base.resolve(pattern).normalize();
        String text = resolved.toString().replace('\\', '/');
        return text.isEmpty() ? "." : text;
    }

    @Override
    public String commit(Path folder, String message, String user, boolean all) throws IOException {
        // A null or blank message is refused before the repository is even opened.
        if (message == null || message.isBlank()) {
            throw new IOException("Ein Commit braucht eine Nachricht (-m \"\u2026\").");
        }
        try (Git git = open(folder)) {
            // With all set, everything under the work tree is staged, including deletions, exactly
            // as add does for the pattern ".".
            if (all) {
                git.add().addFilepattern(".").call();
                git.add().setUpdate(true).addFilepattern(".").call();
            }
            // Nothing staged is only refused once HEAD exists; in a fresh repository the first
            // commit may be empty. Changes that are not staged do not count.
            org.eclipse.jgit.api.Status staged = git.status().call();
            if (staged.getAdded().isEmpty() && staged.getChanged().isEmpty() && staged.getRemoved().isEmpty()
                    && git.getRepository().resolve("HEAD") != null) {
                throw new IOException("Nichts zu committen \u2013 keine vorgemerkten \u00c4nderungen"
                        + " (git add \u2026, oder commit -a).");
            }
            // Author and committer are the same identity, looked up per user; the node name is
            // passed to the email lookup.
            org.eclipse.jgit.lib.PersonIdent who =
                    new org.eclipse.jgit.lib.PersonIdent(
                            credentials.name(user), credentials.email(user, kernel.nodeName()));
            RevCommit commit = git.commit()
                    .setMessage(message.strip())
                    .setAuthor(who).setCommitter(who)
                    .setSign(false) // keine GPG-Unterschrift
                    .call();
            // Returns the full 40-character id of the new commit.
            return commit.getName();
        } catch (GitAPIException e) {
            throw failure(e);
        }
    }

    /**
     * Lists local branches only, marking the checked-out one with "* " and padding the others with
     * two spaces so names line up.
     */
    java.util.List<String> branches(Path folder) throws IOException {
        try (Git git = open(folder)) {
            String current = git.getRepository().getBranch();
            java.util.List<String> list = new java.util.ArrayList<>();
            git.branchList().call().forEach(ref -> {
                String name = Repository.shortenRefName(ref.getName());
                list.add((name.equals(current) ? "* " : "  ") + name);
            });
            return list;
        } catch (GitAPIException e) {
            throw failure(e);
        }
    }

    void branch(Path folder, String name) throws IOException {
        try (Git git = open(folder)) {
            // Creates the branch at the current HEAD without switching to it.
            git.branchCreate().setName(name).call();
        } catch (GitAPIException e) {
            throw failure(e);
        }
    }

    void checkout(Path folder, String name, boolean create) throws IOException {
        try (Git git = open(folder)) {
            // With create true the branch is made and checked out in one step; otherwise it must
            // already exist.
            git.checkout().setName(name).setCreateBranch(create).call();
        } catch (GitAPIException e) {
            throw failure(e);
        }
    }

    @Override
    public String origin(Path folder) throws IOException {
        try (Git git = open(folder)) {
            // An unset origin URL is reported as an empty string, never null.
            return git.getRepository().getConfig().getString("remote", "origin", "url") == null
                    ? "" : git.getRepository().getConfig().getString("remote", "origin", "url");
        }
    }

    @Override
    public void origin(Path folder, String url) throws IOException {
        try (Git git = open(folder)) {
            StoredConfig config = git.getRepository().getConfig();
            // Writing the fetch refspec alongside the URL lets later pulls map remote branches
            // under refs/remotes/origin; existing values for origin are overwritten.
            config.setString("remote", "origin", "url", url.trim());
            config.setString("remote", "origin", "fetch", "+refs/heads/*:refs/remotes/origin/*");
            config.save();
        }
    }

    java.util.List<String> remotes(Path folder) throws IOException {
        try (Git git = open(folder)) {
            java.util.List<String> list = new java.util.ArrayList<>();
            for (org.eclipse.jgit.transport.RemoteConfig remote : git.remoteList().call()) {
                // One tab-separated line per URL, so a remote with several URLs yields several
                // lines.
                remote.getURIs().forEach(uri -> list.add(remote.getName() + "\t" + uri));
            }
            return list;
        } catch (GitAPIException e) {
            throw failure(e);
        }
    }

    void addRemote(Path folder, String name, String url) throws IOException {
        try (Git git = open(folder)) {
            // The URL is parsed first; a syntax error becomes an IOException naming the address.
            git.remoteAdd().setName(name).setUri(new URIish(url)).call();
        } catch (GitAPIException e) {
            throw failure(e);
        } catch (java.net.URISyntaxException e) {
            throw new IOException("Keine g\u00fcltige Adresse: " + url);
        }
    }

    @Override
    public String push(Path folder, String user, Progress progress) throws IOException {
        try (Git git = open(folder)) {
            // The origin URL is read only to choose the host for credentials; with no origin it is
            // empty and no login is offered.
            String url = origin(folder);
            String branch = git.getRepository().getBranch();
            StringBuilder said = new StringBuilder();
            for (org.eclipse.jgit.transport.PushResult result : git.push().setRemote("origin")
                    .add(branch) // nur der aktuelle Zweig
                    .setCredentialsProvider(provider(user, url))
                    .setTransportConfigCallback(ssh(user))
                    .setProgressMonitor(monitor(progress)).call()) {
                for (org.eclipse.jgit.transport.RemoteRefUpdate update
                        : result.getRemoteUpdates()) {
                    // One line per updated remote ref: short name, German state text and, when
                    // present, the server's message in parentheses.
                    said.append(Repository.shortenRefName(
                            update.getRemoteName())).append(": ")
                            .append(pushState(update.getStatus()))
                            .append(update.getMessage() == null ? "" : " ("
                                    + update.getMessage() + ")").append('\n');
                }
                // Free-text messages sent by the server are appended after the ref lines.
                if (result.getMessages() != null && !result.getMessages().isBlank()) {
                    said.append(result.getMessages().strip()).append('\n');
                }
            }
            // erster Upstream des Zweigs wird gemerkt
            StoredConfig config = git.getRepository().getConfig();
            // Only a branch without a configured remote gets origin and the matching ref as
            // upstream; that upstream is what status needs for ahead and behind counts.
            if (config.getString("branch", branch, "remote") == null) {
                config.setString("branch", branch, "remote", "origin");
                config.setString("branch", branch, "merge", "refs/heads/" + branch);
                config.save();
            }
            return said.toString().strip();
        } catch (GitAPIException e) {
            throw failure(e);
        }
    }

    private static String pushState(org.eclipse.jgit.transport.RemoteRefUpdate.Status status) {
        // Maps each push outcome to a short German phrase; statuses not listed fall back to their
        // enum name.
        return switch (status) {
            case OK -> "\u00fcbertragen";
            case UP_TO_DATE -> "schon aktuell";
            case REJECTED_NONFASTFORWARD -> "abgelehnt \u2013 auf dem Server gibt es neuere Commits,"
                    + " erst git pull";
            case REJECTED_NODELETE, REJECTED_REMOTE_CHANGED,
                    REJECTED_OTHER_REASON -> "abgelehnt";
            case NON_EXISTING -> "gibt es auf dem Server nicht";
            default -> status.name();
        };
    }

    @Override
    public String pull(Path folder, String user, Progress progress) throws IOException {
        try (Git git = open(folder)) {
            String url = origin(folder);
            // Pulls from origin into the current branch using the same credential and SSH setup as
            // push.
            PullResult result = git.pull().setRemote("origin")
                    .setCredentialsProvider(provider(user, url))
                    .setTransportConfigCallback(ssh(user))
                    .setProgressMonitor(monitor(progress)).call();
            // When no merge result is present, only the overall success flag is reported.
            if (result.getMergeResult() != null) {
                MergeResult merge = result.getMergeResult();
                return switch (merge.getMergeStatus()) {
                    case ALREADY_UP_TO_DATE -> "schon aktuell";
                    case FAST_FORWARD, FAST_FORWARD_SQUASHED -> "vorgespult auf den Stand"
                            + " des Servers";
                    case MERGED, MERGED_SQUASHED -> "zusammengef\u00fchrt";
                    // Conflicting paths come from the keys of the conflict map; a null map yields
                    // an empty list.
                    case CONFLICTING -> "Konflikte in: " + String.join(", ",
                            merge.getConflicts() == null ? java.util.List.of()
                                    : merge.getConflicts().keySet())
                            + " \u2013 aufl\u00f6sen, dann git add und git commit";
                    default -> merge.getMergeStatus().toString();
                };
            }
            return result.isSuccessful() ? "fertig" : "nicht erfolgreich";
        } catch (GitAPIException e) {
            throw failure(e);
        }
    }

    /** Zugang zum Host der Adresse, ohne Rückfrage beim Benutzer. */
    private CredentialsProvider provider(String user, String url) {
        // The host comes from the URL; an unparsable or blank URL, or one without a host, leaves
        // the provider with no login.
        String host = "";
        try {
            host = url == null || url.isBlank() ? "" : new URIish(url).getHost();
        } catch (java.net.URISyntaxException ignored) {
            // ohne Host gibt es keinen Zugang
        }
        Optional<GitCredentials.Login> login = host == null || host.isBlank()
                ? Optional.empty() : credentials.login(user, host);
        String server = host == null ? "" : host;
        return new CredentialsProvider() {
            @Override
            public boolean isInteractive() {
                return false;
            }

            public boolean supports(CredentialItem... items) {
                return true;
            }

            // Fills username and password from the stored login. If either is requested without a
            // login, it returns false so JGit fails with an authentication error instead of
            // waiting for input; any unexpected item type also returns false.
            public boolean get(URIish uri, CredentialItem... items) {
                for (CredentialItem item : items) {
                    if (item instanceof CredentialItem.Username name) {
                        if (login.isEmpty()) {
                            return false;
                        }
                        name.setValue(login.get().user());
                    } else if (item instanceof CredentialItem.Password password) {
                        if (login.isEmpty()) {
                            return false;
                        }
                        // The stored token serves as the password.
                        password.setValue(login.get().token().toCharArray());
                    } else if (item instanceof CredentialItem.YesNoType yesNo) {
                        yesNo.setValue(false); // Rückfragen, etwa zu einem neuen Hostschlüssel, mit Nein beantworten; bekannte Hosts stehen in known_hosts
                    } else if (!(item instanceof CredentialItem.InformationalMessage)) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public String toString() {
                return "Zugang f\u00fcr " + server;
            }
        };
    }

    /** SSH-Transport: die Schlüssel liegen in .ssh des Kontos, nicht im HOME des Knotens. */
    private TransportConfigCallback ssh(String user) {
        // The user's home is resolved through the Vfs; if there is no Vfs or no host path for that
        // home, the callback below does nothing.
        Vfs vfs = kernel.extension(Vfs.class).orElse(null);
        Path home = vfs == null ? null : vfs.hostPath(vfs.ensureHome(user)).orElse(null);
        if (home == null) {
            return transport -> { }; // Vorgabe von JGit
        }
        File homeFolder = home.toFile();
        File sshFolder = home.resolve(".ssh").toFile();
        // The factory is built once per call and reuses a JGit key cache; only SSH transports
        // receive it, HTTP transports are untouched.
        SshdSessionFactory factory = new SshdSessionFactoryBuilder()
                .setHomeDirectory(homeFolder)
                .setSshDirectory(sshFolder)
                .build(new JGitKeyCache());
        return transport -> {
            if (transport instanceof SshTransport ssh) {
                ssh.setSshSessionFactory(factory);
            }
        };
    }

    /** Meldet JGits Fortschritt zeilenweise an den Vorgang. */
    private static ProgressMonitor monitor(Progress progress) {
        // A null Progress is replaced by Progress.quiet() so the monitor never checks for null.
        Progress to = progress == null ? Progress.quiet() : progress;
        return new ProgressMonitor() {
            private String task = "";
            private int total;
            private int done;
            private long shown;

            public void start(int totalTasks) {
            }

            // Resetting shown to 0 makes the first update of each task print immediately.
            public void beginTask(String title, int totalWork) {
                this.task = title;
                this.total = totalWork;
                this.done = 0;
                this.shown = 0L;
            }

            public void update(int completed) {
                done += completed;
                long now = System.currentTimeMillis();
                // Example: total 200 and done 50 print "task: 25 % (50/200)"; with total 0,
                // meaning unknown, only the running count is printed.
                if (now - shown >= 1_000) { // höchstens eine Zeile je Sekunde
                    shown = now;
                    to.lines().accept(total > 0
                            ? task + ": " + done * 100 / Math.max(1, total)
                                    + " % (" + done + "/" + total + ")"
                            : task + ": " + done);
                }
            }

            public void endTask() {
                // Printed unthrottled, so every task ends with a closing line even if its last
                // update was suppressed.
                to.lines().accept(task + ": fertig"
                        + (total > 0 ? " (" + total + ")" : ""));
            }

            public boolean isCancelled() {
                // JGit polls this, so the caller's cancel flag can stop a running clone, push or
                // pull.
                return to.cancelled().getAsBoolean();
            }

            public void showDuration(boolean enabled) {
            }
        };
    }

    /** Ein deutscher Satz für bekannte Verbindungsfehler, sonst der rohe Text. */
    static IOException failure(GitAPIException e) {
        // Falls back to toString when the exception carries no message, so later contains checks
        // never see null.
        String message = e.getMessage() == null ? e.toString() : e.getMessage();
        if (e instanceof TransportException) {
            // Transport errors are classified by text: a message containing 401, 403 or the shown
            // phrases gets the hint to store credentials; any other transport error becomes a
            // connection failure, and non-transport errors keep their raw text.
            if (message.contains("not authorized") || message.contains("Authentication is required")
                    || message.contains("401") || message.contains("403")) {
                return new IOException("Der Server will eine Anmeldung: git credential set"
                        + " <host> <benutzer> <token> (" + message + ")", e);
            }
            return new IOException("Verbindung zum Server fehlgeschlagen: " + message, e);
        }
        return new IOException(message, e);
    }
}
