package editor.provider;

import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;

/**
 * A property source whose descriptor for an object depends on a context element.
 */
public interface ContextualPropertySource {
	/**
	 * The same object may get a different descriptor under each context element.
	 */
	IItemPropertyDescriptor getContextPropertyDescriptor(Object object, Object contextElement);
}
