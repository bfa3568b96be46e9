// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.user.search.page;

/** Results handed out one by one. */
public interface Pager<T> extends Iterable<T> {
}
