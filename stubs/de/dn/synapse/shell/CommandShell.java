package de.dn.synapse.shell;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.vfs.Vfs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's typed-command shell: splits a line into words (double quotes keep a
 * message together), changes the folder with "cd" and runs the registered command named by the
 * first word. A failure is printed as its message, in one line.
 */
public final class CommandShell {

    /** Where a command prints its lines. */
    @FunctionalInterface
    public interface Output {
        void line(String text);
    }

    private final String user;
    private final Kernel kernel;
    private final Vfs vfs;
    private final Map<String, ShellCommands.Command> commands;
    private final Output out;
    private String directory;

    public CommandShell(String user, Kernel kernel, Map<String, ShellCommands.Command> commands, Output out) {
        this.user = user;
        this.kernel = kernel;
        this.vfs = kernel.extension(Vfs.class).orElseThrow();
        this.commands = commands;
        this.out = out;
        this.directory = vfs.ensureHome(user);
    }

    public String directory() {
        return directory;
    }

    /** Runs one typed line. */
    public void run(String line) {
        List<String> words = words(line);
        if (words.isEmpty()) {
            return;
        }
        try {
            if (words.get(0).equals("cd")) {
                String target = Vfs.resolve(directory, words.size() > 1 ? words.get(1) : vfs.ensureHome(user));
                if (vfs.stat(target).filter(found -> found.isDirectory()).isEmpty()) {
                    throw new IllegalArgumentException("Kein Ordner: " + target);
                }
                directory = target;
                return;
            }
            ShellCommands.Command command = commands.get(words.get(0));
            if (command == null) {
                throw new IllegalArgumentException("Unbekannter Befehl: " + words.get(0));
            }
            Thread runner = Thread.currentThread();
            command.handler().run(words.subList(1, words.size()),
                    new ShellCommands.Context(user, directory, vfs, kernel, runner::isInterrupted), out);
        } catch (Exception e) {
            out.line(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /** The words of a line; text in double quotes is one word. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean started = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                started = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (started) {
                    words.add(word.toString());
                    word.setLength(0);
                    started = false;
                }
            } else {
                word.append(c);
                started = true;
            }
        }
        if (started) {
            words.add(word.toString());
        }
        return words;
    }
}
