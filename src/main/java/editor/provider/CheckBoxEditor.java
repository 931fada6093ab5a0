/*
 * Supplies a check-box property editor for boolean-typed attributes. The nested factory claims a
 * descriptor only when its feature is an EAttribute whose data type has primitive boolean or
 * Boolean as its instance class. For such a descriptor it builds a new JCheckBox, enabled only
 * when the descriptor allows setting the property on the object.
 */
package editor.provider;

import javax.swing.JCheckBox;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;

/**
 * {@link PropertyEditor}
 *
 */
public class CheckBoxEditor extends BaseEditor {

	private static final long serialVersionUID = 7313331739748197446L;

	/**
	 * Constructor
	 * @param checkBox {@link JCheckBox}
	 */
	public CheckBoxEditor(JCheckBox checkBox) {
		super(checkBox);
	}

	/**
	 * {@link PropertyHandler} factory for {@link CheckBoxEditor}
	 *
	 */
	public static class CheckBoxEditorFactory implements PropertyHandler,
			PropertyHandler.DescriptorFilteredHandler {
		@Override
		public boolean matchesDescriptor(Object object,
				IItemPropertyDescriptor descriptor) {
			// All boolean properties.
			EDataType type = getAttributeType(object, descriptor);
			if (type != null) {
				Class<?> clazz = type.getInstanceClass();
				// Both the primitive and the wrapper class are accepted, so attributes typed
				// boolean and Boolean both get a check box.
				return clazz == Boolean.TYPE || clazz == Boolean.class;
			} else {
				return false;
			}
		}
		
		/**
		 * References and other non-attribute features yield null, which matchesDescriptor treats
		 * as no match.
		 */
		protected EDataType getAttributeType(Object object, IItemPropertyDescriptor descriptor) {
			Object feature = descriptor.getFeature(object);
			if (feature instanceof EAttribute) {
				EAttribute att = (EAttribute) feature;
				return att.getEAttributeType();
			}
			return null;
		}
		
		@Override
		public PropertyHandler getHandler() {
			return this;
		}

		@Override
		public PropertyEditor createEditor(Object object,
				IItemPropertyDescriptor descriptor) {
			JCheckBox checkBox = new JCheckBox();
			checkBox.setEnabled(descriptor.canSetProperty(object));
			return new CheckBoxEditor(checkBox);
		}
	}
}
