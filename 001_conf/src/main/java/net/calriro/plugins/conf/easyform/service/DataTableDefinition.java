/*
 * Maps a data table's numeric column index to a column name and builds an ORDER BY fragment from
 * it. A definition is an ordered column list whose first entry is the id column. Callers pass the
 * table's sort index and direction, and getOrderBy returns either that column with ASC or DESC, or
 * the id-ascending default.
 */
package net.calriro.plugins.conf.easyform.service;

import com.google.common.collect.Lists;

import java.util.List;

import javax.validation.constraints.NotNull;

public class DataTableDefinition {

    private static final String DESC = "DESC";
    private static final String ASC = "ASC";

    private final List<Column> columns;

    private DataTableDefinition(List<Column> columns) {

        this.columns = columns;
    }

    public static DataTableDefinition of(Column idColumn, Column... columns) {
        return new DataTableDefinition(Lists.asList(idColumn, columns));
    }

    /**
     * An out-of-range index or an unsortable column falls back to the default. Any direction other
     * than desc, ignoring case, becomes ASC: for example (1, "desc") on [ID, NAME] gives "NAME
     * DESC".
     */
    public String getOrderBy(int orderColumn, @NotNull String orderDir) {

        final String def = "ID ASC"; // always have a deterministic order for pagination even if the user don't want one

        if (orderColumn >= 0 && orderColumn < columns.size()) {
            Column column = columns.get(orderColumn);
            if (!column.isSortable()) return def;
            final String dir = DESC.equalsIgnoreCase(orderDir) ? DESC : ASC;
            return column + " " + dir;
        }

        return def;
    }

    public static class Column {

        public static final Column ID = of("ID", true, false);

        private final String field;
        private final boolean sortable;
        private final boolean searchable; // may search on this column

        /**
         * Field names are upper-cased, so getField and toString return "NAME" for "name".
         */
        private Column(@NotNull String field, boolean sortable, boolean searchable) {
            this.field = field.toUpperCase();
            this.sortable = sortable;
            this.searchable = searchable;
        }

        public static Column of(@NotNull String field, boolean sortable, boolean searchable) {
            return new Column(field, sortable, searchable);
        }

        public String getField() {
            return field;
        }

        public boolean isSortable() {
            return sortable;
        }

        public boolean isSearchable() {
            return searchable;
        }

        @Override
        public String toString() {
            return field;
        }

    }

}
