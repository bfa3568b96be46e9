// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.mywork.service;

import com.atlassian.mywork.model.Notification;

import java.util.concurrent.Future;

public interface LocalNotificationService {
    /** Adds the notification to the workbox of the user of that login name. */
    Future<Notification> createOrUpdate(String username, Notification notification);
}
