package net.calriro.plugins.conf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.Locale;

import javax.ws.rs.core.Response;

import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Responses.ResourceType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ResponsesTest {

    @BeforeAll
    static void setUp() {
        I18nResolver i18n = new I18nResolver() {
            @Override
            public String getText(String key) {
                return key;
            }

            @Override
            public String getText(String key, Serializable... arguments) {
                return getText(Locale.ROOT, key, arguments);
            }

            @Override
            public String getText(Locale locale, String key, Serializable... arguments) {
                return locale + " " + key + ": " + MessageFormat.format("{0}|{1}|{2}", (Object[]) arguments);
            }
        };
        // only the current user's locale is asked for
        UsersService usersService = (UsersService) Proxy.newProxyInstance(UsersService.class.getClassLoader(),
                new Class<?>[] {UsersService.class}, (proxy, method, args) -> Locale.FRENCH);
        new Responses(i18n, usersService);
    }

    private static void assertResponse(int status, Object body, Response response) {
        assertEquals(status, response.getStatus());
        assertEquals(body, response.getEntity());
    }

    @Test
    void successAndClientErrors() {
        Response ok = Responses.okJson("{\"a\":1}");
        assertResponse(200, "{\"a\":1}", ok);
        assertEquals("application/json", ok.getMediaType().toString());
        assertResponse(204, null, Responses.noContent());
        assertResponse(404, null, Responses.notFound());
        assertResponse(400, null, Responses.badRequest());
        assertResponse(400, "Illegal URI", Responses.badRequest("Illegal URI"));
    }

    @Test
    void deniedResponsesNameTheResource() {
        assertResponse(403, "fr fb.rest.error.access-denied: card checklist item|5|{2}",
                Responses.accessDenied(ResourceType.CARD_CHECKLIST_ITEM, 5));
        assertResponse(403, "fr fb.rest.error.create-denied: card|list|7",
                Responses.createDenied(ResourceType.CARD, ResourceType.LIST, 7));
        assertResponse(403, "fr fb.rest.error.requires-admin: {0}|{1}|{2}", Responses.requiresAdmin());
        assertResponse(403, "fr fb.rest.error.unlicensed: {0}|{1}|{2}", Responses.unlicensed());
    }

    @Test
    void serverErrorsCarryTheMessage() {
        Exception wrapped = new RuntimeException((String) null, new IOException("disk full"));
        assertResponse(500, "disk full", Responses.serverError(wrapped));
        assertResponse(500, "Import failed", Responses.serverError("Import failed", new IOException("x")));
        Response json = Responses.serverErrorJson(new IllegalStateException("bad \"state\""));
        assertResponse(500, "{\"error\":\"bad \\\"state\\\"\"}", json);
        assertEquals("application/json", json.getMediaType().toString());
        assertNull(Responses.notFound().getMediaType());
    }
}
