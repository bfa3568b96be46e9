/*
 * Abstract base for the plugin's Confluence macros; it holds the shared services and offers
 * helpers that subclasses combine while rendering. The user helpers read the current user from the
 * users service and fall back to site defaults when there is none, as happens for anonymous
 * viewers. createRenderContext gathers those values, the site's date formats and the page's edit
 * and preview flags into a Velocity context. render then passes a view and that context to a
 * template helper created for "easyform". doLicenseCheck returns an HTML warning to show beside
 * the macro output, or an empty string when the license is acceptable.
 */
package net.calriro.plugins.conf.easyform;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.util.Locale;
import java.util.Map;

import net.calriro.plugins.conf.easyform.db.ConfigurationService;
import net.calriro.plugins.conf.easyform.db.FormsService;
import net.calriro.plugins.conf.easyform.db.SubmissionsService;
import net.calriro.plugins.conf.users.ArtemisUser;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.TemplateRendererUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EasyFormBaseMacro implements Macro {
    private final static Logger LOGGER = LoggerFactory.getLogger(EasyFormBaseMacro.class);

    protected final FormsService formsService;
    protected final SubmissionsService submissionsService;
    protected final PageManager pageManager;
    protected final PermissionsService permissionsService;
    protected final PluginLicenseManager pluginLicenseManager;
    protected final UserAccessor userAccessor;
    protected final UsersService usersService;
    protected final FormatSettingsManager formatSettingsManager;
    protected final LocaleManager localeManager;
    protected final EasyFormsPluginService easyFormsPluginService;
    protected final SpaceManager spaceManager;
    protected final ConfigurationService configurationService;
    protected final TimeZoneManager timeZoneManager;
    protected final I18nResolver i18nResolver;

    protected final TemplateRendererUtil templateRendererUtil;

    public EasyFormBaseMacro(
            FormsService formsService,
            SubmissionsService submissionsService,
            PageManager pageManager,
            PermissionsService permissionsService,
            PluginLicenseManager pluginLicenseManager,
            UserAccessor userAccessor,
            UsersService usersService,
            FormatSettingsManager formatSettingsManager,
            LocaleManager localeManager,
            EasyFormsPluginService easyFormsPluginService,
            SpaceManager spaceManager,
            ConfigurationService configurationService,
            TimeZoneManager timeZoneManager,
            I18nResolver i18nResolver
    ) {
        this.formsService = formsService;
        this.submissionsService = submissionsService;
        this.pageManager = pageManager;
        this.permissionsService = permissionsService;
        this.pluginLicenseManager = pluginLicenseManager;
        this.userAccessor = userAccessor;
        this.usersService = usersService;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
        this.easyFormsPluginService = easyFormsPluginService;
        this.spaceManager = spaceManager;
        this.configurationService = configurationService;
        this.timeZoneManager = timeZoneManager;
        this.i18nResolver = i18nResolver;

        templateRendererUtil = new TemplateRendererUtil("easyform");
    }

    /**
     * Signed-in users get their own Confluence time zone; when getArtemisUser returns null, the
     * SAL default time zone is wrapped into Confluence's TimeZone type.
     */
    protected TimeZone getUserTimeZone() {
        ArtemisUser user = usersService.getArtemisUser();
        if(user != null)
            return user.getTimeZone();

        java.util.TimeZone javaUtilTimeZone = timeZoneManager.getDefaultTimeZone();
        return TimeZone.getInstance(javaUtilTimeZone);
    }

    /**
     * Same fallback as the time zone: the user's locale, or the site default locale when there is
     * no current user.
     */
    protected Locale getUserLocale() {
        ArtemisUser user = usersService.getArtemisUser();
        if(user != null)
            return user.getLocale();

        return localeManager.getSiteDefaultLocale();
    }

    protected String getDateFormat() {
        return formatSettingsManager.getDateFormat();
    }

    protected String getDateTimeFormat() {
        return formatSettingsManager.getDateTimeFormat();
    }

    protected String getTitle(ConversionContext conversionContext) {
        return conversionContext.getEntity().getTitle();
    }

    protected ContentEntityObject getContentEntityObject(ConversionContext conversionContext) {
        return conversionContext.getEntity();
    }

    /**
     * Calling equals on the literal means a null output type counts as not preview.
     */
    protected boolean isPreview(ConversionContext conversionContext) {
        return "preview".equals(conversionContext.getOutputType());
    }

    /**
     * The views read the keys put here; "user" is null for anonymous viewers, so templates must
     * allow for that, and isFormEditable is judged for the content that hosts the macro.
     */
    protected Map<String, Object> createRenderContext(ConversionContext conversionContext) {
        ArtemisUser user = usersService.getArtemisUser();

        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        context.put("user", user);
        context.put("userTimeZone", getUserTimeZone());
        context.put("userLocale", getUserLocale());
        context.put("dateFormat", getDateFormat());
        context.put("dateTimeFormat", getDateTimeFormat());
        context.put("isFormEditable", permissionsService.isFormEditable(getContentEntityObject(conversionContext)));
        context.put("isPreview", isPreview(conversionContext));

        return context;
    }

    protected String render(String view, Map<String, Object> context) {
        return templateRendererUtil.render(view, context);
    }

    /**
     * Returns "" for a defined license with no error or only a TYPE_MISMATCH error, a trial
     * request when no license is defined, and an update request otherwise. For example, an expired
     * license seen by an admin yields the update text followed by <br/><b>Admin Info:  The error
     * is: license EXPIRED</b>. A NullPointerException is only logged and returns the message built
     * so far, while any other exception appends the storage-unavailable text.
     */
    @SuppressWarnings("WeakerAccess")
    protected String doLicenseCheck() {
        String pacExcerptLink = "<a href=\"" + "https://marketplace-link.example/forms" + "\">" + "Easy Forms AddOn for Confluence" + "</a> ";
        String licenseMessage = "";
        try {
            // check for Valid License
            if (pluginLicenseManager.getLicense().isDefined()) {
                // getLicense returns an optional value, and iterating it visits the license once
                // when it is defined.
                for (PluginLicense pluginLicense : pluginLicenseManager.getLicense()) {
                    if (pluginLicense.getError().isDefined() && pluginLicense.getError().get() != LicenseError.TYPE_MISMATCH) {
                        licenseMessage = "<br/><br/><b>Please ask your Confluence administrator to update the license for the  " + pacExcerptLink + ".</b>";
                        // Only administrators see which error it is; error kinds not named below
                        // still get the opening and closing bold tags with nothing between them.
                        if (isAdmin()) {
                            licenseMessage = licenseMessage + "<br/><b>";
                            if (pluginLicense.getError().get() == LicenseError.EXPIRED) {
                                licenseMessage = licenseMessage + "Admin Info:  The error is: license EXPIRED";
                            } else if (pluginLicense.getError().get() == LicenseError.TYPE_MISMATCH) {
                                licenseMessage = licenseMessage + "Admin Info:  The error is: license TYPE MISMATCH";
                            } else if (pluginLicense.getError().get() == LicenseError.USER_MISMATCH) {
                                licenseMessage = licenseMessage + "Admin Info:  The error is: license USER_MISMATCH";
                            } else if (pluginLicense.getError().get() == LicenseError.VERSION_MISMATCH) {
                                licenseMessage = licenseMessage + "Admin Info:  The error is: license VERSION_MISMATCH";
                            }
                            licenseMessage = licenseMessage + "</b>";
                        }
                    }
                }
            }
            else {
                // licenseMessage is still empty at this point, so the result is exactly this trial
                // text.
                licenseMessage = licenseMessage + "<br/><br/><b>Please ask your Confluence administrator to acquire a trial license for the  " + pacExcerptLink + ".</b>";
            }
        } catch (java.lang.NullPointerException e) {
            LOGGER.error("LicenseManager not being injected:  ", e);
        } catch (Exception e) {
            licenseMessage = licenseMessage + "Please contact your administrator. The current license status cannot be retrieved because the Plugin License Storage plugin is unavailable.";
        }
        return licenseMessage;
    }

    /**
     * True only when a user is signed in, the users service resolves that name to a user, and that
     * user belongs to the group named confluence-administrators; anonymous callers get false
     * without any group lookup.
     */
    boolean isAdmin(){
        com.atlassian.user.User user = AuthenticatedUserThreadLocal.getUser();
        Group adminGroup = null;
        com.atlassian.user.User confluenceUser = null;
        if (user != null){
            String username = user.getName();
            adminGroup = userAccessor.getGroup("confluence-administrators");
            confluenceUser = usersService.getUserByName(username);
        }
        boolean isAdmin = false;
        if (confluenceUser != null) {
            isAdmin = userAccessor.hasMembership(adminGroup, confluenceUser);
        }
        return isAdmin;
    }
}
