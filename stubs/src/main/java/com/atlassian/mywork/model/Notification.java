// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.mywork.model;

/** A workbox notification for a user. */
public class Notification {
    private final String application;
    private final String title;
    private final String itemTitle;
    private final String description;
    private final String groupingId;

    public Notification(String application, String title, String itemTitle, String description, String groupingId) {
        this.application = application;
        this.title = title;
        this.itemTitle = itemTitle;
        this.description = description;
        this.groupingId = groupingId;
    }

    public String getTitle() {
        return title;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "[" + application + " / " + groupingId + "] " + title + ": " + itemTitle + " - " + description;
    }
}
