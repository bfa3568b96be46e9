/*
 * Declares the Spring Java-config wiring for the forms plugin. Host services from Confluence, SAL,
 * ActiveObjects, the template renderer and the license manager are imported from OSGi by type,
 * while the plugin's own services are built here with their collaborators passed to their
 * constructors. Because the class is a @Configuration, a call such as usersService() inside
 * another bean method goes through the container and returns its one shared instance, so each
 * service object is created once and shared by every bean that names it. Storage runs from
 * ActiveObjects into the configuration, forms and submissions services, with users, permissions
 * and the plugin service below them and the notifiers and the report and admin services on top.
 * The constructor arguments form a chain with no loop, so Spring can build the beans in dependency
 * order.
 */
package net.calriro.plugins.conf.configuration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.TransactionalAnnotationProcessor;
import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.compat.api.service.accessmode.impl.DefaultAccessModeCompatService;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.GroupManager;

import net.calriro.plugins.conf.easyform.EasyFormsPluginService;
import net.calriro.plugins.conf.easyform.EasyFormsPluginServiceImpl;
import net.calriro.plugins.conf.easyform.PermissionsService;
import net.calriro.plugins.conf.easyform.PermissionsServiceImpl;
import net.calriro.plugins.conf.easyform.db.ConfigurationService;
import net.calriro.plugins.conf.easyform.db.ConfigurationServiceImpl;
import net.calriro.plugins.conf.easyform.db.FormsService;
import net.calriro.plugins.conf.easyform.db.FormsServiceImpl;
import net.calriro.plugins.conf.easyform.db.SubmissionsService;
import net.calriro.plugins.conf.easyform.db.SubmissionsServiceImpl;
import net.calriro.plugins.conf.easyform.notifications.EmailSubmissionNotifier;
import net.calriro.plugins.conf.easyform.notifications.SubmissionNotificationService;
import net.calriro.plugins.conf.easyform.notifications.WebhookSubmissionNotifier;
import net.calriro.plugins.conf.easyform.notifications.WorkboxSubmissionNotifier;
import net.calriro.plugins.conf.easyform.notifications.impl.EmailSubmissionNotifierImpl;
import net.calriro.plugins.conf.easyform.notifications.impl.SubmissionNotificationServiceImpl;
import net.calriro.plugins.conf.easyform.notifications.impl.WebhookSubmissionNotifierImpl;
import net.calriro.plugins.conf.easyform.notifications.impl.WorkboxSubmissionNotifierImpl;
import net.calriro.plugins.conf.easyform.service.AdminService;
import net.calriro.plugins.conf.easyform.service.EasyFormReportService;
import net.calriro.plugins.conf.easyform.service.converter.FormToDTOConverter;
import net.calriro.plugins.conf.easyform.service.impl.AdminServiceImpl;
import net.calriro.plugins.conf.easyform.service.impl.EasyFormReportServiceImpl;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.users.UsersServiceImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static com.atlassian.plugins.osgi.javaconfig.OsgiServices.importOsgiService;

/**
 * The order of the bean methods doesn't matter, since Spring builds each bean only after the beans
 * whose methods it calls.
 */
@Configuration
@SuppressWarnings("WeakerAccess")
public class EasyFormsConfiguration {
    @Bean
    public AccessModeCompatService accessModeCompatService() {
        // Built directly from the compat library's default implementation rather than imported
        // from OSGi, and the permissions service receives this instance.
        return new DefaultAccessModeCompatService();
    }

    @Bean
    public ActiveObjects activeObjects() {
        // Imports the host's ActiveObjects service rather than creating one, and the
        // configuration, forms and submissions services and the transaction processor all share
        // this single import.
        return importOsgiService(ActiveObjects.class);
    }

    @Bean
    public AdminService adminService() {
        // The admin service needs the DTO converter, which in turn needs the submissions service,
        // so building it pulls in most of the storage layer.
        return new AdminServiceImpl(
                usersService(),
                formsService(),
                formatSettingsManager(),
                formToDTOConverter()
        );
    }

    @Bean
    public ApplicationProperties applicationProperties() {
        return importOsgiService(ApplicationProperties.class);
    }

    @Bean
    public ConfigurationService configurationService() {
        return new ConfigurationServiceImpl(activeObjects());
    }

    @Bean
    public EasyFormReportService easyFormReportService() {
        return new EasyFormReportServiceImpl(
                configurationService(),
                pageManager(),
                formsService(),
                submissionsService(),
                usersService(),
                permissionsService(),
                easyFormsPluginService(),
                i18nResolver()
        );
    }

    @Bean
    public EasyFormsPluginService easyFormsPluginService() {
        return new EasyFormsPluginServiceImpl(pluginAccessor());
    }

    @Bean
    public EmailSubmissionNotifier emailSubmissionNotifier() {
        return new EmailSubmissionNotifierImpl(
                usersService(),
                pageManager(),
                permissionsService(),
                notificationManager(),
                multiQueueTaskManager(),
                groupManager()
        );
    }

    @Bean
    public FormatSettingsManager formatSettingsManager() {
        return importOsgiService(FormatSettingsManager.class);
    }

    @Bean
    public FormsService formsService() {
        return new FormsServiceImpl(
                activeObjects(),
                easyFormsPluginService(),
                permissionsService()
        );
    }

