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

    /** At most maxResults items, from the item at startIndex (from 0). */
    public List<T> getPage(int startIndex, int maxResults) {
        int from = Math.min(items.size(), Math.max(0, startIndex));
        int to = Math.min(items.size(), from + maxResults);
        return new ArrayList<>(items.subList(from, to));
    }
}
