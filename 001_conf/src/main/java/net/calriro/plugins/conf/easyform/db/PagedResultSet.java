package net.calriro.plugins.conf.easyform.db;

import java.util.List;

/**
 * A result set that also records the offset and limit its page was read with.
 */
public class PagedResultSet<T> extends ResultSet<T> {
    private final int offset;
    private final int limit;

    public PagedResultSet(List<T> items, int recordsTotal, int recordsFiltered, int offset, int limit) {
        super(items, recordsTotal, recordsFiltered);
        this.offset = offset;
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }
}
