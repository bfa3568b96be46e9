/*
 * Checks the flow board admin servlets. Anonymous visitors are redirected to login and non-admins
 * are refused. The settings form only accepts a post whose atl_token field matches the token its
 * own page rendered and set as a cookie. Finally, a configuration service built with the licence
 * is shown to store and return a posted configuration unchanged.
 */
package net.calriro.plugins.conf.flowboard;

import static net.calriro.plugins.conf.TestHost.FLOW_BOARD;
import static net.calriro.plugins.conf.TestHost.bean;
import static net.calriro.plugins.conf.TestHost.http;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.calriro.plugins.conf.TestHost;
import net.calriro.plugins.conf.flowboard.db.ConfigurationService;
import net.calriro.plugins.conf.flowboard.db.ConfigurationServiceImpl;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;

class FlowBoardAdminServletsTest {
    private static final String ADMIN = "/plugins/servlet/flowboard/admin/";

    /**
     * Posts a form-encoded body as admin with the given Cookie header; this overload of http takes
     * a content type and one extra header.
     */
    private static int post(String form, String cookie) {
        return http("POST", ADMIN + "config", "admin", "application/x-www-form-urlencoded", form, "Cookie", cookie).statusCode();
    }

    @Test
    void adminPagesShowToAdminsAndTheSettingsFormNeedsItsToken() throws Exception {
        for (String page : new String[]{"config", "boards"}) {
            HttpResponse<String> anonymous = http("GET", ADMIN + page, null, null);
            assertEquals(302, anonymous.statusCode());
            assertTrue(anonymous.headers().firstValue("Location").orElse("").contains("login"));
            assertEquals(403, http("GET", ADMIN + page, "alice", null).statusCode());
        }
        assertTrue(http("GET", ADMIN + "boards", "admin", null).body().contains("class=\"flowboard-admin-boards\""));

        HttpResponse<String> shown = http("GET", ADMIN + "config", "admin", null);
        // The token is read from the hidden field of the rendered form.
        Matcher token = Pattern.compile("name=\"atl_token\" value=\"(\\w+)\"").matcher(shown.body());
        assertTrue(token.find(), shown.body());
        String cookie = "xsrf.token=" + token.group(1);
        // The same token is set as the xsrf.token cookie, so a post must send it both in the
        // cookie and in the body.
        assertTrue(shown.headers().firstValue("Set-Cookie").orElse("").startsWith(cookie + ";"));

        // A missing token and a wrong token are both refused with 403, even with the right cookie.
        assertEquals(403, post("notify-email=true", cookie));
        assertEquals(403, post("notify-email=true&atl_token=wrong", cookie));
        assertEquals(200, post("notify-email=true&atl_token=" + token.group(1), cookie));
        // unlicensed, the settings are not kept; licensed, every field the form posts is
        assertFalse(bean(FLOW_BOARD, ConfigurationService.class).get().getNotifyEmail());
        ConfigurationService posted = Licensed.configuration("event-card-assigned=true", "event-card-deleted=true", "notify-email=true",
                "option-notification-aggregation=true", "require-write-permission=true", "notify-webhook-url=http://localhost:1/h?a=1&b=2");
        // A second service over the same ActiveObjects, built with the licence, stores the posted
        // configuration. Comparing the Jackson serializations checks every property at once.
        ConfigurationService licensed = new ConfigurationServiceImpl(bean(FLOW_BOARD, ActiveObjects.class), Licensed.LICENSE);
        licensed.update(posted.get());
        ObjectMapper json = new ObjectMapper();
        assertEquals(json.writeValueAsString(posted.get()), json.writeValueAsString(licensed.get()));
    }
}
