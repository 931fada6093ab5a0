/*
 * Edits a many-valued property as an ordered list. The list's model holds the current values, and
 * the user changes them by dragging to reorder, by deleting selected rows with the Delete key or
 * the popup action, or by choosing from all allowed values in a dialog. Each change copies the
 * items, stores the copy in the model as an unmodifiable list and refreshes it. The editor
 * delegate hands that list back as the cell value. Labels and icons come from the descriptor's
 * label provider when it has one.
 */
package editor.provider;

import jakarta.activation.ActivationDataFlavor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.dalvavo.golf.control.ActionSupport;
import net.dalvavo.golf.widget.BaseLabelProvider;

import net.dalvavo.emf.edit.Messages;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.osgi.util.NLS;

public class ListCellEditor extends DialogCellEditor implements ChoiceEditor, MultiValueEditor {
	private static final long serialVersionUID = 7490621987337517482L;

	protected final DeleteItemAction deleteAction = new DeleteItemAction();

	protected JList<Object> list;
	protected Object owner;
	protected IItemPropertyDescriptor descriptor;

	protected JList<Object> dialogList;

	public ListCellEditor(JList<Object> list, Object owner, IItemPropertyDescriptor descriptor) {
		this.list = list;
		this.owner = owner;
		this.descriptor = descriptor;

		list.setModel(new ListModelState());
		list.setCellRenderer(createCellRenderer());
		list.setDragEnabled(true);
		list.setTransferHandler(new ListTransferHandler());

		list.setComponentPopupMenu(createPopupMenu());
		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
		// The Delete key is bound to the action's command name, which the action map below
		// resolves to deleteAction.
		list.getInputMap().put(keyStroke, deleteAction.getValue(AbstractAction.ACTION_COMMAND_KEY));
		list.getActionMap().put(deleteAction.getValue(AbstractAction.ACTION_COMMAND_KEY), deleteAction);
		// Keeps the delete action enabled only while the list has a selection.
		deleteAction.install(list);

		// The dialog action works only when the descriptor allows setting the property on the
		// owner.
		editAction.setEnabled(descriptor.canSetProperty(owner));
		button = createButton();

		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(button, BorderLayout.NORTH);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(list), BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.EAST);
		this.editorComponent = panel;
		this.delegate = new DefaultCellEditor.EditorDelegate() {
			private static final long serialVersionUID = 1L;

			@Override
			public void setValue(Object value) {
				// Non-collection values are ignored, and the previous items stay shown.
				if (value instanceof Collection) {
					ListModelState modelState = (ListModelState) list.getModel();
					modelState.setItems((Collection<?>) value);
					modelState.refresh();
				}
			}

			@Override
			public boolean isCellEditable(EventObject event) {
				return super.isCellEditable(event) && descriptor.canSetProperty(owner);
			}

			@Override
			public Object getCellEditorValue() {
				// Returns the model's unmodifiable list in the order shown, including any
				// reordering done by dragging.
				return ((ListModelState) list.getModel()).getItems();
			}
		};
	}

	public JList<Object> getList() {
		return list;
	}

	public int getVisibleRowCount() {
		return list.getVisibleRowCount();
	}

	public void setVisibleRowCount(int visibleRowCount) {
		list.setVisibleRowCount(visibleRowCount);
	}

	@Override
	public List<Object> getChoiceValues() {
		return multiFactory.getChoices(owner, descriptor);
	}

	protected ListCellRenderer<? super Object> createCellRenderer() {
		IItemLabelProvider provider = descriptor.getLabelProvider(owner);
		if (provider != null) {
			return new LabelListCellRenderer(new LabelProviderRenderer(provider));
		} else {
			return new DefaultListCellRenderer();
		}
	}

	protected JPopupMenu createPopupMenu() {
		JPopupMenu menu = new JPopupMenu();
		menu.add(editAction);
		menu.add(deleteAction);
		return menu;
	}

	@Override
	protected boolean shouldShowButton() {
		return (button != null);
	}

	@Override
	protected int confirmEditDialog(Component parent) {
		// Only OK replaces the items. The new items are the dialog's selected values in the order
		// of the dialog list, so any earlier drag order is lost.
		int option = super.confirmEditDialog(parent);
		if (option == JOptionPane.OK_OPTION) {
			ListModelState modelState = (ListModelState) list.getModel();
			modelState.setItems(dialogList.getSelectedValuesList());
			modelState.refresh();
		}
		return option;
	}

	@Override
	protected JPanel createDialogPanel(Component parent) {
		// The dialog list and its choice values are built on the first opening only and reused
		// after that. The dialog list shares the cell list's renderer so labels match.
		if (dialogList == null) {
			Object [] values = getChoiceValues().toArray();
			dialogList = ListSupport.configure(new JList<>(values));
			dialogList.setCellRenderer(list.getCellRenderer());
		}
		ListModelState modelState = (ListModelState) list.getModel();
		// Preselects the current items each time the dialog opens.
		selectValues(dialogList, modelState.getItems());
		dialogList.setVisibleRowCount(list.getVisibleRowCount());

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(dialogList), BorderLayout.CENTER);
		return panel;
	}

	@Override
	protected String getText(Object value) {
		IItemLabelProvider provider = descriptor.getLabelProvider(owner);
		if (provider != null) {
			return provider.getText(value);
		} else {
			return super.getText(value);
		}
	}

	@Override
	protected String getDialogTitle() {
		String displayName = descriptor.getDisplayName(owner);
		return NLS.bind(Messages.CellEditor_dialogTitle, displayName);
	}

	/**
	 * Selects, for each value, its first equal entry in the model by linear search; values the
	 * model lacks are skipped, and an empty collection clears the selection. Marking the selection
	 * as adjusting groups the changes, so listeners that ignore adjusting events react only once.
	 */
	protected void selectValues(JList<?> list, Collection<?> values) {
		ListModel model = list.getModel();
		ListSelectionModel selectionModel = list.getSelectionModel();
		if (values.isEmpty()) {
			selectionModel.clearSelection();
		} else {
			boolean oldAdjusting = selectionModel.getValueIsAdjusting();
			selectionModel.setValueIsAdjusting(true);
			try {
				selectionModel.clearSelection();
				for (Object value : values) {
					for (int i = 0; i < model.getSize(); ++i) {
						if (Objects.equals(model.getElementAt(i), value)) {
							selectionModel.addSelectionInterval(i, i);
							break;
						}
					}
				}
			} finally {
				// Restores the earlier flag even if selecting fails; turning adjusting off fires
				// the final selection event.
				selectionModel.setValueIsAdjusting(oldAdjusting);
			}
		}
	}

	/**
	 * Keeps the items in one list that is replaced as a whole; setItems followed by refresh is how
	 * every change in this editor reaches the list.
	 */
	protected static class ListModelState extends ObservableListModel<Object> {
		private static final long serialVersionUID = 1L;

		protected EList<Object> items = ECollections.emptyEList();

		public EList<Object> getItems() {
			return items;
		}

		public void setItems(Collection<?> collection) {
			if (collection.isEmpty()) {
				items = ECollections.emptyEList();
			} else {
				// Copies the input, so later changes to the caller's collection do not show, and
				// wraps the copy so callers cannot change it.
				items = ECollections.unmodifiableEList(new BasicEList.FastCompare<Object>(collection));
			}
		}

		@Override
		protected boolean useEquals() {
			return false;
		}

		@Override
		public List backingList() {
			// The model reads from whatever list setItems stored last.
			return getItems();
		}
	}

	/**
	 * Adapts an EMF item label provider to ItemStyleListener; a null text or image from the
	 * provider stays null.
	 */
	protected static class LabelProviderRenderer extends BaseLabelProvider implements ItemStyleListener {

		protected IItemLabelProvider labelProvider;

		public LabelProviderRenderer(IItemLabelProvider labelProvider) {
			this.labelProvider = labelProvider;
		}

		@Override
		public String getText(Object object) {
			String text = labelProvider.getText(object);
			if (text != null) {
				return formatText(text);
			}
			return null;
		}

		public Icon getIcon(Object object) {
			Object image = labelProvider.getImage(object);
			if (image != null) {
				return toIcon(image);
			}
			return null;
		}

		protected String formatText(String text) {
			return text;
		}

		protected Icon toIcon(Object image) {
			// Turns the EMF image object into a Swing icon through the shared IconRegistry.
			return IconRegistry.INSTANCE.getIcon(image);
		}
	}

	/**
	 * Supports reordering inside the list by drag and drop. Only moves are offered, and the
	 * selected values travel as an object array by reference within the same JVM.
	 */
	protected static class ListTransferHandler extends TransferHandler {
		private static final long serialVersionUID = 1L;

		protected static final ActivationDataFlavor localObjectFlavor = new ActivationDataFlavor(Object[].class,
				"application/x-java-jvm-local-objectref", "LocalObject");

		@Override
		public int getSourceActions(JComponent c) {
			return MOVE;
		}

		@Override
		public Transferable createTransferable(JComponent c) {
			if (!(c instanceof JList)) {
				return null;
			}
			Object [] values = ((JList) c).getSelectedValues();
			return new DataHandlerTransferable(values, localObjectFlavor.getMimeType());
		}

		@Override
		public boolean canImport(TransferSupport support) {
			try {
				// Builds a DataFlavor from the same MIME type and class loader that
				// createTransferable uses; if the class cannot be loaded, the import is refused.
				return support.isDataFlavorSupported(new DataFlavor(
						localObjectFlavor.getMimeType(), localObjectFlavor.getHumanPresentableName(),
						localObjectFlavor.getRepresentationClass().getClassLoader()));
			} catch (ClassNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean importData(TransferSupport support) {
			Component component = support.getComponent();
			if (!(component instanceof JList)) {
				return false;
			}
			ListModel model = ((JList) component).getModel();
			if (!(model instanceof ListModelState)) {
				return false;
			}

			JList.DropLocation location = (JList.DropLocation) support.getDropLocation();
			int insertIndex = location.getIndex();
			// Accepts only the index of an existing row; a drop below the last row gives an index
			// equal to the size and is refused.
			if (insertIndex < 0 || insertIndex >= model.getSize()) {
				return false;
			}

			Transferable transferable = support.getTransferable();
			try {
				Object transferData = transferable.getTransferData(
						new DataFlavor(localObjectFlavor.getMimeType(), localObjectFlavor.getHumanPresentableName(),
								localObjectFlavor.getRepresentationClass().getClassLoader()));
				if (!(transferData instanceof Object [])) {
					return false;
				}

				ListModelState modelState = (ListModelState) model;
				// Works on a mutable copy because the model's list is unmodifiable.
				EList<Object> items = new BasicEList.FastCompare<Object>(modelState.getItems());
				moveItems(items, insertIndex, (Object [])transferData);
				modelState.setItems(items);
				modelState.refresh();
				return true;
			} catch (UnsupportedFlavorException | IOException | ClassNotFoundException e) {
				return false;
			}
		}

		// Moves the dropped values to the drop index in their given order.
		static int moveItems(EList<Object> items, int insertIndex, Object [] values) {
			// Values not found in the list are skipped. Trace with [A,B,C,D], index 0 and values
			// [C,D]: C moves to 0, giving [C,A,B,D], and the index becomes 1; D moves to 1, giving
			// [C,D,A,B]. With index 3 and values [A,B]: A moves to 3, giving [B,C,D,A]; B moves to
			// 3, giving [C,D,A,B]. The index is not raised when moving down, because the removal
			// shifts the rows up.
			for (Object value : values) {
				int at = items.indexOf(value);
				if (at >= 0) {
					items.move(insertIndex, at);
					if (insertIndex < at) {
						++insertIndex;
					}
				}
			}
			return insertIndex;
		}
	}

	protected class DeleteItemAction extends AbstractAction implements ListSelectionListener {
		private static final long serialVersionUID = 1L;

		public static final String DELETE_COMMAND = "delete";

		public DeleteItemAction() {
			putValue(Action.NAME, Messages.CellEditor_deleteLabel);
			putValue(Action.ACTION_COMMAND_KEY, DELETE_COMMAND);
		}

		public void install(JList<?> list) {
			ListSelectionModel selectionModel = list.getSelectionModel();
			selectionModel.addListSelectionListener(this);
			// Sets the starting enabled state, since the listener reacts only to later selection
			// changes.
			setEnabled(!selectionModel.isSelectionEmpty());
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Acts on the list that invoked the action, and only when that list's model is a
			// ListModelState.
			if (ActionSupport.getInvoker(e) instanceof JList list
					&& list.getModel() instanceof ListModelState modelState) {
				EList<Object> items = new BasicEList.FastCompare<Object>(modelState.getItems());
				List<?> values = list.getSelectedValuesList();
				if (!values.isEmpty()) {
					items.removeAll(values);
					modelState.setItems(items);
					modelState.refresh();
				}
			}
		}

		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Updates only on the final event of an adjusting sequence.
			if (!e.getValueIsAdjusting()) {
				setEnabled(!((ListSelectionModel) e.getSource()).isSelectionEmpty());
			}
		}
	}

	public static class ListCellEditorFactory extends ChoiceEditorFactory {
		@Override
		public boolean matchesDescriptor(Object value, IItemPropertyDescriptor descriptor) {
			// Takes only many-valued properties that the parent factory also accepts.
			return descriptor.isMany(value) && super.matchesDescriptor(value, descriptor);
		}

		@Override
		public PropertyEditor createEditor(Object object, IItemPropertyDescriptor descriptor) {
			JList<Object> list = new JList<>();
			// A read-only property gets a disabled list.
			list.setEnabled(descriptor.canSetProperty(object));
			list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			return new ListCellEditor(list, object, descriptor);
		}

		protected EList<Object> getChoices(Object owner, IItemPropertyDescriptor descriptor) {
			return collectChoices(owner, descriptor, true);
		}
	}
}
