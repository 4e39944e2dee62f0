/*
 * Parses a shell `git` command line whose first word is the subcommand, and turns each subcommand
 * into a call on the shared GitService, printing results line by line to the shell output. Every
 * repository subcommand first passes its folder through host. That call checks the caller's read
 * or write right on the virtual path and maps it to a real folder on this machine. Clone, push and
 * pull also get a Progress that prints to the output and watches the context's cancel flag. Config
 * and credential work only on the per-user GitCredentials store. Usage errors are thrown as
 * IllegalArgumentException.
 */
package de.dn.synapse.git;

import de.dn.synapse.security.Rights;
import de.dn.synapse.shell.CommandShell;
import de.dn.synapse.shell.ShellCommands;
import de.dn.synapse.vfs.Vfs;

import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Die Shell-Variante von Git: {@code git} mit Unterbefehlen, so wie 
 *  die auf der Konsole. */
final class GitCommand {

  /**
   * Short syntax line handed to the command registration; help prints the detailed list.
   */
  static final String USAGE =
    "git init|clone|status|add|commit|log|diff|branch|checkout"
    + "|remote|push|pull|config|credential …";

  /**
   * Does all repository work and also supplies the credential store used by config and credential.
   */
  private final GitService git;

  GitCommand(GitService git) {
    this.git = git;
  }

  ShellCommands.Command command() {
    return new ShellCommands.Command("git", USAGE,
      "Versionsverwaltung Git (ohne Git auf dem Rechner); 'git help' zeigt die Befehle",
      this::run);
  }

