package de.dn.jsd.widgets;

import java.util.List;

/** Stand-in for the desktop's label: one line of text. */
public final class Label extends Widget<Label> {

    private String text;

    public Label(String text) {
        this.text = text;
    }

    public Label variant(String variant) {
        return this;
    }

    public Label text(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void show(List<String> lines) {
        lines.add(named() + text);
    }
}
