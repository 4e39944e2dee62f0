package de.dn.synapse.git;

import de.dn.synapse.module.ModuleContext;
import de.dn.synapse.module.SynapseModule;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.storage.file.WindowCacheConfig;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.SystemReader;

/** Versionsverwaltung über reines Java (JGit): stellt die Git-App und den
 *  Shell-Befehl {@code git} bereit – git auf dem Rechner wird nicht
 *  gebraucht. */
public final class GitModule implements SynapseModule {

  /** Der SystemReader vor dem Start, wird beim Stoppen wieder eingesetzt. */
  private SystemReader previous;

  @Override
  public void start(ModuleContext context) {
    // The current reader is kept so stop() can restore it. The replacement is process-wide and
    // affects all JGit use.
    previous = SystemReader.getInstance();
    // The wrapper delegates everything except the three config files to the previous reader.
    SystemReader.setInstance(new IsolatedReader(previous));
    GitService git = new GitService(context.kernel());
    context.installApp(new GitApp(git));
    context.shellCommand(new GitCommand(git).command());
    context.log("Git bereit (JGit)");
  }

  @Override
  public void stop() {
    if (previous != null) {
      SystemReader.setInstance(previous);
      previous = null;
    }
    // Files are released after the reader is restored, so cached repositories and pack files stop
    // holding open files.
    releaseFiles();
  }

  /** Gibt alle Repository-Dateien frei: leert den Repository-Cache und
   *  setzt den WindowCache neu auf. */
  static void releaseFiles() {
    RepositoryCache.clear();
    // Installing a fresh default configuration replaces the window cache and drops its open pack
    // file handles.
    new WindowCacheConfig().install();
  }

  /** Eine Systemumgebung ohne {@code .config/jgit/} und ohne {@code .gitconfig}:
   *  was du auf dem Rechner konfiguriert hast, bleibt auf dem Rechner. */
  private static final class IsolatedReader extends SystemReader.Delegate {
    IsolatedReader(SystemReader delegate) {
      super(delegate);
    }

    @Override
    public FileBasedConfig openUserConfig(Config parent, FS fs) {
      return new Empty(parent, fs);
    }

    @Override
    public FileBasedConfig openSystemConfig(Config parent, FS fs) {
      return new Empty(parent, fs);
    }

    @Override
    public FileBasedConfig openJGitConfig(Config parent, FS fs) {
      return new Empty(parent, fs);
    }
  }

  private static final class Empty extends FileBasedConfig {
    /**
     * A null file means there is no backing file. Load and save do nothing, and isOutdated is
     * false, so JGit never reloads these configs.
     */
    Empty(Config parent, FS fs) { super(parent, null, fs); }
    @Override public void load() { }
    @Override public void save() { }
    @Override public boolean isOutdated() { return false; }
  }
}
