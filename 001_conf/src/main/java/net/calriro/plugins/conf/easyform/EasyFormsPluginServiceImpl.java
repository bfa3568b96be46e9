/*
 * Resolves a fixed plugin key through the PluginAccessor once, at construction, and keeps that
 * plugin's version string. Both getters then return stored values with no further lookups.
 */
package net.calriro.plugins.conf.easyform;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

public class EasyFormsPluginServiceImpl implements EasyFormsPluginService {
	
	/**
	 * The plugin key.
	 */
    private static final String PLUGIN_KEY = "net.artemissoftware.confluence.easyforms.EasyForms";

    /**
     * The plugin version.
     */
    private String pluginVersion;

    /**
     * The constructor.
     * 
     * @param pluginAccessor The plugin accessor.
     */
    public EasyFormsPluginServiceImpl(PluginAccessor pluginAccessor) {
    	
        Plugin plugin = pluginAccessor.getPlugin(PLUGIN_KEY);
        // The version is read only here, so getPluginVersion keeps returning this value for the
        // life of the object.
        pluginVersion = plugin.getPluginInformation().getVersion();
    }

    /* (non-Javadoc)
	 * @see net.calriro.plugins.conf.easyform.EasyFormsPluginService#getPluginKey()
	 */
    @Override
	public String getPluginKey() {
    	
        return PLUGIN_KEY;
    }

    /* (non-Javadoc)
	 * @see net.calriro.plugins.conf.easyform.EasyFormsPluginService#getPluginVersion()
	 */
    @Override
	public String getPluginVersion() {
    	
        return this.pluginVersion;
    }
}
