package de.dn.synapse.ui;

import de.dn.jsd.widgets.Widget;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the desktop's console widget: keeps the printed lines; worker threads print too. */
public final class Console extends Widget<Console> {

    private final Object session;
    private final List<String> printed = new ArrayList<>();

    /** The session is the lock that the window's changes run under. */
    public Console(Object session) {
        this.session = session;
    }

    public Console readOnly(boolean readOnly) {
        return this;
    }

    public Console height(int height) {
        return this;
    }

    public void print(String text) {
        synchronized (session) {
            printed.add(text);
        }
    }

    @Override
    public void show(List<String> lines) {
        synchronized (session) {
            new ArrayList<>(printed).forEach(line -> lines.add(named() + line));
        }
    }
}
