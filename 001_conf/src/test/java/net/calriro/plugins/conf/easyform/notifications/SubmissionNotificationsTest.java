/*
 * Checks that posting and editing a submission through the REST resource sends workbox entries,
 * mails and a webhook call according to the global configuration. The test swaps in a
 * configuration with every notifier on. It posts as bob and waits for the webhook call, then reads
 * the mails from the host outbox and checks the workbox. An edit with fewer options must reach
 * fewer recipients and carry no data table. Refused requests must notify nobody. The previous
 * configuration is restored in finally whatever happens.
 */
package net.calriro.plugins.conf.easyform.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.calriro.plugins.conf.TestHost;
import net.calriro.plugins.conf.easyform.db.Configuration;
import net.calriro.plugins.conf.easyform.db.ConfigurationService;
import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.easyform.db.FormsService;

import org.junit.jupiter.api.Test;

import stubs.Host;
import stubs.HostWorkbox;

class SubmissionNotificationsTest {
    /**
     * Given to the form as its creator and updater key.
     */
    private static final String ALICE_KEY = "ff80800000000002";

    /** The mails of that subject not in seen, by recipient; adds them to seen. */
    private static Map<String, String> newMails(String subject, Set<Path> seen) throws Exception {
        Map<String, String> mails = new HashMap<>();
        try (Stream<Path> files = Files.list(Host.get().outbox())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String mail = Files.readString(file);
                if (mail.contains("\nSubject: " + subject + "\n") && seen.add(file))
                    mails.put(mail.substring(4, mail.indexOf('\n')), mail);
            }
        }
        return mails;
    }

    @Test
    void postedAndEditedSubmissionsNotifyWorkboxEmailAndWebhook() throws Exception {
        BlockingQueue<String> hooks = new LinkedBlockingQueue<>();
        ConfigurationService configurationService = TestHost.bean(TestHost.EASY_FORMS, ConfigurationService.class);
        // Kept so that finally can put the host back as it was for the other tests.
        Configuration before = configurationService.get();
        try {
            Configuration configuration = new Configuration();
            configuration.setNotifyWorkboxEditors(true);
            configuration.setNotifyWorkboxUsers(true);
            configuration.setNotifyWorkboxUsersList("bob");
            configuration.setNotifyEmailEditors(true);
            configuration.setNotifyEmailIncludeData(true);
            configuration.setNotifyEmailRespondent(true);
            configuration.setAllowFormNotificationConfiguration(true);
            configuration.setNotifySpecificEmails(true);
            configuration.setNotifySpecificEmailsList("list@example.com");
            // TestHost.listen returns a URL whose incoming bodies are put into hooks, so poll
            // below can wait for the webhook call.
            configuration.setNotifyWebhookUrl(TestHost.listen(hooks));
            configurationService.update(configuration);

            // alice saves the page, so she watches it: she is its editor
            TestHost.as("alice");
            long pageId = TestHost.page("DS", "Notify page", "<p>form</p>");
            String title = "Notify " + System.nanoTime();
            FormsService formsService = TestHost.bean(TestHost.EASY_FORMS, FormsService.class);
            Form form = formsService.create("notify", pageId, title, ALICE_KEY, false, false, "", "confluence-administrators", "form@example.com");
            formsService.update(form, "{\"fields\":[{\"uid\":\"c1\",\"cid\":\"c1\",\"field_type\":\"text\",\"label\":\"Name\",\"required\":true,\"field_options\":{}}]}", ALICE_KEY);
            String submissions = "/rest/easyform/1.0/forms/" + form.getID() + "/submissions";

            // Snapshot of the live threads before the post, used by the thread check below.
            Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
            HttpResponse<String> posted = TestHost.http("POST", submissions, "bob", "{\"fields\":{\"c1-name\":\"Bob here\"}}");
            assertEquals(200, posted.statusCode());
            // Waits up to 20 seconds for the webhook call. null would mean no call arrived in that
            // time.
            String hook = hooks.poll(20, TimeUnit.SECONDS);
            assertNotNull(hook);
            assertTrue(hook.contains("\"formId\":\"" + form.getID() + "\"") && hook.contains("Bob here"));

            // the webhook is the last notifier: the mails and workbox entries are done
            String subject = "Easy Form submitted - " + title;
            Set<Path> seen = new HashSet<>();
            Map<String, String> mails = newMails(subject, seen);
            // The first post reaches five addresses: alice as page editor, admin, the form's
            // address, the configured list and bob as respondent. Each mail names Bob Baker and
            // has the submitted value in a table cell.
            assertEquals(Set.of("alice@example.com", "admin@example.com", "form@example.com", "list@example.com", "bob@example.com"), mails.keySet());
            assertTrue(mails.values().stream().allMatch(mail -> mail.contains("Bob Baker</a>") && mail.contains("<td>Bob here</td>")));
            HostWorkbox workbox = Host.get().service(HostWorkbox.class);
            assertTrue(workbox.notifications("alice").stream().anyMatch(n -> n.getItemTitle().equals(subject)));
            assertTrue(workbox.notifications("bob").stream().anyMatch(n -> n.getItemTitle().equals(subject)));
            // no thread is left behind a recipient: at most the notification service's own worker is new
            assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> !threads.contains(t) && t.getName().startsWith("pool-")).count() <= 1);

            // the edit, with the form's own recipients and the data turned off
            configuration.setAllowFormNotificationConfiguration(false);
            configuration.setNotifyEmailIncludeData(false);
            configurationService.update(configuration);
            // Takes the first row id out of the POST response JSON. If the pattern does not match,
            // replaceAll returns the whole body unchanged.
            String submissionId = posted.body().replaceAll(".*\"rows\":\\[\\{\"id\":(\\d+).*", "$1");
            assertEquals(200, TestHost.http("PUT", submissions + "/" + submissionId, "bob", "{\"fields\":{\"c1-name\":\"Bob again\"}}").statusCode());
            hook = hooks.poll(20, TimeUnit.SECONDS);
            assertNotNull(hook);
            assertTrue(hook.contains("Bob again"));
            mails = newMails(subject, seen);
            // Only alice, the list and bob are mailed for the edit, and no mail contains a table.
            assertEquals(Set.of("alice@example.com", "list@example.com", "bob@example.com"), mails.keySet());
            assertFalse(mails.values().stream().anyMatch(mail -> mail.contains("<table")));

            // a missing form or someone else's submission: refused, nobody notified
            assertEquals(404, TestHost.http("POST", "/rest/easyform/1.0/forms/999999/submissions", "bob", "{\"fields\":{}}").statusCode());
            // The submission is bob's, so alice's edit is refused with 403.
            assertEquals(403, TestHost.http("PUT", submissions + "/" + submissionId, "alice", "{\"fields\":{\"c1-name\":\"x\"}}").statusCode());
            // Two seconds with no webhook call shows that neither refused request notified anyone.
            assertEquals(null, hooks.poll(2, TimeUnit.SECONDS));
        } finally {
            // Restores the configuration read at the start, even when an assertion above fails.
            configurationService.update(before);
        }
    }
}
