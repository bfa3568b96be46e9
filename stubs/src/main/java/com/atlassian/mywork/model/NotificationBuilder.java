// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.mywork.model;

public class NotificationBuilder {
    private String application;
    private String title;
    private String itemTitle;
    private String description;
    private String groupingId;

    public NotificationBuilder application(String application) {
        this.application = application;
        return this;
    }

    public NotificationBuilder title(String title) {
        this.title = title;
        return this;
    }

    public NotificationBuilder itemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
        return this;
    }

    public NotificationBuilder description(String description) {
        this.description = description;
        return this;
    }

    public NotificationBuilder groupingId(String groupingId) {
        this.groupingId = groupingId;
        return this;
    }

    public Notification createNotification() {
        return new Notification(application, title, itemTitle, description, groupingId);
    }
}
