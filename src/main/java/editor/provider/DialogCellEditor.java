package editor.provider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.CellEditorListener;

import net.dalvavo.emf.edit.Messages;
import net.dalvavo.golf.control.ControlUtil;

/**
 * <p>
 * A custom cell editor will display the value with the label and an edit button beside it. Clicking
 * on the button will open a confirm dialog containing the editor component, titled with
 * {@link #getDialogTitle()}.</p>
 */
public abstract class DialogCellEditor
	extends BaseEditor
	implements CustomCellEditor
{

	private static final long serialVersionUID = 4129514461369331825L;

	/**
	 * The one action shared by the button and focus handling for every editing session.
	 */
	protected final EditAction editAction = new EditAction();

	private boolean textOnly;

	protected JPanel editorPanel;

	protected JLabel label;

	protected JButton button;

	/**
	 * Creates a new instance of this editor.
	 *
	 * @param checkBox the check box
	 */
	public DialogCellEditor(final JCheckBox checkBox)
	{
		super(checkBox);
	}

	/**
	 * Creates a new instance of this editor.
	 *
	 * @param comboBox the combo box
	 */
	public DialogCellEditor(final JComboBox<?> comboBox)
	{
		super(comboBox);
	}

	/**
	 * Creates a new instance of this editor.
	 *
	 * @param textField the text field
	 */
	public DialogCellEditor(final JTextField textField)
	{
		super(textField);
	}
	
	protected DialogCellEditor() {}

	/** {@inheritDoc} */
	@Override
	public void setValue(Object value)
	{
		super.setValue(value);
		this.updateLabel(value);
	}

	public boolean getTextOnly()
	{
		return textOnly;
	}

	public void setTextOnly(final boolean textOnly)
	{
		this.textOnly = textOnly;
	}

	public Dimension getPreferredSize()
	{
		return getComponent().getPreferredSize();
	}

	public void applyPreferredSize(final Dimension preferredSize)
	{
		getComponent().setPreferredSize(preferredSize);
	}

	public void applyMinimumSize(final Dimension minimumSize)
	{
		getComponent().setMinimumSize(minimumSize);
	}

	public void applyMaximumSize(final Dimension maximumSize)
	{
		getComponent().setMaximumSize(maximumSize);
	}

	public void applySize(final Dimension size)
	{
		getComponent().setSize(size);
	}

	/** {@inheritDoc} */
	@Override
	public Component getEditorComponent(final Component parent, final Object value)
	{
		// In a generic editor the button shows "..." and opens the dialog when clicked.
		Component component = layoutEditor(parent, value);

		if (shouldShowButton())
		{
			button.setAction(this.editAction);
			button.setText("...");
			button.setContentAreaFilled(true);
			button.setBorderPainted(true);
		}

		return component;
	}

	/** {@inheritDoc} */
	@Override
	public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column)
	{
		// In a table the bare, flat button is the editor. Gaining focus opens the dialog through
		// EditAction.
		Component component = layoutEditor(table, value);

		if (shouldShowButton())
		{
			button.addFocusListener(editAction);
			button.setText("");
			button.setContentAreaFilled(false);
			button.setBorderPainted(false);
			return button;
		}

		return component;
	}

	/** {@inheritDoc} */
	@Override
	public Component getTreeCellEditorComponent(final JTree tree, final Object value, final boolean isSelected, final boolean expanded, final boolean leaf, final int row)
	{
		Component component = layoutEditor(tree, value);

		if (shouldShowButton())
		{
			button.addFocusListener(editAction);
			button.setText("");
			button.setContentAreaFilled(false);
			button.setBorderPainted(false);
			return button;
		}

		return component;
	}

	protected Component layoutEditor(final Component parent, final Object value)
	{
		// A parent that listens to cell editing is registered again on every call.
		if (parent instanceof CellEditorListener)
		{
			this.addCellEditorListener((CellEditorListener) parent);
		}

		// Text-only mode returns the base component, with no panel and no button.
		if (getTextOnly())
		{
			return super.getEditorComponent(parent, value);
		}

		// The panel is built once and reused. On reuse, the listeners from the previous session
		// are removed so they do not pile up on the button.
		if (editorPanel == null)
		{
			editorPanel = this.createEditorPanel();
		}
		else
		{
			button.removeActionListener(editAction);
			button.removeFocusListener(editAction);
		}

		editorPanel.setFont(parent.getFont());
		// Called for its effect of loading the value into the base component; the panel is what
		// gets shown.
		super.getEditorComponent(parent, value);
		return editorPanel;
	}

	protected JPanel createEditorPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());

		// Built only when missing, so a label or button set beforehand is kept.
		if (label == null)
		{
			label = this.createLabel();
		}
		if (button == null)
		{
			button = this.createButton();
		}

		panel.add(label, "Center");
		panel.add(button, "East");
		return panel;
	}

	protected JLabel createLabel()
	{
		final JLabel label = new JLabel();
		label.setBackground(Color.WHITE);
		label.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		return label;
	}

	protected JButton createButton()
	{
		final JButton button = new JButton();
		// Same command EditAction checks, so a button without the action still triggers editing.
		button.setActionCommand(EditAction.EDIT_COMMAND);
		button.setMargin(new Insets(0, 0, 0, 0));
		return button;
	}

	/**
	 * Updates the label with the new text.
	 *
	 * @param value the new value
	 */
	protected void updateLabel(final Object value)
	{
		// Before the first layout there is no label, and only the base value is set.
		if (label != null)
		{
			// A null text is shown as an empty string.
			String text = Objects.toString(this.getText(value), "");
			label.setText(text);
			label.setToolTipText(text);
		}
	}

	protected String getText(final Object value)
	{
		return Objects.toString(value, null);
	}

	/**
	 * Determines whether the edit button should be displayed or not: the <code>button</code> variable
	 * has to be created and the editor must not be text only.
	 *
	 * @return whether the edit button is shown
	 */
	protected boolean shouldShowButton()
	{
		// The button exists only after the panel has been created, so this is false before the
		// first layout.
		return button != null && !getTextOnly();
	}

	protected void finishEditing(final Component parent)
	{
		// The editor component takes the parent's font before it is moved into the dialog.
		this.getComponent().setFont(parent.getFont());

		// Only OK stops editing. Cancel, closing the dialog, or any other result cancels it.
		if (this.confirmEditDialog(parent) == JOptionPane.OK_OPTION)
		{
			fireEditingStopped();
		}
		else
		{
			fireEditingCanceled();
		}
	}

	protected int confirmEditDialog(final Component parent)
	{
		final JPanel dialogPanel = createDialogPanel(parent);

		final GridLayout layout = new GridLayout();
		layout.setHgap(5);

		final JPanel contentPanel = new JPanel(layout);
		contentPanel.add(dialogPanel);

		// JOptionPane dialogs are not resizable by default. Once the panel is inside the dialog,
		// the dialog is made resizable.
		contentPanel.addHierarchyListener(event -> {
			Window window = SwingUtilities.getWindowAncestor(contentPanel);
			if (window instanceof Dialog)
			{
				Dialog dialog = (Dialog) window;
				if (!dialog.isResizable())
				{
					dialog.setResizable(true);
				}
			}
		});

		return JOptionPane.showConfirmDialog(parent, contentPanel, this.getDialogTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
	}

	protected JPanel createDialogPanel(final Component parent)
	{
		JPanel panel = new JPanel(new BorderLayout());
		// A Swing component has a single parent, so adding the editor component here takes it out
		// of its previous container.
		panel.add(getComponent(), "Center");
		return panel;
	}

	/**
	 * Returns the string to place as the dialog title.
	 *
	 * @return the dialog title
	 */
	protected abstract String getDialogTitle();

	protected class EditAction
		extends AbstractAction
		implements FocusListener
	{

		private static final long serialVersionUID = 1L;

		public static final String EDIT_COMMAND = "edit";

		/**
		 * Constructs an instance of this class with a default name.
		 */
		public EditAction()
		{
			super();
			putValue(NAME, Messages.CellEditor_editLabel);
			putValue(ACTION_COMMAND_KEY, EDIT_COMMAND);
		}

		/**
		 * Opens the edit dialog for the focused component.
		 */
		@Override
		public void focusGained(final FocusEvent event)
		{
			Object source = event.getSource();
			if (source instanceof Component)
			{
				// Deferred so the dialog opens after the focus event has finished dispatching.
				SwingUtilities.invokeLater(() -> DialogCellEditor.this.finishEditing((Component) source));
			}
		}

		/** {@inheritDoc} */
		@Override
		public void focusLost(final FocusEvent event)
		{
		}

		/**
		 * Opens the edit dialog when the edit command is performed.
		 */
		@Override
		public void actionPerformed(final ActionEvent event)
		{
			if (EDIT_COMMAND.equals(event.getActionCommand()))
			{
				// A null source component means there is no dialog parent, so the command is
				// ignored.
				final Component parent = ControlUtil.getSourceComponent(event);
				if (parent != null)
				{
					DialogCellEditor.this.finishEditing(parent);
				}
			}
		}

	}

}