    @Bean
    public FormToDTOConverter formToDTOConverter() {
        return new FormToDTOConverter(
                pageManager(),
                submissionsService(),
                usersService()
        );
    }

    @Bean
    public GroupManager groupManager() {
        return importOsgiService(GroupManager.class);
    }

    @Bean
    public I18nResolver i18nResolver() {
        return importOsgiService(I18nResolver.class);
    }

    @Bean
    public LocaleManager localeManager() {
        return importOsgiService(LocaleManager.class);
    }

    @Bean
    public LocalNotificationService localNotificationService() {
        return importOsgiService(LocalNotificationService.class);
    }

    @Bean
    public LoginUriProvider loginUriProvider() {
        return importOsgiService(LoginUriProvider.class);
    }

    /**
     * Package-private, unlike most methods here, but Spring still registers it as a bean, and only
     * the email notifier receives it.
     */
    @Bean
    MultiQueueTaskManager multiQueueTaskManager() {
        return importOsgiService(MultiQueueTaskManager.class);
    }

    /**
     * Also package-private, and the email and workbox notifiers both receive this same instance.
     */
    @Bean
    NotificationManager notificationManager() {
        return importOsgiService(NotificationManager.class);
    }

    @Bean
    public PageManager pageManager() {
        return importOsgiService(PageManager.class);
    }

    @Bean
    public PermissionManager permissionManager() {
        return importOsgiService(PermissionManager.class);
    }

    @Bean
    public PermissionsService permissionsService() {
        // Permissions rest on the users service, the page manager and the host permission manager,
        // plus the access-mode service built above.
        return new PermissionsServiceImpl(
                usersService(),
                pageManager(),
                permissionManager(),
                accessModeCompatService()
        );
    }

    @Bean
    public PluginAccessor pluginAccessor() {
        return importOsgiService(PluginAccessor.class);
    }

    @Bean
    public PluginLicenseManager pluginLicenseManager() {
        return importOsgiService(PluginLicenseManager.class);
    }

    @Bean
    public PluginSettingsFactory pluginSettingsFactory() {
        return importOsgiService(PluginSettingsFactory.class);
    }

    @Bean
    public SpaceManager spaceManager() {
        return importOsgiService(SpaceManager.class);
    }

    @Bean
    public SubmissionNotificationService submissionNotificationService() {
        // Central notification service: it takes all three notifiers, so the workbox, email and
        // webhook beans are each built before this one.
        return new SubmissionNotificationServiceImpl(
                pageManager(),
                usersService(),
                configurationService(),
                workboxSubmissionNotifier(),
                emailSubmissionNotifier(),
                webhookSubmissionNotifier(),
                easyFormsPluginService(),
                submissionsService(),
                i18nResolver()
        );
    }

    @Bean
    public SubmissionsService submissionsService() {
        // Submissions storage is the only data service here that also takes the configuration
        // service, alongside ActiveObjects, the plugin service and permissions.
        return new SubmissionsServiceImpl(
                activeObjects(),
                easyFormsPluginService(),
                permissionsService(),
                configurationService()
        );
    }

    /**
     * The template renderer, login URI provider and XSRF accessor and validator are passed to no
     * bean built in this class; they are exposed for injection, and the admin servlet's
     * constructor asks for these types.
     */
    @Bean
    public TemplateRenderer templateRenderer() {
        return importOsgiService(TemplateRenderer.class);
    }

    @Bean
    public TimeZoneManager timeZoneManager() {
        return importOsgiService(TimeZoneManager.class);
    }

    @Bean
    public TransactionalAnnotationProcessor transactionalAnnotationProcessor() {
        // Lets methods carrying ActiveObjects' @Transactional annotation run inside a transaction
        // on the imported ActiveObjects instance.
        return new TransactionalAnnotationProcessor(activeObjects());
    }

    @Bean
    public UserAccessor userAccessor() {
        return importOsgiService(UserAccessor.class);
    }

    @Bean
    public UserManager userManager() {
        return importOsgiService(UserManager.class);
    }

    @Bean
    public UsersService usersService() {
        // The users service is built only from host services, so it sits at the bottom of the
        // chain, and the permissions, notifier, report, admin and converter beans all receive this
        // one instance.
        return new UsersServiceImpl(
                userManager(),
                userAccessor(),
                localeManager(),
                i18nResolver()
        );
    }

    @Bean
    public WebhookSubmissionNotifier webhookSubmissionNotifier() {
        return new WebhookSubmissionNotifierImpl(
                usersService(),
                submissionsService(),
                easyFormsPluginService(),
                i18nResolver()
        );
    }

    @Bean
    public WorkboxSubmissionNotifier workboxSubmissionNotifier() {
        return new WorkboxSubmissionNotifierImpl(
                usersService(),
                pageManager(),
                permissionsService(),
                notificationManager(),
                localNotificationService(),
                easyFormsPluginService(),
                i18nResolver()
        );
    }

    @Bean
    public XhtmlContent xhtmlContent() {
        return importOsgiService(XhtmlContent.class);
    }

    @Bean
    public XsrfTokenAccessor xsrfTokenAccessor() {
        return importOsgiService(XsrfTokenAccessor.class);
    }

    @Bean
    public XsrfTokenValidator xsrfTokenValidator() {
        return importOsgiService(XsrfTokenValidator.class);
    }
}
