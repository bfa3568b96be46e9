// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.user.ConfluenceUser;

/** A watch: a user who receives news of a content. */
public class Notification {
    private final ConfluenceUser receiver;

    public Notification(ConfluenceUser receiver) {
        this.receiver = receiver;
    }

    public ConfluenceUser getReceiver() {
        return receiver;
    }
}
