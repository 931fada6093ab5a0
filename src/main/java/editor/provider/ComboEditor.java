package editor.provider;

import com.google.common.base.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.ListCellRenderer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import net.dalvavo.golf.widget.LabelRenderer;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.common.util.UniqueEList;
import org.eclipse.emf.edit.provider.IChangeNotifier;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.INotifyChangedListener;
import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;
import org.jdesktop.swingx.autocomplete.AutoCompleteDocument;
import org.jdesktop.swingx.autocomplete.AutoCompleteDocuments;
import org.jdesktop.swingx.autocomplete.ObjectToStringConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link PropertyEditor} providing a {@link JComboBox} as its editor component.
 *
 */
public class ComboEditor extends BaseEditor implements ChoiceEditor {

	private static final long serialVersionUID = 7490621987337517482L;

	private static final Logger logger = LoggerFactory.getLogger(ComboEditor.class);

	/**
	 * Text shown for the null choice.
	 */
	public static final String UNSPECIFIED = "<<Unspecified>>";

	protected Object owner;
	protected IItemPropertyDescriptor descriptor;

	/**
	 * Creates the editor component using the given combo box as the delegate.
	 *
	 * @param comboBox The target combo box.
	 * @param object Object whose property is edited.
	 * @param descriptor Descriptor of the edited property.
	 */
	public ComboEditor(final JComboBox<Object> comboBox, Object object, IItemPropertyDescriptor descriptor) {
		super(comboBox);
		this.owner = object;
		this.descriptor = descriptor;

		// Use internal model.
		final ComboModel model = new ComboModel();
		// The initial selection is set before the model is installed. For many-valued properties
		// only the first element is selected.
		model.setSelectedItem(unwrapValue(getPropertyValue(object, descriptor)));
		comboBox.setModel(model);

		comboBox.setRenderer(createRenderer());
		// Refresh the choices when the popup opens.
		comboBox.addPopupMenuListener(model);
		// Remove listener when the component is removed from its parent.
		comboBox.addPropertyChangeListener("ancestor", evt -> {
			if (evt.getNewValue() == null) {
				model.release();
			}
		});
		configureComboBox(comboBox);
	}

	@Override
	protected DefaultCellEditor.EditorDelegate createDelegate(final JComboBox<?> comboBox) {
		return new ComboEditorDelegate(comboBox);
	}

	@Override
	public List<Object> getChoiceValues() {
		// Choice rules always come from singleFactory, whichever factory created this editor.
		return singleFactory.getChoiceList(owner, descriptor);
	}

	protected ListCellRenderer<? super Object> createRenderer() {
		final IItemLabelProvider labelProvider = descriptor.getLabelProvider(owner);
		if (labelProvider != null) {
			return new LabelListCellRenderer(new ComboLabelRenderer(labelProvider));
		} else {
			return new DefaultListCellRenderer();
		}
	}

	protected ObjectToStringConverter createStringConverter() {
		// The converter rejects a null label provider, so a descriptor without one falls back to the
		// items' own strings, as createRenderer does.
		final IItemLabelProvider labelProvider = descriptor.getLabelProvider(owner);
		return labelProvider != null ? new AutoCompleteStringConverter(labelProvider)
				: ObjectToStringConverter.DEFAULT_IMPLEMENTATION;
	}

