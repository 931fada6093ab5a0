package editor.provider;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;

/**
 * Handler of number properties: single-valued attributes of a numeric type, edited in a text field
 * whose text is turned into a value of the attribute's type.
 */
public class NumberPropertyHandler {

	public static class Entry extends TextFieldEditor.TextFieldEditorFactory {
		@Override
		public boolean matchesDescriptor(Object object, IItemPropertyDescriptor descriptor) {
			// Only descriptors the superclass accepts get past here; the cast below expects an
			// attribute.
			if (!super.matchesDescriptor(object, descriptor)) {
				return false;
			}
			Class<?> clazz = ((EAttribute) descriptor.getFeature(object)).getEAttributeType().getInstanceClass();
			// Boxed and primitive numbers match, with boolean, char and void the excluded
			// primitives; a type without an instance class never matches.
			return clazz != null && (Number.class.isAssignableFrom(clazz)
					|| clazz.isPrimitive() && clazz != Boolean.TYPE && clazz != Character.TYPE && clazz != Void.TYPE);
		}

		@Override
		public PropertyEditor createEditor(Object object, IItemPropertyDescriptor descriptor) {
			EDataType type = ((EAttribute) descriptor.getFeature(object)).getEAttributeType();
			EditorTextField textField = new EditorTextField();
			// A property that cannot be set gets a disabled field.
			textField.setEnabled(descriptor.canSetProperty(object));
			return new TextFieldEditor(textField) {
				private static final long serialVersionUID = 1L;

				/**
				 * Throws NumberFormatException when the text is not a number of the type.
				 */
				@Override
				public Object getCellEditorValue() {
					// The data type is captured once, when the editor is made.
					return EcoreUtil.createFromString(type, (String) super.getCellEditorValue());
				}
			};
		}
	}
}
