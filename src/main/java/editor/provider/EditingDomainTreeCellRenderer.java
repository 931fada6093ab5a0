/*
 * Tree cell renderer that performs the inherited rendering inside exclusive access to a
 * transactional editing domain, so that values read from model objects for the label are read
 * under the domain's control.
 */
package editor.provider;

import static java.util.Objects.requireNonNull;

import java.awt.Component;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.JTree;

import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditingDomainTreeCellRenderer extends ItemTreeCellRenderer
{

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(EditingDomainTreeCellRenderer.class);

	protected final TransactionalEditingDomain editingDomain;

	public EditingDomainTreeCellRenderer(final TransactionalEditingDomain domain, final ItemStyleListener listener)
	{
		super(listener);

		editingDomain = requireNonNull(domain, "domain"); //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	@Override
	public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus)
	{
		// runExclusive takes a Runnable, so a FutureTask carries the rendered component out of it.
		// get() then returns that component or rethrows the rendering exception as an
		// ExecutionException.
		final FutureTask<Component> task = new FutureTask<>(() -> renderComponent(tree, value, sel, expanded, leaf, row, hasFocus));

		try
		{
			editingDomain.runExclusive(task);
			return task.get();
		}
		catch (final InterruptedException e)
		{
			logger.debug("Interrupted", e);
		}
		catch (ExecutionException e)
		{
			logger.warn("Failed to renderer component for " + value, e);
		}

		// On failure or interruption the renderer itself is returned, in whatever state the last
		// successful render left it.
		return this;
	}

	protected Component renderComponent(final JTree tree, final Object value, final boolean sel, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus)
	{
		return super.getTreeCellRendererComponent(tree,value, sel, expanded, leaf, row, hasFocus);
	}

}
