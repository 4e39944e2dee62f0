package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Window;

/** Stand-in for the desktop's app contract: an app that the user opens, maybe with an argument. */
public interface OsApp {

    String id();

    String title();

    String icon();

    /** The app for the given argument, for example a folder. */
    OsApp withArgument(String argument);

    Window open(AppContext context);
}
