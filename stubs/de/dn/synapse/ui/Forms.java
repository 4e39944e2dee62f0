package de.dn.synapse.ui;

import de.dn.jsd.widgets.TextField;

/** Stand-in for the desktop's form helpers. */
public final class Forms {

    private Forms() {
    }

    /** A text field with its label, its first value and its test id. */
    public static TextField field(String label, String value, String testId) {
        return new TextField(label, value).testId(testId);
    }
}