  /**
   * Returns 0 whenever it completes; every failure leaves as an exception instead of a nonzero
   * code. No arguments, "help" or "--help" only print help.
   */
  int run(List<String> args, ShellCommands.Context context,
      CommandShell.Output out) throws Exception {
    if (args.isEmpty() || args.get(0).equals("help") || args.get(0).equals("--help")) {
      help(out);
      return 0;
    }
    String sub = args.get(0);
    // A view of args without the subcommand, so flags and names are read from index 0 onward.
    List<String> rest = args.subList(1, args.size());
    // Built for every subcommand but passed on only by clone, push and pull.
    GitApi.Progress progress = new GitApi.Progress(out::line, context.cancelled());
    switch (sub) {
      case "init" -> {
        // Without an argument, init uses the current directory and never creates it. A given
        // folder is resolved against the current directory and created if it does not exist yet,
        // after the write right is checked.
        String target = rest.isEmpty() ? context.directory() : Vfs.resolve(context.directory(), rest.get(0));
        // The right check in host runs before mkdirs, so a user without write access gets no new
        // folder.
        Path folder = host(context, target, "write");
        if (!rest.isEmpty() && context.vfs().stat(target).isEmpty()) {
          context.vfs().mkdirs(target);
        }
        git.init(folder);
        out.line("Leeres Git-Repository angelegt in " + target);
      }
      case "clone" -> {
        if (rest.isEmpty()) {
          throw new IllegalArgumentException("Aufruf: git clone <adresse> [ordner]");
        }
        String url = rest.get(0);
        String name = rest.size() > 1 ? rest.get(1) : repositoryName(url);
        String target = Vfs.resolve(context.directory(), name);
        // The target folder is created when missing, after the write right is checked, so clone
        // always writes into an existing folder.
        Path folder = host(context, target, "write");
        if (context.vfs().stat(target).isEmpty()) {
          context.vfs().mkdirs(target);
        }
        out.line("Klone " + url + " nach " + target + " …");
        git.clone(url, folder, context.user(), progress);
        out.line("Fertig: " + target);
      }
      case "status" -> status(git.status(host(context, context.directory(), "read")), out);
      case "add" -> {
        if (rest.isEmpty()) {
          throw new IllegalArgumentException("Aufruf: git add <pfad…> (\".\" = alles)");
        }
        git.add(host(context, context.directory(), "write"), rest);
      }
      case "commit" -> {
        // A combined "-am" counts as both flags: for `commit -am "fix"`, all is true and option
        // finds "-am" at index 0, returning "fix" as the message.
        boolean all = rest.contains("-a") || rest.contains("-am");
        // Throws the commit usage text when no message follows -m or -am.
        String message = option(rest, "-m", "-am");
        String id = git.commit(host(context, context.directory(), "write"), message,
          context.user(), all);
        // Prints the first seven characters of the commit id and only the first line of the
        // stripped message.
        out.line("[" + id.substring(0, 7) + "] " + message.strip().lines().findFirst().orElse(""));
      }
      case "log" -> {
        // Default of 20 entries; "-n 5" lowers it to 5. A non-numeric count fails in parseInt with
        // NumberFormatException.
        int max = 20;
        String count = option(rest, "-n", null);
        if (count != null) {
          max = Integer.parseInt(count.trim());
        }
        List<GitApi.Commit> commits = git.log(host(context, context.directory(), "read"), max);
        if (commits.isEmpty()) {
          out.line("Noch keine Commits.");
        }
        // The formatter uses the default time zone; commit.time() goes into Date, so it is taken
        // as milliseconds since the epoch.
        SimpleDateFormat time = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        for (GitApi.Commit commit : commits) {
          out.line(commit.shortId() + "  " + time.format(new Date(commit.time()))
            + "  " + commit.author() + "  " + commit.message().lines().findFirst().orElse(""));
        }
      }
      case "diff" -> {
        String diff = git.diff(host(context, context.directory(), "read"));
        if (diff.isBlank()) {
          out.line("Keine Änderungen seit dem letzten Commit.");
        }
        diff.lines().forEach(out::line);
      }
      case "branch" -> {
        // Listing branches needs only read access; creating one (any argument given) needs write
        // access.
        Path folder = host(context, context.directory(), rest.isEmpty() ? "read" : "write");
        if (rest.isEmpty()) {
          git.branches(folder).forEach(out::line);
        } else {
          git.branch(folder, rest.get(0));
          out.line("Branch " + rest.get(0) + " angelegt.");
        }
      }
      case "checkout", "switch" -> {
        // The branch is the first word not starting with "-": `checkout -b feature` gives create =
        // true and the name "feature"; extra names are ignored.
        boolean create = rest.contains("-b") || rest.contains("-c");
        List<String> names = rest.stream().filter(word -> !word.startsWith("-")).toList();
        if (names.isEmpty()) {
          throw new IllegalArgumentException("Aufruf: git checkout [-b] <branch>");
        }
        git.checkout(host(context, context.directory(), "write"), names.get(0), create);
        out.line("Jetzt auf " + names.get(0) + ".");
      }
      case "remote" -> {
        // Uses the same test as the branch below, so listing needs read access and every change
        // needs write access.
        Path folder = host(context, context.directory(),
          rest.isEmpty() || rest.get(0).equals("-v") ? "read" : "write");
        if (rest.isEmpty() || rest.get(0).equals("-v")) {
          List<String> remotes = git.remotes(folder);
          if (remotes.isEmpty()) {
            out.line("Kein Server eingetragen (git remote add origin <adresse>).");
          }
          remotes.forEach(out::line);
        } else if (rest.get(0).equals("add") && rest.size() >= 3) {
          git.addRemote(folder, rest.get(1), rest.get(2));
          out.line("Server " + rest.get(1) + " = " + rest.get(2));
        } else if (rest.get(0).equals("set-url") && rest.size() >= 3 && rest.get(1).equals("origin")) {
          git.origin(folder, rest.get(2));
          out.line("origin = " + rest.get(2));
        } else {
          throw new IllegalArgumentException(
            "Aufruf: git remote [-v] | add <name> <adresse> | set-url origin <adresse>");
        }
      }
      // Push and pull return a text summary, which is printed as one line.
      case "push" -> out.line(git.push(host(context, context.directory(), "write"),
        context.user(), progress));
      case "pull" -> out.line(git.pull(host(context, context.directory(), "write"),
        context.user(), progress));
      case "config" -> config(rest, context, out);
      case "credential" -> credential(rest, context, out);
      default -> throw new IllegalArgumentException(
        "Unbekannter git-Befehl '" + sub + "' – 'git help' zeigt alle.");
    }
    return 0;
  }

