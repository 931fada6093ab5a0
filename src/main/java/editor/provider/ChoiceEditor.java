/*
 * Defines editors that pick values from a list of choices, and a factory that routes each
 * descriptor either to a single-value combo editor or to a multi-value list editor. The factory
 * matches features typed by a class or an enum, and also any descriptor that offers a choice of
 * values. collectChoices gathers the descriptor's choices, drops nulls and duplicates, and sorts
 * them by label with a Collator when the descriptor asks for sorting. Unless auto-completion is
 * requested, it puts a null entry first.
 */
package editor.provider;

import java.text.Collator;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.UniqueEList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Property editor to edit values selected from a list of choices.
 *
 */
public interface ChoiceEditor extends PropertyEditor {

	/**
	 * Shared factory instances that createEditor delegates to; ComboEditor also reads its choices
	 * through singleFactory.
	 */
	static final ComboEditor.ComboEditorFactory singleFactory = new ComboEditor.ComboEditorFactory();
	static final ListCellEditor.ListCellEditorFactory multiFactory = new ListCellEditor.ListCellEditorFactory();

	/**
	 * Collects currently available choices for selection.
	 * This method must not return {@code null}.
	 *
	 * @return The current list of choices
	 */
	List<?> getChoiceValues();

	/**
	 * Provider factory for choice editors.
	 *
	 */
	public static class ChoiceEditorFactory implements PropertyHandler,
			PropertyHandler.DescriptorFilteredHandler {

		private static final Logger logger = LoggerFactory.getLogger(ChoiceEditorFactory.class);

		@Override
		public PropertyHandler getHandler() {
			return this;
		}

		@Override
		public boolean matchesDescriptor(Object object, IItemPropertyDescriptor descriptor) {
			// Pick class and enum typed features and features with defined choices.
			Object feature = descriptor.getFeature(object);
			if (feature instanceof EStructuralFeature) {
				EClassifier type = ((EStructuralFeature) feature).getEType();
				if (type instanceof EClass || type instanceof EEnum) {
					return true;
				}
			}
			// Features of other types still match when the descriptor returns any non-null choice
			// collection, even an empty one.
			return descriptor.getChoiceOfValues(object) != null;
		}

		@Override
		public PropertyEditor createEditor(Object object, IItemPropertyDescriptor descriptor) {
			PropertyHandler factory;
			// Multi-valued properties go to the list editor and single-valued ones to the combo
			// editor.
			if (descriptor.isMany(object)) {
				factory = multiFactory;
			} else {
				factory = singleFactory;
			}
			return factory.createEditor(object, descriptor);
		}

		protected EList<Object> collectChoices(Object object,
				IItemPropertyDescriptor descriptor, boolean autoComplete) {
			Object feature = descriptor.getFeature(object);
			logger.debug("Gathering choice of values for {}", feature);
			Collection<?> choices = descriptor.getChoiceOfValues(object);
			// With no choices, auto-complete mode gets an empty list, while other modes get a list
			// holding only the null option, that is [null].
			if (choices == null || choices.isEmpty()) {
				if (autoComplete) {
					return ECollections.emptyEList();
				} else {
					return ECollections.singletonEList(null);
				}
			} else {
				// FastCompare rejects duplicates by identity rather than equals, so two equal but
				// distinct objects are both kept.
				EList<Object> list = new UniqueEList.FastCompare<>(choices.size());
				// Skip null choices.
				for (Object o : choices) {
					if (o != null) {
						list.add(o);
					}
				}
				// Sort if the descriptor asks for sorted choices.
				if (list.size() > 1 && descriptor.isSortChoices(object)) {
					Comparator<Object> comparator = createChoiceComparator(object, descriptor);
					if (comparator != null) {
						ECollections.sort(list, comparator);
					}
				}
				// Worked example: choices [b, a] with sorting become [a, b] and then [null, a, b]
				// when auto-completion is off.
				if (!autoComplete) {
					// Null option must always be considered first.
					list.add(0, null);
				}
				return list;
			}
		}

		protected Comparator<Object> createChoiceComparator(Object object,
				IItemPropertyDescriptor descriptor) {
			final IItemLabelProvider labelProvider = descriptor.getLabelProvider(object);
			// Try to sort using available label providers
			Function<Object, String> getTextFunction;
			if (labelProvider != null) {
				// A null label is turned into an empty string, so the collator never receives
				// null.
				getTextFunction = item -> Objects.toString(labelProvider.getText(item), "");
			} else {
				getTextFunction = item -> Objects.toString(item, "");
			}

			// The collator follows the default locale's ordering rules instead of plain code-point
			// order.
			return Comparator.comparing(getTextFunction, Collator.getInstance());

		}
	}
}
