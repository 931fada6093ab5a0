package editor.provider;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Base of the property editors on a check box, combo box or text field.
 */
public abstract class BaseEditor extends DefaultCellEditor implements PropertyEditor {

	private static final long serialVersionUID = 1L;

	protected BaseEditor(JCheckBox checkBox) {
		super(checkBox);
	}

	/**
	 * The combo box gets the delegate made by {@link #createDelegate(JComboBox)}.
	 */
	protected BaseEditor(JComboBox<?> comboBox) {
		super(comboBox);
		// The constructor of DefaultCellEditor registered its own delegate on the combo box.
		// Removing it leaves only the replacement listening.
		comboBox.removeActionListener(delegate);
		delegate = createDelegate(comboBox);
		comboBox.addActionListener(delegate);
	}

	protected BaseEditor(JTextField textField) {
		super(textField);
	}

	/**
	 * For subclasses that set their own editor component and delegate.
	 */
	protected BaseEditor() {
		// DefaultCellEditor requires a component, so this text field only fills the place until
		// the subclass sets its own.
		super(new JTextField());
	}

	/**
	 * Called from the combo box constructor, before subclass fields are set.
	 */
	protected DefaultCellEditor.EditorDelegate createDelegate(JComboBox<?> comboBox) {
		return new BaseEditorDelegate(this, comboBox);
	}

	@Override
	public void setValue(Object value) {
		// The delegate decides how a value is shown; BaseEditorDelegate selects it in the combo
		// box.
		delegate.setValue(value);
	}

	@Override
	public Component getEditorComponent(Component parent, Object value) {
		// The value is set before the component is handed out, so the editor opens showing it.
		setValue(value);
		return getComponent();
	}

	/**
	 * Delegate of a combo box editor: the value is the combo box's selected item.
	 */
	@SuppressWarnings("rawtypes")
	public static class BaseEditorDelegate extends DefaultCellEditor.EditorDelegate {

		private static final long serialVersionUID = 1L;

		protected final BaseEditor editor;
		protected JComboBox comboBox;

		public BaseEditorDelegate(BaseEditor editor, JComboBox comboBox) {
			// EditorDelegate is an inner class of DefaultCellEditor, so the qualified super call
			// binds it to this editor.
			editor.super();
			this.editor = editor;
			this.comboBox = comboBox;
		}

		@Override
		public void setValue(Object value) {
			comboBox.setSelectedItem(value);
		}

		@Override
		public Object getCellEditorValue() {
			return comboBox.getSelectedItem();
		}

		/**
		 * An editable combo box takes its typed text as the selection first.
		 */
		@Override
		public boolean stopCellEditing() {
			if (comboBox.isEditable()) {
				// The combo box reads its editor's item and selects it, so getCellEditorValue
				// returns the typed text.
				comboBox.actionPerformed(new ActionEvent(editor, 0, ""));
			}
			return super.stopCellEditing();
		}
	}
}
