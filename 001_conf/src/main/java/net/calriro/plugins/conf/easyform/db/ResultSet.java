/*
 * Holds one page of items together with the unfiltered total and the filtered count that a paged
 * table shows.
 */
package net.calriro.plugins.conf.easyform.db;

import java.util.List;

public class ResultSet<T> {
    private final int recordsTotal;
    private final int recordsFiltered;
    private List<T> items;

    public ResultSet(List<T> items, int recordsTotal, int recordsFiltered) {
        this.items = items;
        this.recordsTotal = recordsTotal;
        this.recordsFiltered = recordsFiltered;
    }

    public int getRecordsTotal() {
        return recordsTotal;
    }

    public int getRecordsFiltered() {
        return recordsFiltered;
    }

    /**
     * Returns the list passed in, without wrapping it.
     */
    public List<T> getItems() {
        return items;
    }
}
