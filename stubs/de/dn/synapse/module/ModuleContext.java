package de.dn.synapse.module;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.server.apps.OsApp;
import de.dn.synapse.shell.ShellCommands;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host desktop's module context: it keeps the apps and shell commands that a
 * module installed, so the host can open and run them.
 */
public final class ModuleContext {

    private final Kernel kernel;
    private final List<OsApp> apps = new ArrayList<>();
    private final Map<String, ShellCommands.Command> commands = new LinkedHashMap<>();

    public ModuleContext(Kernel kernel) {
        this.kernel = kernel;
    }

    public Kernel kernel() {
        return kernel;
    }

    public void installApp(OsApp app) {
        apps.add(app);
    }

    public void shellCommand(ShellCommands.Command command) {
        commands.put(command.name(), command);
    }

    public void log(String line) {
        System.out.println(line);
    }

    /** The installed apps, for the host. */
    public List<OsApp> apps() {
        return apps;
    }

    /** The installed shell commands by name, for the host's shell. */
    public Map<String, ShellCommands.Command> commands() {
        return commands;
    }
}
