/*
 * Wires the plugin's services for Spring. Host application services are pulled from OSGi through
 * importOsgiService, and the plugin's own service implementations are built with constructor
 * arguments taken from other bean methods in this class. Because the class is a @Configuration, a
 * call from one @Bean method to another returns the one container-managed instance, so all
 * services here share the same ActiveObjects, UsersService and ConfigurationService objects.
 * Notifications are wired from EventNotificationService to a queueing notifier and a webhook
 * notifier, and the queueing notifier holds the Workbox, email and Slack notifiers.
 */
package net.calriro.plugins.conf.configuration;

import static com.atlassian.plugins.osgi.javaconfig.OsgiServices.importOsgiService;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.TransactionalAnnotationProcessor;
import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.compat.api.service.accessmode.impl.DefaultAccessModeCompatService;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import net.calriro.plugins.conf.flowboard.FlowBoardPluginService;
import net.calriro.plugins.conf.flowboard.FlowBoardPluginServiceImpl;
import net.calriro.plugins.conf.flowboard.LicenseService;
import net.calriro.plugins.conf.flowboard.LicenseServiceImpl;
import net.calriro.plugins.conf.flowboard.MacrosService;
import net.calriro.plugins.conf.flowboard.MacrosServiceImpl;
import net.calriro.plugins.conf.flowboard.db.ActivitiesService;
import net.calriro.plugins.conf.flowboard.db.ActivitiesServiceImpl;
import net.calriro.plugins.conf.flowboard.db.AssigneesService;
import net.calriro.plugins.conf.flowboard.db.AssigneesServiceImpl;
import net.calriro.plugins.conf.flowboard.db.BoardsService;
import net.calriro.plugins.conf.flowboard.db.BoardsServiceImpl;
import net.calriro.plugins.conf.flowboard.db.CardChecklistItemsService;
import net.calriro.plugins.conf.flowboard.db.CardChecklistItemsServiceImpl;
import net.calriro.plugins.conf.flowboard.db.CardChecklistsService;
import net.calriro.plugins.conf.flowboard.db.CardChecklistsServiceImpl;
import net.calriro.plugins.conf.flowboard.db.CardCommentsService;
import net.calriro.plugins.conf.flowboard.db.CardCommentsServiceImpl;
import net.calriro.plugins.conf.flowboard.db.CardLinksService;
import net.calriro.plugins.conf.flowboard.db.CardLinksServiceImpl;
import net.calriro.plugins.conf.flowboard.db.CardsService;
import net.calriro.plugins.conf.flowboard.db.CardsServiceImpl;
import net.calriro.plugins.conf.flowboard.db.ConfigurationService;
import net.calriro.plugins.conf.flowboard.db.ConfigurationServiceImpl;
import net.calriro.plugins.conf.flowboard.db.ListsService;
import net.calriro.plugins.conf.flowboard.db.ListsServiceImpl;
import net.calriro.plugins.conf.flowboard.notifications.CardDueSoonEventNotificationJob;
import net.calriro.plugins.conf.flowboard.notifications.CardOverdueEventNotificationJob;
import net.calriro.plugins.conf.flowboard.notifications.EmailEventNotifier;
import net.calriro.plugins.conf.flowboard.notifications.EmailEventNotifierImpl;
import net.calriro.plugins.conf.flowboard.notifications.EventNotificationService;
import net.calriro.plugins.conf.flowboard.notifications.EventNotificationServiceImpl;
import net.calriro.plugins.conf.flowboard.notifications.QueueingEventNotifier;
import net.calriro.plugins.conf.flowboard.notifications.QueueingEventNotifierImpl;
import net.calriro.plugins.conf.flowboard.notifications.QueueingEventNotifierJob;
import net.calriro.plugins.conf.flowboard.notifications.SlackEventNotifier;
import net.calriro.plugins.conf.flowboard.notifications.SlackEventNotifierImpl;
import net.calriro.plugins.conf.flowboard.notifications.WebhookEventNotifier;
import net.calriro.plugins.conf.flowboard.notifications.WebhookEventNotifierImpl;
import net.calriro.plugins.conf.flowboard.notifications.WorkboxEventNotifier;
import net.calriro.plugins.conf.flowboard.notifications.WorkboxEventNotifierImpl;
import net.calriro.plugins.conf.flowboard.rest.MarshallerService;
import net.calriro.plugins.conf.flowboard.rest.MarshallerServiceImpl;
import net.calriro.plugins.conf.flowboard.rest.PermissionsService;
import net.calriro.plugins.conf.flowboard.rest.PermissionsServiceImpl;
import net.calriro.plugins.conf.flowboard.rest.SpacesService;
import net.calriro.plugins.conf.flowboard.rest.SpacesServiceImpl;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.users.UsersServiceImpl;
import net.calriro.plugins.conf.util.Responses;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FlowBoardConfiguration {

  /**
   * Built locally rather than imported from OSGi; its only consumer in this class is
   * permissionsService.
   */
  @Bean
  public AccessModeCompatService accessModeCompatService() {
    return new DefaultAccessModeCompatService();
  }

  /**
   * The single ActiveObjects handle passed to each db service, both notification jobs and the
   * transactional processor, so they all persist through the same service.
   */
  @Bean
  public ActiveObjects activeObjects() {
    return importOsgiService(ActiveObjects.class);
  }

  @Bean
  public ActivitiesService activitiesService() {
    return new ActivitiesServiceImpl(activeObjects());
  }

  @Bean
  public ApplicationProperties applicationProperties() {
    return importOsgiService(ApplicationProperties.class);
  }

  /**
   * Takes eventNotificationService(), which pulls in the whole notifier chain; cardsService and
   * marshallerService both receive this same assignees instance.
   */
  @Bean
  public AssigneesService assigneesService() {
    return new AssigneesServiceImpl(activeObjects(),
        usersService(),
        eventNotificationService());
  }

  /**
   * Sits at the top of a dependency chain. boardsService needs listsService, which needs
   * cardsService, which needs the assignee, link, checklist, checklist item, comment and
   * notification services. Creating this bean first forces all of those to be created.
   */
  @Bean
  public BoardsService boardsService() {
    return new BoardsServiceImpl(activeObjects(),
        activitiesService(),
        listsService(),
        contentEntityManager(),
        macrosService());
  }

  @Bean
  public CardChecklistItemsService cardChecklistItemsService() {
    return new CardChecklistItemsServiceImpl(activeObjects(), eventNotificationService());
  }

  @Bean
  public CardChecklistsService cardChecklistsService() {
    return new CardChecklistsServiceImpl(activeObjects(),
        eventNotificationService(),
        cardChecklistItemsService());
  }

  @Bean
  public CardCommentsService cardCommentsService() {
    return new CardCommentsServiceImpl(activeObjects(), eventNotificationService());
  }

  /**
   * The due-soon and overdue jobs are wired identically, with the same ActiveObjects,
   * notification, card and license instances; only their classes differ.
   */
  @Bean
  public CardDueSoonEventNotificationJob cardDueSoonEventNotificationJob() {
    return new CardDueSoonEventNotificationJob(activeObjects(),
        eventNotificationService(),
        cardsService(),
        licenseService());
  }

  @Bean
  public CardLinksService cardLinksService() {
    return new CardLinksServiceImpl(activeObjects(), eventNotificationService());
  }

  @Bean
  public CardOverdueEventNotificationJob cardOverdueEventNotificationJob() {
    return new CardOverdueEventNotificationJob(activeObjects(),
        eventNotificationService(),
        cardsService(),
        licenseService());
  }

  /**
   * The widest of the db services: it receives each card-child service. The
   * cardChecklistItemsService() call here resolves to the same instance already passed into
   * cardChecklistsService().
   */
  @Bean
  public CardsService cardsService() {
    return new CardsServiceImpl(activeObjects(),
        assigneesService(),
        cardLinksService(),
        cardChecklistsService(),
        cardChecklistItemsService(),
        cardCommentsService(),
        eventNotificationService(),
        usersService());
  }

  /**
   * Depends only on ActiveObjects and licenseService, and is in turn given to every notifier and
   * to permissionsService. Giving it any notifier as a dependency would therefore close a cycle.
   */
  @Bean
  public ConfigurationService configurationService() {
    return new ConfigurationServiceImpl(activeObjects(), licenseService());
  }

  @Bean
  public ContentEntityManager contentEntityManager() {
    return importOsgiService(ContentEntityManager.class);
  }

  @Bean
  public EmailEventNotifier emailEventNotifier() {
    return new EmailEventNotifierImpl(multiQueueTaskManager(),
        configurationService(),
        formatSettingsManager());
  }

  /**
   * Head of the notification wiring: it holds queueingEventNotifier(), which carries the Workbox,
   * email and Slack notifiers, and webhookEventNotifier() alongside it. Each db service that takes
   * a notification service receives this one instance.
   */
  @Bean
  public EventNotificationService eventNotificationService() {
    return new EventNotificationServiceImpl(i18nResolver(),
        contentEntityManager(),
        usersService(),
        configurationService(),
        queueingEventNotifier(),
        webhookEventNotifier());
  }

  @Bean
  public FlowBoardPluginService flowBoardPluginService() {
    return new FlowBoardPluginServiceImpl(pluginAccessor());
  }

  @Bean
  public FormatSettingsManager formatSettingsManager() {
    return importOsgiService(FormatSettingsManager.class);
  }

  @Bean
  public I18nResolver i18nResolver() {
    return importOsgiService(I18nResolver.class);
  }

  @Bean
  public LicenseHandler licenseHandler() {
    return importOsgiService(LicenseHandler.class);
  }

  /**
   * Given both the plugin license manager and the host license handler, plus the shared
   * usersService and formatSettingsManager. Its consumers here are the two notification jobs,
   * ListsService and ConfigurationService.
   */
  @Bean
  public LicenseService licenseService() {
    return new LicenseServiceImpl(pluginLicenseManager(),
        licenseHandler(),
        usersService(),
        formatSettingsManager());
  }

  /**
   * Argument order differs from the other db services, with activeObjects() third; it has to
   * follow ListsServiceImpl's constructor, not a shared convention.
   */
  @Bean
  public ListsService listsService() {
    return new ListsServiceImpl(cardsService(), usersService(), activeObjects(), licenseService());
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

  @Bean
  public MacrosService macrosService() {
    return new MacrosServiceImpl(pageManager(), xhtmlContent());
  }

  @Bean
  public MarshallerService marshallerService() {
    return new MarshallerServiceImpl(usersService(),
        assigneesService(),
        formatSettingsManager(),
        contentEntityManager(),
        localeManager(),
        timeZoneManager(),
        i18nResolver());
  }

  @Bean
  MultiQueueTaskManager multiQueueTaskManager() {
    return importOsgiService(MultiQueueTaskManager.class);
  }

  @Bean
  public PageManager pageManager() {
    return importOsgiService(PageManager.class);
  }

  @Bean
  public PermissionManager permissionManager() {
    return importOsgiService(PermissionManager.class);
  }

  /**
   * Takes thirteen dependencies, nine of them the plugin's own services, so it can only be built
   * after most of the graph exists. Its checks see boards, lists, activities, cards and card
   * children through the same instances the rest of the plugin uses.
   */
  @Bean
  public PermissionsService permissionsService() {
    return new PermissionsServiceImpl(usersService(),
        boardsService(),
        listsService(),
        activitiesService(),
        cardsService(),
        cardLinksService(),
        cardChecklistsService(),
        cardChecklistItemsService(),
        cardCommentsService(),
        permissionManager(),
        contentEntityManager(),
        accessModeCompatService(),
        configurationService());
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

  /**
   * Holds the three per-channel notifiers. eventNotificationService and queueingEventNotifierJob
   * receive this same instance, so anything one of them stores in it is visible to the other.
   */
  @Bean
  public QueueingEventNotifier queueingEventNotifier() {
    return new QueueingEventNotifierImpl(configurationService(),
        workboxEventNotifier(),
        emailEventNotifier(),
        slackEventNotifier());
  }

  /**
   * Wraps only queueingEventNotifier(), which must remain the shared bean and not a fresh instance
   * for this job to act on the same notifier the service uses.
   */
  @Bean
  public QueueingEventNotifierJob queueingEventNotifierJob() {
    return new QueueingEventNotifierJob(queueingEventNotifier());
  }

  /**
   * Built from just the shared i18nResolver and usersService beans.
   */
  @Bean
  public Responses responses() {
    return new Responses(i18nResolver(), usersService());
  }

  @Bean
  public SlackEventNotifier slackEventNotifier() {
    return new SlackEventNotifierImpl(configurationService(), localeManager());
  }

  @Bean
  public SpaceManager spaceManager() {
    return importOsgiService(SpaceManager.class);
  }

  @Bean
  public SpacePermissionManager spacePermissionManager() {
    return importOsgiService(SpacePermissionManager.class);
  }

  @Bean
  public SpacesService spacesService() {
    return new SpacesServiceImpl(spaceManager(), usersService());
  }

  @Bean
  public TemplateRenderer templateRenderer() {
    return importOsgiService(TemplateRenderer.class);
  }

  @Bean
  public TimeZoneManager timeZoneManager() {
    return importOsgiService(TimeZoneManager.class);
  }

  /**
   * Built over the same ActiveObjects bean the db services use.
   */
  @Bean
  public TransactionalAnnotationProcessor transactionalAnnotationProcessor() {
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

  /**
   * Depends only on host services and none of the plugin's own, which lets nearly every other bean
   * depend on it without forming a cycle.
   */
  @Bean
  public UsersService usersService() {
    return new UsersServiceImpl(
        userManager(),
        userAccessor(),
        localeManager(),
        i18nResolver());
  }

  /**
   * Depends only on configurationService and is wired beside the queueing notifier rather than
   * inside it.
   */
  @Bean
  public WebhookEventNotifier webhookEventNotifier() {
    return new WebhookEventNotifierImpl(configurationService());
  }

  /**
   * The only notifier given flowBoardPluginService and localNotificationService, the latter
   * imported from OSGi; it also shares the common configuration, users and format settings beans.
   */
  @Bean
  public WorkboxEventNotifier workboxEventNotifier() {
    return new WorkboxEventNotifierImpl(i18nResolver(),
        usersService(),
        localNotificationService(),
        flowBoardPluginService(),
        configurationService(),
        formatSettingsManager());
  }

  /**
   * Used only by macrosService, together with pageManager.
   */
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
