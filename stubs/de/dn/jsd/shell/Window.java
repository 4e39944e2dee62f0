package de.dn.jsd.shell;

import de.dn.jsd.widgets.Widget;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Stand-in for the desktop's window: a title over one content widget. */
public final class Window extends Widget<Window> {

    private String title;
    private Widget<?> content;

    public Window(String title) {
        this.title = title;
    }

    public Window icon(String icon) {
        return this;
    }

    public Window position(int x, int y) {
        return this;
    }

    public Window size(int width, int height) {
        return this;
    }

    public Window title(String title) {
        this.title = title;
        return this;
    }

    public Window content(Widget<?> content) {
        this.content = content;
        return this;
    }

    @Override
    public Optional<Widget<?>> find(String id) {
        return super.find(id).or(() -> content == null ? Optional.empty() : content.find(id));
    }

    @Override
    public void show(List<String> lines) {
        lines.add("=== " + title + " ===");
        if (content != null) {
            content.show(lines);
        }
    }

    /** The window as text lines. */
    public List<String> lines() {
        List<String> lines = new ArrayList<>();
        show(lines);
        return lines;
    }
}
