/*
 * Shared base for the forms, reports and submissions REST endpoints. Subclasses pass their
 * injected services up through the constructor and read them from the protected final fields. They
 * call serverError to turn a caught exception into a 500 response carrying a localized prefix and
 * the first message found in the exception chain.
 */
package net.calriro.plugins.conf.easyform.rest;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.sal.api.message.I18nResolver;

import javax.ws.rs.core.Response;

import net.calriro.plugins.conf.easyform.EasyFormsPluginService;
import net.calriro.plugins.conf.easyform.PermissionsService;
import net.calriro.plugins.conf.easyform.db.FormsService;
import net.calriro.plugins.conf.easyform.db.SubmissionsService;
import net.calriro.plugins.conf.users.UsersService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base resource for forms and submissions.
 */
public abstract class BaseResource {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseResource.class);

    // services
    protected final PermissionsService permissionsService;
    protected final PageManager pageManager;
    protected final FormsService formsService;
    protected final SubmissionsService submissionsService;
    protected final UsersService usersService;
    protected final EasyFormsPluginService easyFormsPluginService;
    protected final I18nResolver i18nResolver;

    /**
     * Stores each service exactly as given and checks none for null, so every subclass must pass
     * all seven.
     */
    public BaseResource(PermissionsService permissionsService,
                        PageManager pageManager,
                        FormsService formsService,
                        SubmissionsService submissionsService,
                        UsersService usersService,
                        EasyFormsPluginService easyFormsPluginService,
                        I18nResolver i18nResolver) {
        this.permissionsService = permissionsService;
        this.pageManager = pageManager;
        this.formsService = formsService;
        this.submissionsService = submissionsService;
        this.usersService = usersService;
        this.easyFormsPluginService = easyFormsPluginService;
        this.i18nResolver = i18nResolver;
    }

    protected Response serverError(Exception e) {
        String message = e.getMessage();
        Throwable exceptionCause = e.getCause();

        // Walks down the cause chain until a non-empty message turns up. For example, a wrapper
        // with no message around a cause whose message is "disk full" yields "disk full". If no
        // exception in the chain has a message, the last one read is kept, so it may be null.
        while (StringUtils.isEmpty(message) && exceptionCause != null) {
            message = exceptionCause.getMessage();
            exceptionCause = exceptionCause.getCause();
        }

        // The whole exception, with its stack trace, goes to the log, while the client receives
        // only the prefixed message text.
        LOGGER.error("Error in REST endpoint invocation", e);
        String msgPrefix = i18nResolver.getText("net.artemissoftware.confluence.easyforms.EasyForms.rest.server.error");
        return Response.serverError().entity(msgPrefix + " - " + message).build();
    }

}
