package editor.provider;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;

/**
 * Handler of plain text properties: single-valued attributes of type String, edited in a text
 * field.
 */
public class TextPropertyHandler {

	public static class Entry extends TextFieldEditor.TextFieldEditorFactory {
		@Override
		public boolean matchesDescriptor(Object object, IItemPropertyDescriptor descriptor) {
			// Checked after the inherited match, so the cast runs only for descriptors the
			// text-field factory accepts. The instance class must be String exactly.
			return super.matchesDescriptor(object, descriptor)
					&& ((EAttribute) descriptor.getFeature(object)).getEAttributeType().getInstanceClass() == String.class;
		}
	}
}
