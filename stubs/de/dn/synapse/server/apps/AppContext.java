package de.dn.synapse.server.apps;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.vfs.Vfs;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for what the desktop hands an open app: the user, the kernel and its Vfs, the session
 * whose lock the window's changes run under, and the desktop shell that shows warnings.
 */
public final class AppContext {

    /** The desktop shell: it shows the user warnings. */
    public static final class Shell {

        private final List<String> warnings = new ArrayList<>();

        public synchronized void warn(String text) {
            warnings.add(text);
        }

        /** The warnings not shown yet; they count as shown after this. */
        public synchronized List<String> takeWarnings() {
            List<String> taken = List.copyOf(warnings);
            warnings.clear();
            return taken;
        }
    }

    private final Kernel kernel;
    private final String user;
    private final Object session = new Object();
    private final Shell shell = new Shell();

    public AppContext(Kernel kernel, String user) {
        this.kernel = kernel;
        this.user = user;
    }

    public Vfs vfs() {
        return kernel.extension(Vfs.class).orElseThrow();
    }

    public String user() {
        return user;
    }

    public Kernel kernel() {
        return kernel;
    }

    public Object session() {
        return session;
    }

    /** Runs a change of the window under the session's lock. */
    public void access(Runnable change) {
        synchronized (session) {
            change.run();
        }
    }

    public Shell shell() {
        return shell;
    }
}
