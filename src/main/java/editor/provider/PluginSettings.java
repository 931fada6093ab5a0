package editor.provider;

/**
 * Settings of the standalone (non-OSGi) start-up.
 */
public class PluginSettings {

	/**
	 * Whether the registered item-provider factories are checked after the standalone EMF edit
	 * plug-in is created.
	 */
	public static boolean autoInitialize;

	/**
	 * Holds only static settings and is not instantiable.
	 */
	private PluginSettings() {
	}
}
