// Replacement for this project of the maker's package shared: fills a message class's static String
// fields from its bundle.
package shared;

import org.eclipse.osgi.util.NLS;

public class MessagesInitializer {

	/**
	 * Fills the fields through NLS; the plug-in id is not needed for that.
	 */
	public static void initializeMessages(String bundleName, Class<?> clazz, String pluginId) {
		NLS.initializeMessages(bundleName, clazz);
	}
}
