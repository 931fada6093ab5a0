package editor.provider;

/**
 * A property sheet source that looks up a property by its id.
 */
public interface EditablePropertySource extends PropertySheetSource {
	/**
	 * Finds a single property of this source by its id, without listing them all.
	 */
	PropertyElement getPropertyDescriptor(Object id);
}
