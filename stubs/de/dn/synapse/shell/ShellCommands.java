package de.dn.synapse.shell;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.vfs.Vfs;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Stand-in for the host's shell command types: a command, its handler and what it runs in. */
public final class ShellCommands {

    private ShellCommands() {
    }

    /** A command that the shell runs when the first word of a line is its name. */
    public record Command(String name, String usage, String description, Handler handler) {}

    @FunctionalInterface
    public interface Handler {
        /** Runs the command with the words after its name; returns the exit code. */
        int run(List<String> args, Context context, CommandShell.Output out) throws Exception;
    }

    /** Who runs the command, in which virtual folder, and whether the run was cancelled. */
    public record Context(String user, String directory, Vfs vfs, Kernel kernel, BooleanSupplier cancelled) {}
}