  private void status(GitApi.Status status, CommandShell.Output out) {
    // A negative ahead count means no tracking information, so no suffix is shown. Ahead 2 and
    // behind 0 gives " – 2 zu übertragen, 0 auf dem Server neu".
    String tracking = status.ahead() < 0 ? "" :
      status.ahead() == 0 && status.behind() == 0 ? " – auf dem Stand des Servers"
      : " – " + status.ahead() + " zu übertragen, " + status.behind() + " auf dem Server neu";
    out.line("Branch " + status.branch() + tracking);
    if (status.clean()) {
      out.line("Nichts geändert.");
      return;
    }
    for (GitApi.FileStatus file : status.files()) {
      // The state is left-aligned in a 22-character column so the paths line up.
      out.line(String.format("  %-22s %s", file.state(), file.path()));
    }
  }

  private void config(List<String> rest, ShellCommands.Context context,
      CommandShell.Output out) {
    GitCredentials credentials = git.credentials();
    if (rest.isEmpty()) {
      out.line("user.name  = " + credentials.name(context.user()));
      out.line("user.email = " + credentials.email(context.user(),
        context.kernel().nodeName()));
      return;
    }
    // A leading "--global" is skipped when a key follows it. `--global user.name Fred Example`
    // gives key user.name and values [Fred, Example]. A lone "--global" becomes the key itself and
    // reaches the default error.
    String key = rest.get(0).equals("--global") && rest.size() > 1 ? rest.get(1) : rest.get(0);
    // indexOf finds the first occurrence of the key, so the values are all words after it.
    List<String> values = rest.subList(rest.indexOf(key) + 1, rest.size());
    switch (key) {
      case "user.name" -> {
        if (values.isEmpty()) {
          out.line(credentials.name(context.user()));
        } else {
          // Passing null for the email makes identity leave the stored email unchanged; the name
          // words are joined with single spaces.
          credentials.identity(context.user(), String.join(" ", values), null);
        }
      }
      case "user.email" -> {
        if (values.isEmpty()) {
          out.line(credentials.email(context.user(), context.kernel().nodeName()));
        } else {
          // Only the first word after user.email is stored; any further words are dropped.
          credentials.identity(context.user(), null, values.get(0));
        }
      }
      default -> throw new IllegalArgumentException(
        "Einstellbar sind user.name und user.email.");
    }
  }

  private void credential(List<String> rest, ShellCommands.Context context,
      CommandShell.Output out) {
    GitCredentials credentials = git.credentials();
    // No arguments or "list" shows the stored hosts; any other first word must be set or delete.
    if (rest.isEmpty() || rest.get(0).equals("list")) {
      Map<String, String> hosts = credentials.hosts(context.user());
      if (hosts.isEmpty()) {
        out.line("Keine Zugänge gespeichert (git credential set <host> <benutzer> <token>).");
      }
      // Prints each stored host key with its login user; tokens are never printed here.
      hosts.forEach((host, login) ->
        out.line(String.format("  %-30s %s", host, login)));
      return;
    }
    switch (rest.get(0)) {
      case "set" -> {
        if (rest.size() < 4) {
          throw new IllegalArgumentException("Aufruf: git credential set <host> <benutzer> <token>");
        }
        // GitCredentials.login lowercases the host and replaces disallowed characters before
        // storing, so "GitLab.com" and "gitlab.com" share one entry.
        credentials.login(context.user(), rest.get(1), rest.get(2), rest.get(3));
        out.line("Zugang für " + rest.get(1) + " gespeichert.");
      }
      case "delete" -> {
        if (rest.size() < 2) {
          throw new IllegalArgumentException("Aufruf: git credential delete <host>");
        }
        // forget reports whether any registry entry was deleted, which picks between the two
        // messages.
        out.line(credentials.forget(context.user(), rest.get(1))
          ? "Zugang gelöscht." : "Kein Zugang für " + rest.get(1));
      }
      default -> throw new IllegalArgumentException(
        "Aufruf: git credential [list] | set <host> <benutzer> <token> | delete <host>");
    }
  }

