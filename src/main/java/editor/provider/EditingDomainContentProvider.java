/*
 * Content provider for viewers whose model lives in a transactional editing domain. Each content
 * query (elements, children, parent, has-children) is wrapped as a Callable, submitted through
 * TransactionHelper for the domain and awaited. The protected load methods are the hooks that
 * reach the superclass directly. Failure, cancellation and interruption are logged, and a neutral
 * default is returned in their place. Property sources are wrapped so that their own reads and
 * writes also go through the domain. Viewer updates are scheduled on the host when it is an
 * Executor, and otherwise on the domain's shared ExecutorService.
 */
package editor.provider;

import static java.util.Objects.requireNonNull;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditingDomainContentProvider
	extends PathContentProvider
{

	private static final Logger logger = LoggerFactory.getLogger(EditingDomainContentProvider.class);

	protected final ExecutorService executor;

	public EditingDomainContentProvider(final TransactionalEditingDomain domain, final AdapterFactory adapterFactory)
	{
		super(domain, adapterFactory);
		// getExecutor keeps one instance per domain, so every provider on the same domain queues
		// its updates onto the same executor.
		this.executor = ExecutorService.getExecutor(domain);
	}

	public TransactionalEditingDomain getEditingDomain()
	{
		return (TransactionalEditingDomain) super.getDomain();
	}

	/** {@inheritDoc} */
	@Override
	public Collection<?> getElements(final Object object)
	{
		// The empty list on failure lets callers iterate without a null check.
		return runAndLog(() -> loadElements(object), Collections.emptyList(), //$NON-NLS-1$
			"get elements of {0}", object);
	}

	/** {@inheritDoc} */
	@Override
	public Collection<?> getChildren(final Object element)
	{
		return runAndLog(() -> loadChildren(element), Collections.emptyList(), //$NON-NLS-1$
			"get children of {0}", element);
	}

	/** {@inheritDoc} */
	@Override
	public Object getParent(final Object element)
	{
		// A null result means either that there is no parent or that the lookup failed or was
		// interrupted.
		return runAndLog(() -> loadParent(element), null, //$NON-NLS-1$
			"get parent of {0}", element);
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasChildren(final Object element)
	{
		return runAndLog(() -> loadHasChildren(element), false, //$NON-NLS-1$
			"get whether {0} has children", element);
	}

	/** {@inheritDoc} */
	@Override
	public PropertySheetSource getPropertySource(final Object element)
	{
		// The source itself is loaded directly, not through runAndLog; only the wrapper's later
		// calls go through the domain.
		final PropertySheetSource source = loadPropertySource(element);
		return source == null ? null : new EditingDomainPropertyDescriptor(getEditingDomain(), source);
	}

	protected Collection<?> loadElements(final Object object)
	{
		return super.getElements(object);
	}

	protected Collection<?> loadChildren(final Object element)
	{
		return super.getChildren(element);
	}

	protected Object loadParent(final Object element)
	{
		return super.getParent(element);
	}

	protected boolean loadHasChildren(final Object element)
	{
		return super.hasChildren(element);
	}

	protected PropertySheetSource loadPropertySource(final Object element)
	{
		return super.getPropertySource(element);
	}

	@Override
	protected void scheduleUpdate(final Runnable runnable)
	{
		requireNonNull(runnable);
		// viewerHost comes from the superclass. A host that is itself an Executor takes precedence
		// over the domain executor.
		if (viewerHost instanceof Executor)
		{
			((Executor) viewerHost).execute(runnable);
		}
		else
		{
			this.executor.execute(runnable);
		}
	}

	<V> V runAndLog(final Callable<V> callable, final V defaultValue, final String format, final Object... args)
	{
		try
		{
			// This blocks the caller until the submitted task finishes. get() wraps the task's own
			// exception in an ExecutionException, which is why the cause is what gets logged.
			return TransactionHelper.submit(getEditingDomain(), callable)
				.get();
		}
		catch (final InterruptedException e)
		{
			logger.debug("Interrupted", e);
		}
		catch (CancellationException e)
		{
			// MessageFormat fills {0} from args. For example, "get children of {0}" with element X
			// logs "Cancelled: get children of X".
			logger.debug("Cancelled: " + MessageFormat.format(format, args), e);
		}
		catch (final ExecutionException e)
		{
			logger.warn("Failed: " + MessageFormat.format(format, args), e.getCause());
		}

		return defaultValue;
	}

	/**
	 * getEditingDomain narrows the stored domain with a cast. The cast holds because the
	 * constructor only accepts a TransactionalEditingDomain.
	 */
	@Override
	public EditingDomain getDomain()
	{
		return getEditingDomain();
	}

}
