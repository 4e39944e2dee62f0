package de.dn.jsd.widgets;

import java.util.List;
import java.util.Optional;

/**
 * Stand-in for the desktop's widget base: a widget has a test id, can be found by it and shows
 * itself as text lines.
 */
public abstract class Widget<W extends Widget<W>> {

    private String testId = "";

    @SuppressWarnings("unchecked")
    public W testId(String testId) {
        this.testId = testId;
        return (W) this;
    }

    /** This widget or the one inside it with the test id. */
    public Optional<Widget<?>> find(String id) {
        return testId.equals(id) ? Optional.of(this) : Optional.empty();
    }

    /** Adds this widget's text lines. */
    public abstract void show(List<String> lines);

    /** The line prefix that names the test id, so a user knows what to type into or click. */
    protected String named() {
        return testId.isEmpty() ? "" : testId + ": ";
    }
}
