package editor.provider;

import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;

/**
 * Handler of reference properties: the referenced objects are chosen among the descriptor's
 * choices, in a combo box or, for many-valued references, a list.
 */
public class ReferencePropertyHandler {

	public static class Entry extends ChoiceEditor.ChoiceEditorFactory {
		@Override
		public boolean matchesDescriptor(Object object, IItemPropertyDescriptor descriptor) {
			// Matches any reference, whether containment or cross, and whether single- or
			// many-valued.
			return descriptor.getFeature(object) instanceof EReference;
		}
	}
}
