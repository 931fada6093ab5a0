/*
 * Edits text properties in a wrapping text area inside a scroll pane, both inline and in a larger
 * dialog. Escape cancels the edit; plain Enter commits only when commit-on-enter is set; Enter
 * with Shift, Alt or the shortcut modifier inserts a line break at the caret. The delegate moves
 * values between the cell and the area as strings.
 */
package editor.provider;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.dalvavo.emf.edit.Messages;

import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.osgi.util.NLS;

public class TextAreaCellEditor extends DialogCellEditor implements ResizableEditor, FocusableEditor {
	private static final long serialVersionUID = 1L;

	private boolean commitOnEnter;

	protected JTextArea textArea;
	protected String displayName;

	public TextAreaCellEditor(JTextArea textArea, String displayName) {
		this.textArea = textArea;
		this.displayName = displayName;

		// A null font makes the area inherit its parent's font.
		textArea.setFont(null);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					// Enter with a modifier inserts a line break instead of committing
					if (event.isShiftDown() || KeyEvents.isShortcutDown(event) || event.isAltDown()) {
						int pos = textArea.getCaretPosition();
						textArea.insert("\n", pos);
						// Puts the caret after the new line break, and consuming the event stops
						// the area from handling the same Enter again.
						textArea.setCaretPosition(pos + 1);
						event.consume();
					} else if (isCommitOnEnter()) {
						stopCellEditing();
					}
				} else if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
					cancelCellEditing();
				}
			}
		});

		JScrollPane scrollpane = new JScrollPane(textArea) {
			private static final long serialVersionUID = 1L;

			@Override
			public void requestFocus() {
				// Passes focus requests on the scroll pane to the text area inside it.
				getViewport().getView().requestFocus();
			}
		};
		scrollpane.getViewport().setFont(null);
		this.editorComponent = scrollpane;
		delegate = new DefaultCellEditor.EditorDelegate() {
			private static final long serialVersionUID = 1L;

			@Override
			public void setValue(Object value) {
				// A null value is shown as empty text.
				String text = (value != null) ? value.toString() : "";
				if (textArea instanceof TextHolder) {
					((TextHolder) textArea).setTextValue(text, false);
				} else {
					textArea.setText(text);
				}
			}

			@Override
			public boolean isCellEditable(EventObject event) {
				// A disabled text area blocks editing even when the base delegate allows it.
				return super.isCellEditable(event) && textArea.isEnabled();
			}

			@Override
			public Object getCellEditorValue() {
				// Always returns a String, never null.
				return textArea.getText();
			}

		};
	}

	@Override
	public void applyMinimumSize(Dimension size) {
		getTextArea().setMinimumSize(size);
	}

	public JTextArea getTextArea() {
		return textArea;
	}

	public int getRows() {
		return getTextArea().getRows();
	}

	public void setRows(int rows) {
		getTextArea().setRows(rows);
	}

	public int getColumns() {
		return getTextArea().getColumns();
	}

	public void setColumns(int columns) {
		getTextArea().setColumns(columns);
	}

	public boolean isCommitOnEnter() {
		return commitOnEnter;
	}

	public void setCommitOnEnter(boolean commit) {
		this.commitOnEnter = commit;
	}

	public void focusAndSelectAll() {
		JTextArea textArea = getTextArea();
		textArea.requestFocus();
		textArea.selectAll();
	}

	public void attachMouseListener(MouseListener listener) {
		getTextArea().addMouseListener(listener);
	}

	public void detachMouseListener(MouseListener listener) {
		getTextArea().removeMouseListener(listener);
	}

	@Override
	protected int confirmEditDialog(Component dialogPanel) {
		// Sets the size before the dialog is built and shown.
		applyDialogSize(dialogPanel);
		return super.confirmEditDialog(dialogPanel);
	}

	protected void applyDialogSize(Component dialogPanel) {
		// The area is set to a fixed 10 rows by 40 columns, and this size stays after the dialog
		// closes because the dialog uses the same text area.
		setRows(10);
		setColumns(40);
	}

	@Override
	protected String getDialogTitle() {
		return NLS.bind(Messages.CellEditor_dialogTitle, displayName);
	}

	public static class TextAreaCellEditorFactory implements PropertyHandler, PropertyHandler.DescriptorFilteredHandler {

		@Override
		public boolean matchesDescriptor(Object value, IItemPropertyDescriptor descriptor) {
			// Handles only properties the descriptor marks as multi-line for this value.
			return descriptor.isMultiLine(value);
		}

		@Override
		public PropertyHandler getHandler() {
			return this;
		}

		@Override
		public PropertyEditor createEditor(Object object, IItemPropertyDescriptor descriptor) {
			JTextArea textArea = new PropertyTextArea();
			textArea.setEnabled(descriptor.canSetProperty(object));
			String displayName = descriptor.getDisplayName(object);
			return new TextAreaCellEditor(textArea, displayName);
		}
	}
}
