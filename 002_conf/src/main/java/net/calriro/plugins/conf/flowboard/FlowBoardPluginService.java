package net.calriro.plugins.conf.flowboard;

public interface FlowBoardPluginService {

	/** 
	 * Returns the plugin key
	 * @return the plugin key
	 */
	String getPluginKey();

	/**
	 * Returns the version of the installed plugin.
	 */
	String getPluginVersion();

}
