package net.calriro.plugins.conf.flowboard;

import static net.calriro.plugins.conf.TestHost.FLOW_BOARD;
import static net.calriro.plugins.conf.TestHost.bean;
import static net.calriro.plugins.conf.TestHost.http;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.calriro.plugins.conf.TestHost;
import net.calriro.plugins.conf.flowboard.db.Configuration;
import net.calriro.plugins.conf.flowboard.db.ConfigurationService;
import net.calriro.plugins.conf.flowboard.db.ConfigurationServiceImpl;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;

class FlowBoardAdminServletsTest {
    private static final String ADMIN = "/plugins/servlet/flowboard/admin/";

    private static HttpResponse<String> post(String form, String cookie) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + TestHost.RUNNER.port() + ADMIN + "config"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()))
                .header("Content-Type", "application/x-www-form-urlencoded").header("Cookie", cookie)
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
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
        assertEquals(200, shown.statusCode());
        Matcher token = Pattern.compile("name=\"atl_token\" value=\"(\\w+)\"").matcher(shown.body());
        assertTrue(token.find(), shown.body());
        String cookie = shown.headers().firstValue("Set-Cookie").orElse("").split(";")[0];
        assertEquals("xsrf.token=" + token.group(1), cookie);

        assertEquals(403, post("notify-email=true", cookie).statusCode());
        assertEquals(403, post("notify-email=true&atl_token=wrong", cookie).statusCode());
        HttpResponse<String> saved = post("notify-email=true&atl_token=" + token.group(1), cookie);
        assertEquals(200, saved.statusCode());
        // unlicensed, the settings are not kept
        assertFalse(bean(FLOW_BOARD, ConfigurationService.class).get().getNotifyEmail());
        assertTrue(saved.body().contains("name=\"notify-email\" value=\"true\">"), saved.body());
    }

    @Test
    void aLicensedInstallKeepsEveryPostedSetting() throws Exception {
        Map<String, String[]> form = new HashMap<>();
        for (String field : new String[]{"event-card-assigned", "event-card-deleted", "event-card-overdue", "option-notify-actor",
                "option-notification-aggregation", "notify-email", "require-write-permission"}) {
            form.put(field, new String[]{"true"});
        }
        form.put("notify-slack-url", new String[]{"http://localhost:1/slack"});
        form.put("notify-webhook-url", new String[]{"http://localhost:1/hook?a=1&b=2"});
        Configuration posted = Configuration.fromParameters(form);
        ConfigurationService licensed = new ConfigurationServiceImpl(bean(FLOW_BOARD, ActiveObjects.class), Licensed.LICENSE);
        licensed.update(posted);
        ObjectMapper json = new ObjectMapper();
        assertEquals(json.writeValueAsString(posted), json.writeValueAsString(licensed.get()));
    }
}
