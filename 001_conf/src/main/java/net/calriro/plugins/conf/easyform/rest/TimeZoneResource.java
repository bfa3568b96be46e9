/*
 * Lists the platform's sorted time zones as JSON options whose label and value are both a
 * localized caption built from the zone's offset and id. The caption pattern comes from the
 * time.zone.caption message, which MessageFormat fills with the formatted offset as argument 0 and
 * the zone id as argument 1.
 */
package net.calriro.plugins.conf.easyform.rest;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import net.calriro.plugins.conf.easyform.rest.dto.Option;
import net.calriro.plugins.conf.util.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/timezones")
public class TimeZoneResource {
    private static final Logger LOGGER = LoggerFactory.getLogger(TimeZoneResource.class);

    @Context
    private Request request;

    private final I18nResolver i18nResolver;

    public TimeZoneResource(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    @GET
    @Produces({"application/json"})
    public Response getAvailableTimeZones() {
        try {
            final List<Option> result = new ArrayList<>();
            final List<TimeZone> timeZones = TimeZone.getSortedTimeZones();
            timeZones.forEach(timeZone -> {
                final String timeZoneCaption = getTimeZoneTitle(timeZone);
                result.add(new Option(timeZoneCaption, timeZoneCaption));
            });

            // The list is turned into a JSON string here. An IOException during that step gives a
            // 500 whose body is the exception message.
            return Response.ok(JsonUtil.stringify(result)).build();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    private String getTimeZoneTitle(TimeZone timeZone) {
        return MessageFormat.format(i18nResolver.getText("time.zone.caption"), displayOffsetToTime(timeZone.getDisplayOffset()), timeZone.getID());
    }

    /**
     * Inserts a colon before the last two characters, so +0530 becomes +05:30. An offset shorter
     * than two characters gives an empty string.
     */
    private String displayOffsetToTime(String displayOffset) {
        if (displayOffset.length() > 1) {
            return displayOffset.substring(0, displayOffset.length() - 2) + ":" + displayOffset.substring(displayOffset.length() - 2);
        } else {
            return "";
        }
    }
}
