package editor.provider;

/**
 * A property sheet source that can also find a property by its id or feature.
 */
public interface PropertySource extends PropertySheetSource {
	/**
	 * Finds the property element for an id or a structural feature.
	 */
	PropertyElement findPropertyDescriptor(Object id);
}
