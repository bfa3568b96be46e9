// Stand-in for the host program: texts of the plug-ins' i18n bundles, and the users' locales.
package stubs;

import com.atlassian.confluence.languages.LocaleInfo;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.User;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HostI18n implements I18nResolver, LocaleManager {
    private final List<Bundle> bundles = new CopyOnWriteArrayList<>();
    private final HostUsers users;
    private final HostSettings settings;

    HostI18n(HostUsers users, HostSettings settings) {
        this.users = users;
        this.settings = settings;
    }

    /** Adds a bundle (a properties resource base name such as i18n/easyforms) of a plug-in. */
    void addBundle(String baseName, ClassLoader loader) {
        bundles.add(new Bundle(baseName, loader));
    }

    /** The text of the key in the first bundle that has it, or null. */
    private String lookUp(Locale locale, String key) {
        for (Bundle bundle : bundles) {
            try {
                ResourceBundle resources = ResourceBundle.getBundle(bundle.baseName, locale, bundle.loader);
                if (resources.containsKey(key)) {
                    return resources.getString(key);
                }
            } catch (MissingResourceException e) {
                // this plug-in has no such bundle: try the next
            }
        }
        return null;
    }

    @Override
    public String getText(String key) {
        return getText(key, new Serializable[0]);
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        return getText(getLocale(AuthenticatedUserThreadLocal.get()), key, arguments);
    }

    @Override
    public String getText(Locale locale, String key, Serializable... arguments) {
        Locale used = locale != null ? locale : settings.locale();
        String text = lookUp(used, key);
        if (text == null) {
            return key;
        }
        return arguments == null || arguments.length == 0 ? text : new MessageFormat(text, used).format(arguments);
    }

    @Override
    public Locale getLocale(User user) {
        return users.localeOf(user);
    }

    @Override
    public LocaleInfo getLocaleInfo(User user) {
        return new LocaleInfo(getLocale(user));
    }

    @Override
    public Locale getSiteDefaultLocale() {
        return settings.locale();
    }

    private static final class Bundle {
        final String baseName;
        final ClassLoader loader;

        Bundle(String baseName, ClassLoader loader) {
            this.baseName = baseName;
            this.loader = loader;
        }
    }
}