	protected void configureComboBox(final JComboBox<? super Object> comboBox) {
		// The preferred width is forced to 30 so the combo does not grow with its longest choice.
		// The height is kept.
		comboBox.setPreferredSize(new Dimension(30, comboBox.getPreferredSize().height));
		// Create and customize the auto-completer.
		AutoCompleteDecorator.decorate(comboBox, createStringConverter());
		// Resolve the choices when the editor component gains focus.
		comboBox.getEditor().getEditorComponent().addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				ComboBoxModel<?> model = comboBox.getModel();
				if (model instanceof ComboModel) {
					((ComboModel) model).onFocusGained(true);
				}
			}
		});
	}

	protected Object getPropertyValue(Object object, IItemPropertyDescriptor descriptor) {
		return ValueConverter.getDescriptorValue(descriptor, object);
	}

	/**
	 * Many-valued properties expect a list. "A" becomes [A] and null becomes an empty list.
	 */
	private Object wrapValue(Object value) {
		if (descriptor.isMany(owner)) {
			return value != null ? ECollections.singletonEList(value) : ECollections.emptyEList();
		} else {
			return value;
		}
	}

	/**
	 * Inverse of wrapValue: the first element, or null for an empty list. Any further elements are
	 * dropped.
	 */
	private Object unwrapValue(Object value) {
		if (descriptor.isMany(owner) && value instanceof List) {
			List<?> list = (List<?>) value;
			return list.isEmpty() ? null : list.get(0);
		} else
			return value;
	}

	/**
	 * {@link PropertyHandler} factory for {@link ComboEditor}.
	 */
	public static class ComboEditorFactory extends ChoiceEditorFactory {

		@Override
		public boolean matchesDescriptor(Object object, IItemPropertyDescriptor descriptor) {
			// Restricted to single-valued properties. Many-valued ones go to the list editor.
			return !descriptor.isMany(object) && super.matchesDescriptor(object, descriptor);
		}

		@Override
		public PropertyEditor createEditor(Object object, IItemPropertyDescriptor descriptor) {
			JComboBox<Object> comboBox = new JComboBox<>();

			comboBox.setEnabled(descriptor.canSetProperty(object));
			comboBox.setEditable(isEditableCombo(object, descriptor));
			return new ComboEditor(comboBox, object, descriptor);
		}

		/**
		 * Collects currently available choices for selection.
		 *
		 * @param object
		 * @param descriptor
		 * @return The current list of choices
		 */
		protected EList<Object> getChoiceList(Object object, IItemPropertyDescriptor descriptor) {
			// Required features get no leading null entry, so a value must be chosen.
			return collectChoices(object, descriptor, isAutoComplete(object, descriptor));
		}

		/**
		 * Checks whether the object requires or not to have a value.
		 * @param object Object whose property is edited.
		 * @param descriptor Descriptor of the edited property.
		 * @return {@code true} if this editor should secure a non-null selection
		 */
		protected boolean isAutoComplete(Object object, IItemPropertyDescriptor descriptor) {
			return RequirementAwareDescriptor.isFeatureRequired(object, descriptor);
		}

		/**
		 * Checks whether the combo box should be editable.
		 * @param object Object whose property is edited.
		 * @param descriptor Descriptor of the edited property.
		 * @return {@code true} if the combo box should be editable
		 */
		protected boolean isEditableCombo(Object object, IItemPropertyDescriptor descriptor) {
			// The combo box becomes editable, and so gets an auto-complete text editor, only when
			// this returns true.
			return RequirementAwareDescriptor.isUnmodifiableValue(object, descriptor);
		}
	}

	/**
	 * Editor delegator to add functionality.
	 */
	protected class ComboEditorDelegate extends BaseEditorDelegate {

		private static final long serialVersionUID = 1L;

		public ComboEditorDelegate(JComboBox<?> comboBox) {
			super(ComboEditor.this, comboBox);
		}

		@Override
		public Object getCellEditorValue() {
			// Many-valued properties get a list back. See wrapValue.
			return wrapValue(super.getCellEditorValue());
		}

		@Override
		public void setValue(Object value) {
			value = unwrapValue(value);
			comboBox.getModel().setSelectedItem(value);
			// Update the editor text as well.
			if (comboBox.getEditor() != null) {
				// Without this, an editable combo would keep showing the previously typed text.
				comboBox.getEditor().setItem(value);
			}
			comboBox.repaint();
		}

		/**
		 * Overridden to ensure that no action events are generated while
		 * AutoComplete selects an entry.
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			// Events pass when the combo is not editable, when an edit is committed, or when
			// auto-complete is not mid-selection. Only the selection changes made while the user
			// types are swallowed, so editing is not ended early.
			if (!comboBox.isEditable() || "comboBoxEdited".equals(event.getActionCommand())
					|| !isAutoCompleteSelecting()) {
				super.actionPerformed(event);
			}
		}

		private boolean isAutoCompleteSelecting() {
			if (comboBox.isEditable()) {
				Component component = comboBox.getEditor().getEditorComponent();
				if (component instanceof JTextComponent) {
					Document document = ((JTextComponent) component).getDocument();
					if (document instanceof AutoCompleteDocument) {
						return AutoCompleteDocuments.isSelecting((AutoCompleteDocument) document);
					}
				}
			}
			return false;
		}
	}

	/**
	 * Internal model that automatically updates possible choices and filters out
	 * events and elements on-the-fly.
	 *
	 */
	protected class ComboModel extends ComboBoxListModel<Object>
			implements PopupMenuListener, INotifyChangedListener {

		private static final long serialVersionUID = 1L;

		/** Flag set when resolving the list. **/
		private boolean resolving;
		/** Flag set when the list's content had changed. **/
		private boolean changed;
		/** Change notifier of the owner if existent. **/
		private IChangeNotifier changeNotifier;

		/**
		 * Handles focus request by setting the resolving flag and gathering the
		 * available choices.
		 *
		 * @param adjusting Set to {@code true} to refresh objects
		 */
		public void onFocusGained(boolean adjusting) {
			// resolve() is false while already resolving, so items are reloaded only on the first
			// focus after creation or release.
			if (resolve() && adjusting) {
				// Reload the items.
				refresh();
			}
		}

		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			// Only if newly resolved, changed, or without change notifications.
			if (resolve() || changed || changeNotifier == null) {
				syncItems();
			}
		}

		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			// NO-OP
		}

		@Override
		public void popupMenuCanceled(PopupMenuEvent e) {
			// NO-OP
		}

		@Override
		public void notifyChanged(Notification notification) {
			// Only marks the list dirty. Items are reloaded when the popup next opens.
			changed = true;
		}

		/**
		 * Resolves the current list of choices.
		 * @return {@code false} if already resolving
		 */
		protected boolean resolve() {
			// Guards against registering the listener twice and against repeated reloads.
			if (resolving) {
				return false;
			}
			resolving = true;
			registerListener();
			return true;
		}

		protected void release() {
			unregisterListener();
			resolving = false;
		}

		@Override
		protected List<Object> backingList() {
			// Before resolving, the model lists only the current selection, so no choices are
			// computed until focus or popup.
			if (!resolving) {
				logger.trace("Returns only selected object as choice for {}", descriptor.getFeature(owner));
				// Only return actually selected option.
				if (selectedItem != null) {
					return Collections.singletonList(selectedItem);
				} else {
					return Collections.emptyList();
				}
			}
			return getChoiceValues();
		}

		@Override
		protected void syncItems() {
			// Cleared before syncing, so a notification arriving during the sync keeps the list
			// marked dirty.
			changed = false;
			super.syncItems();
		}

		@Override
		protected boolean useEquals() {
			return false;
		}

		private void registerListener() {
			// Drops any earlier registration so that at most one notifier holds this listener.
			unregisterListener();
			AdapterFactory factory = AdapterUtil.adapterFactoryForObject(owner);
			if (factory instanceof IChangeNotifier) {
				changeNotifier = (IChangeNotifier) factory;
				changeNotifier.addListener(this);
			}
		}

		private void unregisterListener() {
			if (changeNotifier != null) {
				changeNotifier.removeListener(this);
				changeNotifier = null;
			}
		}
	}

	/**
	 * Renderer translating objects into labels and images.
	 *
	 */
	protected static class ComboLabelRenderer extends LabelRenderer implements ItemStyleListener {

		protected IItemLabelProvider labelProvider;

		public ComboLabelRenderer(IItemLabelProvider labelProvider) {
			this.labelProvider = labelProvider;
		}

		@Override
		public String getText(Object item) {
			if (item == null) {
				// Null is shown as UNSPECIFIED. A missing label yields null text.
				return UNSPECIFIED;
			} else {
				final String text = labelProvider.getText(item);
				return text != null ? decorateText(text) : null;
			}
		}

		public Icon getIcon(Object item) {
			if (item == null) {
				// The null choice has no icon.
				return null;
			} else {
				final Object image = labelProvider.getImage(item);
				return image != null ? createIcon(image) : null;
			}
		}

		/**
		 * Hook method for text decoration.
		 *
		 * @param text
		 *
		 * @return The decorated text.
		 */
		protected String decorateText(String text) {
			return text;
		}

		/**
		 * Hook method for icon creation.
		 *
		 * @param value
		 *
		 * @return The icon for the value.
		 */
		protected Icon createIcon(Object value) {
			return IconRegistry.INSTANCE.getIcon(value);
		}
	}

	/**
	 * Converter is used by the auto completor of this editor.
	 *
	 */
	protected static class AutoCompleteStringConverter extends ObjectToStringConverter {

		/** Fall back provider of labels. **/
		protected final IItemLabelProvider defaultLabelProvider;

		public AutoCompleteStringConverter(IItemLabelProvider defaultLabelProvider) {
			// Fails at construction rather than on the first lookup.
			Objects.requireNonNull(defaultLabelProvider, "defaultLabelProvider");
			this.defaultLabelProvider = defaultLabelProvider;
		}

		@Override
		public String getPreferredStringForItem(final Object item) {
			if (item instanceof String) {
				return (String) item;
			} else {
				return defaultLabelProvider.getText(item);
			}
		}

		@Override
		public String[] getPossibleStringsForItem(final Object item) {
			if (item instanceof String) {
				return new String[] { (String) item };
			} else {
				// Combine all possible variations.
				final List<String> words = new UniqueEList<>();
				addWords(words, defaultLabelProvider.getText(item));
				if (item instanceof Enumerator) {
					addWords(words, ((Enumerator) item).getLiteral());
				}
				final ColumnKeys keys = AdapterUtil.adaptObject(item, ColumnKeys.class);
				if (keys != null) {
					addWords(words, keys.getFeatureText(item, LabelFormat.NAME));
				}
				return words.toArray(new String[words.size()]);
			}
		}

		protected void addWords(List<String> container, String string) {
			if (!Strings.isNullOrEmpty(string)) {
				container.add(string);
				int start = 0;
				int cp;
				// For each character in string.
				for (int i = 0; i < string.length(); i += Character.charCount(cp)) {
					cp = string.codePointAt(i);
					if (!Character.isLetterOrDigit(cp)) {
						// Partition the string into words.
						if (start < i) {
							container.add(string.substring(start, i));
						}
						start = i + Character.charCount(cp);
					}
				}
				// Also add the remaining string.
				if (start < string.length()) {
					container.add(string.substring(start, string.length()));
				}
			}
		}
	}
}
