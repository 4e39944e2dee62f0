package de.dn.synapse.host;

import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.TextField;
import de.dn.synapse.git.GitModule;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.module.ModuleContext;
import de.dn.synapse.module.SynapseModule;
import de.dn.synapse.server.apps.AppContext;
import de.dn.synapse.server.apps.OsApp;
import de.dn.synapse.shell.CommandShell;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Stand-in for the host desktop's start: boots a kernel over a data folder for one user, starts
 * the Git module and runs typed lines. "cd" and the installed shell commands go to the shell;
 * "open <app> [argument]", "type <testId> <text>" and "click <testId>" work the app's window,
 * which is shown as text once the workers are idle. At the end of the input the module stops.
 */
public final class Host {

    private final String user;
    private final Kernel kernel;
    private final ModuleContext context;
    private final SynapseModule module = new GitModule();
    private final CommandShell shell;
    private final CommandShell.Output out;
    private AppContext app;
    private Window window;

    public Host(String user, Path dataFolder, CommandShell.Output out) {
        this.user = user;
        this.out = out;
        this.kernel = new Kernel(dataFolder, "localhost");
        this.context = new ModuleContext(kernel);
        module.start(context);
        this.shell = new CommandShell(user, kernel, context.commands(), out);
    }

    public Kernel kernel() {
        return kernel;
    }

    /** Runs one typed line. */
    public void run(String line) throws InterruptedException {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "open" -> open(words.length > 1 ? words[1] : "", words.length > 2 ? words[2].trim() : null);
            case "type" -> {
                TextField field = widget(words, TextField.class);
                if (field != null) {
                    app.access(() -> field.value(words.length > 2 ? words[2] : ""));
                }
            }
            case "click" -> {
                Button button = widget(words, Button.class);
                if (button != null) {
                    app.access(button::click);
                }
            }
            default -> {
                shell.run(line);
                return;
            }
        }
        kernel.workers().awaitIdle();
        show();
    }

    /** Prints the open window and the warnings that came since the last time. */
    private void show() {
        if (window != null) {
            synchronized (app.session()) {
                window.lines().forEach(out::line);
            }
            app.shell().takeWarnings().forEach(warning -> out.line("Warnung: " + warning));
        }
    }

    private void open(String id, String argument) {
        OsApp found = context.apps().stream().filter(installed -> installed.id().equals(id)).findFirst().orElse(null);
        if (found == null) {
            out.line("Keine App: " + id);
            return;
        }
        app = new AppContext(kernel, user);
        // The window is shown once as it opens, before its workers can fill it in.
        app.access(() -> {
            window = found.withArgument(argument).open(app);
            show();
        });
    }

    /** The widget of the open window with the test id, or null after saying what is missing. */
    private <T> T widget(String[] words, Class<T> type) {
        String id = words.length > 1 ? words[1] : "";
        Object found = window == null ? null : window.find(id).orElse(null);
        if (!type.isInstance(found)) {
            out.line("Nichts zum Bedienen: " + id);
            return null;
        }
        return type.cast(found);
    }

    public void stop() {
        module.stop();
    }

    /**
     * Arguments: the user (default "gast"), the data folder (default: under the system temp
     * folder), then registry entries as key=value, such as rights/gast/read=/srv.
     */
    public static void main(String[] args) throws Exception {
        String user = args.length > 0 ? args[0] : "gast";
        Path data = args.length > 1 ? Path.of(args[1])
                : Path.of(System.getProperty("java.io.tmpdir"), "synapse-data");
        PrintStream console = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Host host = new Host(user, data, console::println);
        for (int i = 2; i < args.length; i++) {
            String[] entry = args[i].split("=", 2);
            host.kernel.registry().put(entry[0], entry.length > 1 ? entry[1] : "");
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            console.println(user + ":" + host.shell.directory() + "$ " + line);
            host.run(line);
        }
        host.stop();
    }
}
