package de.dn.jsd.widgets;

import java.util.List;

/** Stand-in for the desktop's text field: a label and the text typed into it. */
public final class TextField extends Widget<TextField> {

    private final String label;
    private String value;

    public TextField(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String value() {
        return value;
    }

    public TextField value(String value) {
        this.value = value;
        return this;
    }

    @Override
    public void show(List<String> lines) {
        lines.add(named() + label + " [" + value + "]");
    }
}
