package editor.provider;

import java.util.List;

/**
 * The properties of one object as a property sheet shows them: read, set and reset by id.
 */
public interface PropertySheetSource {
	/**
	 * The object whose properties this source shows and edits.
	 */
	Object getEditableValue();

	List<PropertyElement> getPropertyDescriptors();

	Object getPropertyValue(Object id);

	boolean isPropertySet(Object id);

	void resetPropertyValue(Object id);

	void setPropertyValue(Object id, Object value);
}
