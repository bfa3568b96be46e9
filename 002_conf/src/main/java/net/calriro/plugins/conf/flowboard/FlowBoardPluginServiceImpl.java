package net.calriro.plugins.conf.flowboard;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

public class FlowBoardPluginServiceImpl implements FlowBoardPluginService {

    private static final String PLUGIN_KEY = FlowBoardPluginInfo.PLUGIN_KEY;

    private String pluginVersion;

    /**
     * Reads the version of this plugin from the plugin accessor.
     * @param pluginAccessor API for looking up installed plugins
     */
    public FlowBoardPluginServiceImpl(PluginAccessor pluginAccessor) {
        Plugin plugin = pluginAccessor.getPlugin(PLUGIN_KEY);
        // The version is read once at construction and kept for the life of this object.
        pluginVersion = plugin.getPluginInformation().getVersion();

    }

    @Override
    public String getPluginKey() {
        return PLUGIN_KEY;
    }

    @Override
    public String getPluginVersion() {
        return pluginVersion;
    }


}
