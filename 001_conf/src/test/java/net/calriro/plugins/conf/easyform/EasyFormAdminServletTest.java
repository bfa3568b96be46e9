/*
 * Runs the Easy Forms admin servlet over HTTP on the test host. The save test first GETs the page
 * to get the session cookie and the token embedded in the form. It then POSTs every setting,
 * checks both the re-rendered page and the stored Configuration, and makes sure posts without a
 * matching token are refused. The finally block writes the earlier configuration back, so other
 * tests see the settings they started with. The second test checks that anonymous users are
 * redirected and non-admin users are refused.
 */
package net.calriro.plugins.conf.easyform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import net.calriro.plugins.conf.TestHost;
import net.calriro.plugins.conf.easyform.db.Configuration;
import net.calriro.plugins.conf.easyform.db.ConfigurationService;

import org.junit.jupiter.api.Test;

class EasyFormAdminServletTest {
    private static final String PATH = "/plugins/servlet/easyform/admin";

    /**
     * Always posts as admin with a form-encoded body; when cookie is null, TestHost leaves the
     * Cookie header out, which is how the tokenless case is sent.
     */
    private static HttpResponse<String> post(String cookie, String form) {
        return TestHost.http("POST", PATH, "admin", "application/x-www-form-urlencoded", form, "Cookie", cookie);
    }

    @Test
    void adminSavesEverySettingAndSeesItAgain() throws Exception {
        ConfigurationService configurationService = TestHost.bean(TestHost.EASY_FORMS, ConfigurationService.class);
        Configuration before = configurationService.get();
        try {
            HttpResponse<String> page = TestHost.http("GET", PATH, "admin", null);
            assertEquals(200, page.statusCode());
            // Keeps only the name=value part of the first Set-Cookie header, dropping attributes
            // such as Path, so it can be sent back as a Cookie header.
            String cookie = page.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
            // The token is the cookie's value, and the page is expected to hold the same value in
            // its hidden atl_token field.
            String token = cookie.substring(cookie.indexOf('=') + 1);
            assertTrue(page.body().contains("name=\"atl_token\" value=\"" + token + "\""));

            String form = "atl_token=" + token + "&prohibit-report-delete-submissions=true&notify-workbox-users=true"
                    + "&notify-workbox-users-list=bob&notify-email-include-data=true&notify-email-respondent=true"
                    + "&notify-email-editors=true&notify-email-users=true&notify-email-users-list=alice"
                    + "&allow-form-notification-configuration=true&notify-specific-emails=true"
                    + "&notify-specific-emails-list=a%26b%40example.com&notify-webhook-url=http%3A%2F%2Flocalhost%3A1%2Fhook"
                    + "&db-identifier-delimiter=BACK_QUOTE&max-groups-in-group-search-results=42";
            HttpResponse<String> saved = post(cookie, form);
            assertEquals(200, saved.statusCode());
            assertTrue(saved.body().contains("value=\"42\""));
            // The ampersand is expected to appear escaped both in the page and in the stored list.
            assertTrue(saved.body().contains("value=\"a&amp;b@example.com\""));
            assertTrue(saved.body().contains("<option value=\"BACK_QUOTE\" selected=\"selected\">"));

            Configuration stored = configurationService.get();
            assertTrue(stored.isProhibitReportDeleteSubmissions() && stored.getNotifyWorkboxUsers() && stored.getNotifyEmailIncludeData()
                    && stored.isNotifyEmailRespondent() && stored.getNotifyEmailEditors() && stored.getNotifyEmailUsers()
                    && stored.isAllowFormNotificationConfiguration() && stored.isNotifySpecificEmails());
            // unticked boxes are saved as false
            assertFalse(stored.getNotifyWorkboxEditors() || stored.isRegexValidationEnabled());
            assertEquals("bob", stored.getNotifyWorkboxUsersList());
            assertEquals("alice", stored.getNotifyEmailUsersList());
            assertEquals("a&amp;b@example.com", stored.getNotifySpecificEmailsList());
            assertEquals("http://localhost:1/hook", stored.getNotifyWebhookUrl());
            assertEquals("BACK_QUOTE", stored.getDbIdentifierDelimiter());
            assertEquals(42, stored.getMaxGroupsInGroupSearchResults());

            // no token, or a token that is not the cookie's: refused, nothing saved
            assertEquals(403, post(null, "max-groups-in-group-search-results=7").statusCode());
            // The cookie is valid here, but the posted token does not match it, so the request
            // must be refused just like the one with no cookie.
            assertEquals(403, post(cookie, "atl_token=forged&max-groups-in-group-search-results=7").statusCode());
            assertEquals(42, configurationService.get().getMaxGroupsInGroupSearchResults());
        } finally {
            // Restores the settings even when an assertion fails, since the configuration service
            // is shared by every test on the host.
            configurationService.update(before);
        }
    }

    @Test
    void othersAreSentToLoginOrRefused() {
        HttpResponse<String> anonymous = TestHost.http("GET", PATH, null, null);
        // Anonymous users are sent to the login page with a return destination, not given a 403.
        assertEquals(302, anonymous.statusCode());
        assertTrue(anonymous.headers().firstValue("Location").orElseThrow().contains("/login.action?os_destination="));
        // alice is signed in but is not an admin, so she gets a plain 403.
        assertEquals(403, TestHost.http("GET", PATH, "alice", null).statusCode());
    }
}
