package de.dn.jsd.widgets;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Stand-in for the desktop's box: holds other widgets, one below or beside the other. */
public final class Box extends Widget<Box> {

    private final List<Widget<?>> children = new ArrayList<>();

    public static Box vertical(Widget<?>... children) {
        return new Box().add(children);
    }

    public static Box horizontal(Widget<?>... children) {
        return new Box().add(children);
    }

    public Box gap(int gap) {
        return this;
    }

    public Box align(String align) {
        return this;
    }

    public Box add(Widget<?>... widgets) {
        children.addAll(List.of(widgets));
        return this;
    }

    public Box removeAll() {
        children.clear();
        return this;
    }

    @Override
    public Optional<Widget<?>> find(String id) {
        Optional<Widget<?>> found = super.find(id);
        for (Widget<?> child : children) {
            found = found.or(() -> child.find(id));
        }
        return found;
    }

    @Override
    public void show(List<String> lines) {
        new ArrayList<>(children).forEach(child -> child.show(lines));
    }
}
