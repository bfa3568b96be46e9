package net.calriro.plugins.conf.flowboard;

public final class FlowBoardPluginInfo {
	
	/**
	 * This must equal the key the plugin is installed under; FlowBoardPluginServiceImpl looks the
	 * plugin up by it.
	 */
	public static final String PLUGIN_KEY = "net.artemissoftware.confluence.flowboard.FlowBoard";

	private FlowBoardPluginInfo() {
		// Intentionally private, so that this utility class cannot be instantiated.
	}
}