  /** Der wirkliche Ordner auf diesem Rechner – vorher wird geprüft, ob
   *  der Benutzer den Ordner lesen bzw. ändern darf. */
  private static Path host(ShellCommands.Context context, String folder,
      String action) throws IOException {
    // Resolving against "/" gives an absolute, normalised path, so the rights check and hostPath
    // work on the same string.
    String path = Vfs.resolve("/", folder);
    // A blank user or "system" skips the rights check entirely.
    if (!context.user().isBlank()
        && !context.user().equals("system")
        && !Rights.of(context.kernel().registry())
          .allowed(context.user(), Rights.file(path, action))) {
      throw new IOException("Kein Zugriff: " + context.user() + " darf "
        + path + " nicht " + (action.equals("read") ? "lesen" : "ändern") + ".");
    }
    // Only folders the VFS can map to a local host path are usable; anything else throws
    // IOException.
    return context.vfs().hostPath(path).orElseThrow(() -> new IOException(
      "Git braucht einen Ordner auf diesem Rechner – " + path
      + " liegt auf einem entfernten Speicher."));
  }

  private static String option(List<String> args, String flag, String alias) {
    // The loop stops one before the end because a flag needs a following value; a trailing "-m"
    // with nothing after it counts as missing.
    for (int i = 0; i < args.size() - 1; i++) {
      if (args.get(i).equals(flag)
          || (alias != null) && args.get(i).equals(alias)) {
        return args.get(i + 1);
      }
    }
    // A missing message is an error only for -m; other flags such as -n just yield null.
    if (flag.equals("-m")) {
      throw new IllegalArgumentException("Aufruf: git commit [-a] -m \"Nachricht\"");
    }
    return null;
  }

  /** Der Ordnername aus der Adresse (… /git/notes.git → notes). */
  static String repositoryName(String url) {
    // Trailing slashes and backslashes go first, then everything up to the last '/' or ':' is cut,
    // then a ".git" suffix. For "git@host:team/notes.git/" the steps give
    // "git@host:team/notes.git", then "notes.git", then "notes".
    String name = url.replaceAll("[/\\\\]+$", "");
    name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf(':')) + 1);
    return name.endsWith(".git") ? name.substring(0, name.length() - 4) : name;
  }

  /**
   * Prints fixed help text; it does not read USAGE or the switch, so new subcommands must be added
   * here by hand.
   */
  private static void help(CommandShell.Output out) {
    List.of(
      "Git in Synapse (JGit – kein Git auf dem Rechner nötig). Im aktuellen Ordner:",
      "  git init [ordner]                     neues Repository",
      "  git clone <adresse> [ordner]          Repository holen (https://… oder git@host:…)",
      "  git status                            was sich geändert hat",
      "  git add <pfad…> | git add .           für den nächsten Commit vormerken",
      "  git commit [-a] -m \"Nachricht\"        Änderungen festhalten (-a: alle)",
      "  git log [-n 20]                       die letzten Commits",
      "  git diff                              Änderungen seit dem letzten Commit",
      "  git branch [name]                     Branches zeigen oder anlegen",
      "  git checkout [-b] <branch>            wechseln (-b: neu anlegen)",
      "  git remote [-v] | add <n> <adr>       Server",
      "  git push | git pull                   zum Server übertragen / von dort holen",
      "  git config user.name|user.email [wert]  wie du in Commits heißt",
      "  git credential set <host> <benutzer> <token>   Zugang für HTTPS (z. B. GitLab-Token)",
      "  git credential [list] | delete <host>",
      "SSH-Schlüssel liegen in deinem Ordner unter .ssh (id_ed25519, id_rsa …)."
    ).forEach(out::line);
  }
}
