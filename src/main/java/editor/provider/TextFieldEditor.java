/*
 * Wraps a JTextField as a property editor that can also take focus, select all of its text, and
 * attach or detach mouse listeners on that field. The nested factory matches only single-valued
 * attributes. For each match it creates an EditorTextField that is enabled only when the
 * descriptor allows setting the property.
 */
package editor.provider;

import java.awt.Component;
import java.awt.event.MouseListener;

import javax.swing.JTextField;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;

/**
 * {@link PropertyEditor} providing a {@link JTextField} as its editor component.
 *
 */
public class TextFieldEditor extends BaseEditor implements FocusableEditor {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the editor component using the given text field as the delegate.
	 *
	 * @param delegate The target text field.
	 */
	public TextFieldEditor(JTextField delegate) {
		super(delegate);
	}

	@Override
	public void focusAndSelectAll() {
		JTextField field = getTextField();
		// Focus is requested before the text is selected, so the field is active and fully
		// highlighted when typing starts.
		field.requestFocus();
		field.selectAll();
	}

	public JTextField getTextField() {
		return (JTextField) super.getComponent();
	}

	@Override
	public void attachMouseListener(MouseListener listener) {
		getTextField().addMouseListener(listener);
	}

	@Override
	public void detachMouseListener(MouseListener listener) {
		getTextField().removeMouseListener(listener);
	}

	@Override
	public Component getComponent() {
		return getTextField();
	}

	/**
	 * {@link PropertyHandler} factory for {@link TextFieldEditor}.
	 */
	public static class TextFieldEditorFactory implements PropertyHandler,
			PropertyHandler.DescriptorFilteredHandler {
		@Override
		public boolean matchesDescriptor(Object object,
				IItemPropertyDescriptor descriptor) {
			Object feature = descriptor.getFeature(object);
			// References and multi-valued attributes are rejected here.
			return feature instanceof EAttribute
					&& !((EAttribute) feature).isMany();
		}

		@Override
		public PropertyHandler getHandler() {
			return this;
		}

		@Override
		public PropertyEditor createEditor(Object object,
				IItemPropertyDescriptor descriptor) {
			EditorTextField textField = new EditorTextField();
			// Properties that cannot be set get a disabled field.
			textField.setEnabled(descriptor.canSetProperty(object));
			return new TextFieldEditor(textField);
		}
	}
}
