package net.calriro.plugins.conf.easyform;

/**
 * The plug-in's key and the version it runs as.
 */
public interface EasyFormsPluginService {

    String getPluginKey();

    String getPluginVersion();
}
