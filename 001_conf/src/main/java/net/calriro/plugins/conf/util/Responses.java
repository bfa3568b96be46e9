/*
 * Builds JAX-RS responses for the REST endpoints: JSON bodies, empty statuses, plain-text errors
 * and translated 403 replies. The constructor stores the I18nResolver and UsersService in static
 * fields, and the static methods read them later, so the forbidden replies work only once an
 * instance has been made. Server-error builders log the exception and then send its message, found
 * by walking the cause chain, either as plain text or as a small JSON object under "error".
 */
package net.calriro.plugins.conf.util;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.calriro.plugins.conf.users.UsersService;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static builders for REST responses. The plug-in's configuration creates one instance, which
 * gives the denial messages their translations in the current user's locale.
 */
public class Responses
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Responses.class);

    /**
     * Set by the constructor and used only by forbidden(); a second instance would put its own
     * resolver and service in place of the first.
     */
    private static I18nResolver i18nResolver;
    private static UsersService usersService;

    public enum ResourceType {
        PAGE, BOARD, LIST, CARD, CARD_LINK, CARD_CHECKLIST, CARD_CHECKLIST_ITEM, CARD_COMMENT;

        /**
         * For example CARD_CHECKLIST_ITEM gives "card checklist item".
         */
        public String getDisplayName() {
            return name().toLowerCase(Locale.ROOT).replace('_', ' ');
        }
    }

    public Responses(I18nResolver i18nResolver, UsersService usersService) {
        Responses.i18nResolver = i18nResolver;
        Responses.usersService = usersService;
    }

    public static Response okJson(String json) {
        return Response.ok(json, MediaType.APPLICATION_JSON_TYPE).build();
    }

    public static Response noContent() {
        return Response.noContent().build();
    }

    public static Response notFound() {
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    public static Response badRequest() {
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    public static Response badRequest(String message) {
        return text(Response.Status.BAD_REQUEST, message);
    }

    public static Response accessDenied(ResourceType type, long id) {
        return forbidden("fb.rest.error.access-denied", type.getDisplayName(), id);
    }

    public static Response createDenied(ResourceType child, ResourceType parent, long parentId) {
        return forbidden("fb.rest.error.create-denied", child.getDisplayName(), parent.getDisplayName(), parentId);
    }

    public static Response requiresAdmin() {
        return forbidden("fb.rest.error.requires-admin");
    }

    public static Response unlicensed() {
        return forbidden("fb.rest.error.unlicensed");
    }

    public static Response serverError(Exception e) {
        // The message may be null when no exception in the chain carries one, and text() then
        // sends a body with no content.
        return serverError(getMessage(e), e);
    }

    public static Response serverError(String message, Exception e) {
        LOGGER.error("Error in REST endpoint invocation", e);
        return text(Response.Status.INTERNAL_SERVER_ERROR, message);
    }

    public static Response serverErrorJson(Exception e) {
        LOGGER.error("Error in REST endpoint invocation", e);
        ObjectNode node = Json.newObject();
        node.put("error", getMessage(e));
        String json;
        try {
            json = Json.stringify(node);
        } catch (IOException ioe) {
            // Keeps the reply valid JSON even if writing the tree fails, though the error text is
            // lost in that case.
            json = "{}";
        }
        return Response.serverError().entity(json).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    // The first non-empty message along the cause chain, as easyform's BaseResource finds it.
    private static String getMessage(Exception e) {
        String message = e.getMessage();
        Throwable cause = e.getCause();
        // For example, an exception with no message whose cause says "disk full" gives "disk
        // full"; an empty message counts as none, and the walk stops at the end of the chain.
        while (StringUtils.isEmpty(message) && cause != null) {
            message = cause.getMessage();
            cause = cause.getCause();
        }
        return message;
    }

    private static Response forbidden(String key, Serializable... args) {
        // The user's locale picks the translation, and args fill the message's placeholders, for
        // example "card comment" and the id for an access denial.
        Locale locale = usersService.getUserLocale();
        return text(Response.Status.FORBIDDEN, i18nResolver.getText(locale, key, args));
    }

    private static Response text(Response.Status status, String message) {
        return Response.status(status).entity(message).type(MediaType.TEXT_PLAIN_TYPE).build();
    }
}
