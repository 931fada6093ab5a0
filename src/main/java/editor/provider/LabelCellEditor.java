package editor.provider;

import java.util.EventObject;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;

/**
 * Custom editor for read-only data cells.
 *
 */
public class LabelCellEditor extends BaseEditor {

	private static final long serialVersionUID = 7563324894362265316L;

	/**
	 * Creates this label editor.
	 */
	public LabelCellEditor() {
		// The superclass requires a component. The text field is immediately replaced by a label
		// and a custom delegate.
		super(new JTextField());

		this.editorComponent = new JLabel();
		this.delegate = new EditorDelegate() {

			private static final long serialVersionUID = -8788329821668686075L;

			@Override
			public boolean isCellEditable(EventObject anEvent) {
				// Never editable, whatever the triggering event.
				return false;
			}

			@Override
			public void setValue(Object value) {
				// A null text is shown as an empty label.
				((JLabel) editorComponent).setText(Objects.toString(getText(value), ""));
			}
		};
	}

	/**
	 * Returns the text for the given value.
	 *
	 * @param value
	 */
	protected String getText(Object value) {
		return ItemLabels.getText(value);
	}

	/**
	 * {@link PropertyHandler} factory for a {@link LabelCellEditor}.
	 *
	 */
	public static class LabelEditorFactory implements PropertyHandler {
		@Override
		public PropertyEditor createEditor(Object object, IItemPropertyDescriptor descriptor) {
			return new LabelCellEditor();
		}
	}
}
