/*
 * Holds the ordered columns of a table and turns a requested column index and direction into an
 * order clause such as TITLE DESC, falling back to ID ASC.
 */
package net.calriro.plugins.conf.flowboard.rest;

import com.google.common.collect.Lists;

import java.util.List;

import javax.validation.constraints.NotNull;

public class DataTableDefinition {

    private final List<Column> columns;

    private DataTableDefinition(List<Column> columns) {
        this.columns = columns;
    }

    /**
     * The id column always sits at index 0, followed by the other columns in the order given.
     */
    public static DataTableDefinition of(Column idColumn, Column... columns) {
        return new DataTableDefinition(Lists.asList(idColumn, columns));
    }

    /**
     * Indexes out of range and unsortable columns fall back to ID ASC, using the shared Column.ID,
     * whatever id column was passed to of. Any direction other than desc, in any letter case,
     * becomes ASC. For example, with columns ID and a sortable TITLE, index 1 with desc gives
     * TITLE DESC, and index 5 gives ID ASC.
     */
    public String getOrderBy(int orderColumn, @NotNull String orderDir) {
        final String def = Column.ID + " " + "ASC";
        if ((orderColumn < 0) || (orderColumn >= columns.size())) {
            return def;
        }
        final Column column = columns.get(orderColumn);
        if (!column.isSortable()) {
            return def;
        }
        final String dir = "DESC".equalsIgnoreCase(orderDir) ? "DESC" : "ASC";
        return column + " " + dir;
    }

    public static class Column {

        /**
         * Shared default id column, sortable but not searchable.
         */
        public static Column ID = Column.of("ID", true, false);

        private final String field;
        private final boolean sortable;
        private final boolean searchable;

        private Column(@NotNull String field, boolean sortable, boolean searchable) {
            // Field names are stored in upper case, so a column created as title is emitted as
            // TITLE by toString and getOrderBy.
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
