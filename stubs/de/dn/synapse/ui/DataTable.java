package de.dn.synapse.ui;

import de.dn.jsd.widgets.Widget;

import java.util.List;

/** Stand-in for the desktop's table: shows its rows under the column names, or the empty text. */
public final class DataTable extends Widget<DataTable> {

    /** One row: a key and one cell per column. */
    public record Row(String key, List<String> cells) {
        public static Row of(String key, String... cells) {
            return new Row(key, List.of(cells));
        }
    }

    private final List<String> columns;
    private List<Row> rows = List.of();
    private String empty = "";

    public DataTable(String... columns) {
        this.columns = List.of(columns);
    }

    public DataTable height(int height) {
        return this;
    }

    public DataTable rows(List<Row> rows) {
        this.rows = List.copyOf(rows);
        return this;
    }

    public DataTable empty(String empty) {
        this.empty = empty;
        return this;
    }

    @Override
    public void show(List<String> lines) {
        lines.add(named() + String.join(" | ", columns));
        if (rows.isEmpty()) {
            lines.add(named() + empty);
        }
        rows.forEach(row -> lines.add(named() + String.join(" | ", row.cells())));
    }
}
