package editor.provider;

import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.IItemPropertySource;

/**
 * Adds lookup of a single descriptor to the standard property source.
 */
public interface PropertyDescriptorSource extends IItemPropertySource {

	/**
	 * Retrieves an {@link IItemPropertyDescriptor} for the given <code>object</code>.
	 */
	IItemPropertyDescriptor getPropertyDescriptor(Object object);

}
