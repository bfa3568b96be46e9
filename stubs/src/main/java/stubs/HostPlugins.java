// Stand-in for the host program: the loaded plug-ins and the web sections of their descriptors.
package stubs;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.api.DynamicWebInterfaceManager;
import com.atlassian.plugin.web.api.descriptors.WebSectionModuleDescriptor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public final class HostPlugins implements PluginAccessor, DynamicWebInterfaceManager {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<WebSectionModuleDescriptor> sections = new CopyOnWriteArrayList<>();

    void addPlugin(Plugin plugin) {
        plugins.put(plugin.getKey(), plugin);
    }

    void addWebSection(WebSectionModuleDescriptor section) {
        sections.add(section);
    }

    @Override
    public Plugin getPlugin(String key) {
        return key == null ? null : plugins.get(key);
    }

    @Override
    public List<WebSectionModuleDescriptor> getSections(String location) {
        return sections.stream().filter(section -> section.getLocation().equals(location)).collect(Collectors.toList());
    }
}
