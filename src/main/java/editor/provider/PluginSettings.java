package editor.provider;

/**
 * Settings of the standalone (non-OSGi) start-up.
 */
public class PluginSettings {

	/**
	 * Whether the registered item-provider factories are checked after the standalone EMF edit
	 * plug-in is created; set by the system property {@code net.dalvavo.emf.edit.autoInitialize}.
	 */
	public static boolean autoInitialize = Boolean.getBoolean("net.dalvavo.emf.edit.autoInitialize");

	private PluginSettings() {
	}
}
