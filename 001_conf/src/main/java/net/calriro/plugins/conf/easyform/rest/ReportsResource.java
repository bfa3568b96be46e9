/*
 * Serves one GET endpoint that exports a form's report as JSON, XML, CSV or Excel. It checks that
 * the form exists and that the caller may view its report. It then hands back a streaming body
 * that calls Reports.serializeReport only when the response is written, with the media type chosen
 * by Reports from the format query parameter.
 */
package net.calriro.plugins.conf.easyform.rest;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import net.calriro.plugins.conf.easyform.EasyFormsPluginService;
import net.calriro.plugins.conf.easyform.PermissionsService;
import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.easyform.db.FormsService;
import net.calriro.plugins.conf.easyform.db.SubmissionsService;
import net.calriro.plugins.conf.easyform.reports.Reports;
import net.calriro.plugins.conf.users.UsersService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/forms/{formId}/report")
public class ReportsResource extends BaseResource {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReportsResource.class);

    /**
     * Injected per request; the method in this class does not read it.
     */
    @Context
    private Request request;

    public ReportsResource
            (PermissionsService permissionsService,
             PageManager pageManager,
             FormsService formsService,
             SubmissionsService submissionsService,
             UsersService usersService,
             EasyFormsPluginService pluginService,
             I18nResolver i18nResolver) {
        super(permissionsService, pageManager, formsService, submissionsService, usersService,pluginService,i18nResolver);

    }

    /**
     * Responds 404 for an unknown form, 403 when its report is not viewable, and otherwise 200
     * with the streamed report. With download=true the response also asks the client to save the
     * body as a file.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "text/csv",
            "application/vnd.ms-excel"})
    public Response getReport(@PathParam("formId") int formId,
                              @DefaultValue("false") @QueryParam("download") boolean download,
                              @QueryParam("format") String format) throws IOException {
        LOGGER.debug("Handling request to put get report for form with id {}", formId);
        Form form = formsService.find(formId);
        if (form == null) {
            LOGGER.warn("Did not get report, could not find form");
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        if (!permissionsService.isReportViewable(form)) {
            LOGGER.warn("Did not get report, could not view form");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Serialization runs later, when JAX-RS writes the body. Failures there therefore come
        // after the 200 status is chosen and do not pass through serverError.
        StreamingOutput out = new StreamingOutput() {
            @Override
            public void write(OutputStream outputStream) throws IOException, WebApplicationException {
                Reports.serializeReport(form, format, outputStream, submissionsService,
                        usersService,easyFormsPluginService, i18nResolver);
            }
        };

        Response.ResponseBuilder response = Response.ok(out);
        if (download) {
            // The file name joins the form title and the raw format: a form titled Budget with
            // format csv gives EasyFormReport-Budget.csv.
            String fileName = "EasyFormReport-" + form.getTitle() + "." + format;
            response.header("Content-Disposition", "attachment; filename=" + fileName + ";");
        }
        MediaType mediaType = Reports.getMediaType(format);
        return response.type(mediaType).build();
    }
}
