/*
 * Shows a property value through a label cell editor whose text ItemLabels builds from the value
 * and a fixed variant. The factory gives every editor it creates the same variant, whatever the
 * object or descriptor.
 */
package editor.provider;

import java.util.Objects;

import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;

public class VariantCellEditor extends LabelCellEditor {
	private static final long serialVersionUID = 4744768664863076290L;

	protected final Object variant;

	public VariantCellEditor(Object variant) {
		this.variant = variant;
	}

	@Override
	protected String getText(Object value) {
		return ItemLabels.getFeatureText(value, variant);
	}

	public static class VariantCellEditorFactory implements PropertyHandler {

		protected final Object variant;

		public VariantCellEditorFactory(Object variant) {
			// The factory requires a non-null variant, while the editor's constructor accepts any
			// value.
			this.variant = Objects.requireNonNull(variant, "variant");
		}

		@Override
		public PropertyEditor createEditor(Object object, IItemPropertyDescriptor descriptor) {
			return new VariantCellEditor(variant);
		}
	}
}
