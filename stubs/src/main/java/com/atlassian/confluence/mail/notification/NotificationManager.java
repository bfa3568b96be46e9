// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.List;

public interface NotificationManager {
    /** The watches of a content. */
    List<Notification> getNotificationsByContent(ContentEntityObject content);
}
