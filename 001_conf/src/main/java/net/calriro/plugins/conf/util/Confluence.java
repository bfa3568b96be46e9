/*
 * Static helpers for Confluence plugins. One parses the running Confluence version string to tell
 * whether it is 5.2 or later. The other decides whether a given plugin should supply the shared
 * configuration section under system administration: it fetches the web interface manager from the
 * Spring container and scans the sections at that location. Every failure along the way is logged
 * and yields false.
 */
package net.calriro.plugins.conf.util;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.web.api.DynamicWebInterfaceManager;
import com.atlassian.plugin.web.api.descriptors.WebSectionModuleDescriptor;
import com.atlassian.spring.container.ContainerManager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Confluence {
    private static final Logger LOGGER = LoggerFactory.getLogger(Confluence.class);

    /**
     * Matched against section keys ignoring case.
     */
    public static final String ADMIN_WEB_SECTION_KEY = "appfire-config-section";

    public static final String ADMIN_WEB_SECTION_LOCATION = "system.admin";

    private Confluence() {
    }

    /**
     * @return boolean true if the Confluence version is 5.2 or higher, false otherwise
     */
    public static boolean isVersionAtLeast52() {
        return isVersionAtLeast();
    }

    /**
     * When several plugins register a section with this key, only the owner of the first one
     * listed gets true. An empty key, a missing manager, a null section list or any exception all
     * give false.
     */
    public static boolean addAppfireConfigurationWebSection(String pluginKey) {

        if (StringUtils.isEmpty(pluginKey)) {
            LOGGER.error("Empty/null plugin key, not adding Appfire Configuration web section");
            return false;
        }

        boolean addWebSection = false;

        try {
            DynamicWebInterfaceManager webInterfaceManager = (DynamicWebInterfaceManager) ContainerManager.getComponent("webInterfaceManager");

            if (webInterfaceManager == null) {
                LOGGER.error("Null WebInterfaceManager, not adding Appfire Configuration web section for {}", pluginKey);
                return false;
            }

            List<? extends WebSectionModuleDescriptor> webDescriptors = webInterfaceManager.getSections(ADMIN_WEB_SECTION_LOCATION);

            if (webDescriptors == null) {
                LOGGER.error("Null webDescriptors, not adding Appfire Configuration web section for {}", pluginKey);
                return false;
            }

            // only the first section with the admin key decides
            for (WebSectionModuleDescriptor descriptor : webDescriptors) {
                // The loop breaks on the first key match even if its plugin key differs, so later
                // sections with the same key are never considered.
                if (descriptor.getKey() != null && descriptor.getKey().equalsIgnoreCase(ADMIN_WEB_SECTION_KEY)) {
                    if (descriptor.getPluginKey() != null && descriptor.getPluginKey().equalsIgnoreCase(pluginKey)) {
                        addWebSection = true;
                    }

                    break;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error while filtering Appfire Configuration web section for plugin {}: {}", pluginKey, e);
            addWebSection = false;
        }

        if (addWebSection) {
            LOGGER.info("ADDING Appfire Configuration web section for plugin {}", pluginKey);
        } else {
            LOGGER.info("NOT adding Appfire Configuration web section for plugin {}", pluginKey);
        }

        return addWebSection;
    }

    /**
     * Example: "5.10.3" gives major 5 and minor 10, so true; "4.3" gives false; "5" has no minor
     * part, so minor is 0 and the result is false. An empty string still yields one part, so major
     * is 0.
     */
    private static boolean isVersionAtLeast() {
        String[] parts = getVersionNumber().split("\\.");
        int major = leadingNumber(parts[0]);
        int minor = parts.length > 1 ? leadingNumber(parts[1]) : 0;
        return major > 5 || (major == 5 && minor >= 2);
    }

    // numeric value of the leading digits of a version part, 0 if there are none
    private static int leadingNumber(String part) {
        int value = 0;
        // Stops at the first non-digit, so "2-beta" gives 2 and "rc" gives 0.
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)); i++) {
            value = value * 10 + (part.charAt(i) - '0');
        }
        return value;
    }

    @SuppressWarnings("deprecation")
    private static String getVersionNumber() {
        return GeneralUtil.getVersionNumber();
    }
}
