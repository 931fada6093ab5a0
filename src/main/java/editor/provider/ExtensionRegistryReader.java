/*
 * Walks the configuration elements of one extension point of an Eclipse extension registry and
 * hands each to the subclass's readElement. It also gives subclasses log helpers. Every message
 * starts with the extension point id, the element's name and its contributor's name.
 */
package editor.provider;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the configuration elements of one extension point, handing each to
 * {@link #readElement(IConfigurationElement)}; bad elements are logged by the subclass.
 */
public abstract class ExtensionRegistryReader {

	/**
	 * The logger is named after the runtime subclass, not this base class.
	 */
	protected final Logger log = LoggerFactory.getLogger(getClass());

	protected final IExtensionRegistry registry;

	protected final String pluginId;

	protected final String extensionPointId;

	protected ExtensionRegistryReader(IExtensionRegistry registry, String pluginId, String extensionPointId) {
		this.registry = registry;
		this.pluginId = pluginId;
		this.extensionPointId = extensionPointId;
	}

	/**
	 * Reads every element of the extension point; nothing when the point is not declared.
	 */
	public void readRegistry() {
		// The point is looked up by plugin id and point id. A null result means the point is not
		// declared, and nothing is read.
		IExtensionPoint point = registry.getExtensionPoint(pluginId, extensionPointId);
		if (point != null) {
			for (IConfigurationElement element : point.getConfigurationElements()) {
				readElement(element);
			}
		}
	}

	protected abstract void readElement(IConfigurationElement element);

	protected void logError(IConfigurationElement element, String text) {
		log.error("{}: <{}> of {}: {}", extensionPointId, element.getName(), element.getContributor().getName(), text);
	}

	protected void logMissingAttribute(IConfigurationElement element, String attributeName) {
		// For example, a missing "class" attribute logs: the required attribute 'class' is
		// missing.
		logError(element, "the required attribute '" + attributeName + "' is missing");
	}

	protected void logWarning(IConfigurationElement element, String text, Throwable exception) {
		// SLF4J treats a throwable left over after the placeholders as the exception, so its stack
		// trace is logged with the warning.
		log.warn("{}: <{}> of {}: {}", extensionPointId, element.getName(), element.getContributor().getName(), text, exception);
	}

	protected void logException(IConfigurationElement element, String text, Throwable exception) {
		log.error("{}: <{}> of {}: {}", extensionPointId, element.getName(), element.getContributor().getName(), text, exception);
	}
}
