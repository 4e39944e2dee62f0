package de.dn.synapse.kernel;

import de.dn.synapse.vfs.Vfs;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the host's kernel over one data folder: the registry, the virtual file system
 * (also handed out as an extension), the node's name and a pool of worker threads.
 */
public final class Kernel {

    private final Registry registry = new Registry();
    private final Vfs vfs;
    private final String nodeName;
    private final Workers workers = new Workers();

    public Kernel(Path dataFolder, String nodeName) {
        this.vfs = new Vfs(dataFolder);
        this.nodeName = nodeName;
    }

    public Registry registry() {
        return registry;
    }

    public String nodeName() {
        return nodeName;
    }

    public Workers workers() {
        return workers;
    }

    /** The kernel's own part of the given type; only the Vfs is one here. */
    public <T> Optional<T> extension(Class<T> type) {
        return type.isInstance(vfs) ? Optional.of(type.cast(vfs)) : Optional.empty();
    }

    /** A thread pool that counts its pending tasks, so the host can wait until all are done. */
    public static final class Workers implements Executor {

        private final ExecutorService pool = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "worker");
            thread.setDaemon(true);
            return thread;
        });
        private int pending;

        @Override
        public void execute(Runnable task) {
            synchronized (this) {
                pending++;
            }
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    synchronized (this) {
                        pending--;
                        notifyAll();
                    }
                }
            });
        }

        /** Waits until no task is pending, also none that a finished task started. */
        public synchronized void awaitIdle() throws InterruptedException {
            while (pending > 0) {
                wait();
            }
        }
    }
}
