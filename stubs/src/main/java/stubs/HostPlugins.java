// Stand-in for the host program: the loaded plug-ins; their descriptors declare no web sections.
package stubs;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.api.DynamicWebInterfaceManager;
import com.atlassian.plugin.web.api.descriptors.WebSectionModuleDescriptor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HostPlugins implements PluginAccessor, DynamicWebInterfaceManager {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    void addPlugin(Plugin plugin) {
        plugins.put(plugin.getKey(), plugin);
    }

    @Override
    public Plugin getPlugin(String key) {
        return key == null ? null : plugins.get(key);
    }

    @Override
    public List<WebSectionModuleDescriptor> getSections(String location) {
        // Every location gives an empty list; the real manager lists sections declared there.
        return List.of();
    }
}
