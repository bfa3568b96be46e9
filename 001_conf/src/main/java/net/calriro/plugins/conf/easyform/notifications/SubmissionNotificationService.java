/*
 * Entry point for notifying about a new submission, given its submitter, form and submission.
 */
package net.calriro.plugins.conf.easyform.notifications;

import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.easyform.db.Submission;
import net.calriro.plugins.conf.users.ArtemisUser;

public interface SubmissionNotificationService {

    void send(ArtemisUser submitter, Form form, Submission submission);
}
