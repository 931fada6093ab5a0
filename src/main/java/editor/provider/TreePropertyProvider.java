package editor.provider;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

/**
 * A tree property facade for a {@link IItemPropertySource}
 * for injecting contextual markup into the property descriptors.
 */
public class TreePropertyProvider extends TransactionalTreeModel {

	protected final Object element;

	/**
	 * Initializes me with an underlying tree on which I operate and my context
	 * element.
	 * 
	 * @param tree
	 *            the underlying property tree
	 * @param defaultRenderer
	 *            the default cell renderer to use
	 * @param domain
	 *            an editing domain, on which to serialize access to the element
	 * @param adapterFactory
	 *            the factory for my delegate property provider
	 * @param element
	 *            the context element for markup
	 */
	public TreePropertyProvider(JTree tree, DefaultTreeCellRenderer defaultRenderer,
			TransactionalEditingDomain domain, AdapterFactory adapterFactory, Object element) {

		super(tree, defaultRenderer, domain, adapterFactory);

		this.element = element;
	}

	/**
	 * Initializes me with an underlying tree on which I operate, its default
	 * renderer, its default editor, and my context element.
	 * 
	 * @param tree
	 *            the underlying property tree
	 * @param defaultRenderer
	 *            the default cell renderer to use
	 * @param defaultEditor
	 *            the default cell editor to use
	 * @param domain
	 *            an editing domain, on which to serialize access to the element
	 * @param adapterFactory
	 *            the factory for my delegate property provider
	 * @param element
	 *            the context element for markup
	 */
	public TreePropertyProvider(JTree tree, DefaultTreeCellRenderer defaultRenderer,
			TreeCellEditor defaultEditor, TransactionalEditingDomain domain, AdapterFactory adapterFactory,
			Object element) {

		super(tree, defaultRenderer, defaultEditor, domain, adapterFactory);

		this.element = element;
	}

	/**
	 * The contextual source is tested first so that an adapter that implements both kinds receives
	 * the context element; an adapter of neither kind yields no descriptor at all.
	 */
	@Override
	protected IItemPropertyDescriptor getPropertyDescriptor(Object object) {

		// The adapter is requested as an IItemPropertySource but is used only through the
		// project's own source types.
		Object adapter = adapterFactory.adapt(object, IItemPropertySource.class);
		if (adapter instanceof ContextualPropertySource) {
			return ((ContextualPropertySource) adapter).getContextPropertyDescriptor(object, element);
		} else if (adapter instanceof PropertyDescriptorSource) {
			return ((PropertyDescriptorSource) adapter).getPropertyDescriptor(object);
		} else {
			return null;
		}
	}

}
