// Stand-in for the host program: its services and the calls the runner makes.
package stubs;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.compat.api.service.accessmode.impl.DefaultAccessModeCompatService;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.api.DynamicWebInterfaceManager;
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
import com.atlassian.user.GroupManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host program: holds the host's services (in memory unless said)
 * that the plug-ins import through OsgiServices.importOsgiService, and the few calls the runner
 * makes to do the host's part. One host a JVM.
 *
 * Settings (system properties): stubs.port (8090), stubs.baseUrl (http://localhost:&lt;port&gt;),
 * stubs.outbox (target/outbox), stubs.users (a users file instead of the stubs-users.properties
 * resource), stubs.timezone (UTC), stubs.locale (en). The runner reads stubs.data (its H2 folder).
 */
public final class Host {
    /** The version of the host program the plug-ins read. */
    public static final String VERSION = "8.5.0";

    private static volatile Host instance;

    private final HostSettings settings = new HostSettings();
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final HostUsers users = new HostUsers(settings);
    private final HostPermissions permissions = new HostPermissions(users);
    private final HostPages pages = new HostPages(permissions);
    private final HostI18n i18n = new HostI18n(users, settings);
    private final HostPlugins plugins = new HostPlugins();

    private Host() {
        HostFormats formats = new HostFormats(users, settings);
        HostXsrf xsrf = new HostXsrf();
        HostLicences licences = new HostLicences();
        HostVelocity velocity = new HostVelocity();
        HostXhtmlContent xhtmlContent = new HostXhtmlContent();
        HostWorkbox workbox = new HostWorkbox();
        HostMailQueue mailQueue = new HostMailQueue();

        register(PageManager.class, pages);
        register(ContentEntityManager.class, pages);
        register(SpaceManager.class, pages);
        register(UserAccessor.class, users);
        register(UserManager.class, users);
        register(GroupManager.class, users);
        register(PermissionManager.class, permissions);
        register(SpacePermissionManager.class, permissions);
        register(I18nResolver.class, i18n);
        register(LocaleManager.class, i18n);
        register(FormatSettingsManager.class, formats);
        register(TimeZoneManager.class, formats);
        register(XsrfTokenAccessor.class, xsrf);
        register(XsrfTokenValidator.class, xsrf);
        register(LoginUriProvider.class, returnUri ->
                URI.create("/login.action?os_destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8)));
        register(ApplicationProperties.class, this::baseUrl);
        register(PluginAccessor.class, plugins);
        register(DynamicWebInterfaceManager.class, plugins);
        register(MultiQueueTaskManager.class, mailQueue);
        register(NotificationManager.class, pages);
        register(LocalNotificationService.class, workbox);
        register(TemplateRenderer.class, velocity);
        register(XhtmlContent.class, xhtmlContent);
        register(PluginLicenseManager.class, licences);
        register(LicenseHandler.class, licences);
        register(PluginSettingsFactory.class, new PluginSettingsFactory() { });
        register(AccessModeCompatService.class, new DefaultAccessModeCompatService());
        // the host's own classes, for the runner and the tests
        register(HostVelocity.class, velocity);
        register(HostXhtmlContent.class, xhtmlContent);
        register(HostWorkbox.class, workbox);
        register(HostPermissions.class, permissions);
    }

    /** The host of this JVM, made on first use; settings from system properties (see above). */
    public static Host get() {
        if (instance == null) {
            synchronized (Host.class) {
                if (instance == null) {
                    instance = new Host();
                }
            }
        }
        return instance;
    }

    /** The host service of that API type (PageManager, UserAccessor, I18nResolver...), as importOsgiService hands it out. */
    public <T> T service(Class<T> type) {
        Object service = services.get(type);
        if (service == null) {
            throw new IllegalStateException("The host has no service " + type.getName());
        }
        if (!type.isInterface()) {
            return type.cast(service);
        }
        // Handed out as an object of that API type only (bound to the service registered now), so
        // that a plug-in's Spring context sees one bean of each type.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            try {
                return method.invoke(service, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }

    /** Sets the service handed out for a type from now on (the runner sets each plug-in's ActiveObjects before building its context). */
    public <T> void register(Class<T> type, T service) {
        services.put(type, type.cast(service));
    }

    /** The service whose API type's simple name, first letter lower-cased, is that bean name (webInterfaceManager too), or null. */
    public Object component(String name) {
        if ("webInterfaceManager".equals(name)) {
            return plugins;
        }
        for (Map.Entry<Class<?>, Object> entry : services.entrySet()) {
            String simpleName = entry.getKey().getSimpleName();
            if (!simpleName.isEmpty() && name.equals(Character.toLowerCase(simpleName.charAt(0)) + simpleName.substring(1))) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** Makes a plug-in known to the plug-in accessor and its i18n bundle (a classpath resource base name) to the I18nResolver. */
    public void addPlugin(String key, String name, String version, String i18nBundle, ClassLoader loader) {
        plugins.addPlugin(new Plugin(key, name, version));
        if (i18nBundle != null) {
            i18n.addBundle(i18nBundle, loader != null ? loader : Host.class.getClassLoader());
        }
    }

    /** The user of that name, or null. */
    public ConfluenceUser user(String name) {
        return users.getUserByName(name);
    }

    /** Whether the name and password match a seeded user (HTTP Basic authentication). */
    public boolean checkPassword(String name, String password) {
        return users.checkPassword(name, password);
    }

    /** Sets the user of this thread (AuthenticatedUserThreadLocal, UserManager's remote user); null = anonymous. */
    public void setCurrentUser(ConfluenceUser user) {
        HostUser hostUser = user == null ? null : users.getUserByName(user.getName());
        AuthenticatedUserThreadLocal.set(hostUser);
        users.setRemoteUser(hostUser);
    }

    /** Creates the page (space made on first use) or, where one of that title stands in the space, updates its storage-format body; a new version each time. */
    public Page savePage(String spaceKey, String title, String body) {
        return pages.savePage(spaceKey, title, body);
    }

    /** The page of that id, or null. */
    public Page page(long id) {
        return pages.getPage(id);
    }

    /** The URL the site is reached at, without a trailing slash. */
    public String baseUrl() {
        return settings.baseUrl();
    }

    /** The folder each sent mail is written to. */
    public Path outbox() {
        return settings.outbox();
    }
}
