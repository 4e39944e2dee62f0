package de.dn.jsd.widgets;

import java.util.List;
import java.util.function.Consumer;

/** Stand-in for the desktop's button: a click runs its handler unless it is disabled. */
public final class Button extends Widget<Button> {

    private final String text;
    private boolean enabled = true;
    private Consumer<Button> handler = button -> { };

    private Button(String text) {
        this.text = text;
    }

    public static Button of(String icon, String text) {
        return new Button(text);
    }

    public Button variant(String variant) {
        return this;
    }

    public Button enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Button onClick(Consumer<Button> handler) {
        this.handler = handler;
        return this;
    }

    /** What the desktop does when the user clicks; a disabled button does nothing. */
    public void click() {
        if (enabled) {
            handler.accept(this);
        }
    }

    @Override
    public void show(List<String> lines) {
        lines.add(named() + "[" + text + "]" + (enabled ? "" : " (gesperrt)"));
    }
}
