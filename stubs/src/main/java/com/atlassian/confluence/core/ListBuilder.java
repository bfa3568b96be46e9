// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.core;

import java.util.ArrayList;
import java.util.List;

/** A list handed out in pages. */
public class ListBuilder<T> {
    private final List<T> items;

    public ListBuilder(List<T> items) {
        this.items = new ArrayList<>(items);
    }

    public int getAvailableSize() {
        return items.size();
    }

    /** The items of page pageNumber (from 0), pageSize items a page. */
    public List<T> getPage(int pageNumber, int pageSize) {
        int from = Math.min(items.size(), Math.max(0, pageNumber) * pageSize);
        int to = Math.min(items.size(), from + pageSize);
        return new ArrayList<>(items.subList(from, to));
    }
}
