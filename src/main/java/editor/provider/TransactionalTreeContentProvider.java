package editor.provider;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * I am a {@link ElementTreeModel} with operations serialized on an editing domain.
 */
public class TransactionalTreeContentProvider extends ElementTreeModel
		implements Executor {

	private static final Logger logger = LoggerFactory.getLogger(TransactionalTreeContentProvider.class);

	protected final TransactionalEditingDomain domain;
	protected final ExecutorService executor;

	/**
	 * Initializes me with an editing domain and an original content provider.
	 * 
	 * @param domain
	 *            an editing domain, on which I run all operations
	 * @param original
	 *            my original content provider delegate
	 */
	public TransactionalTreeContentProvider(TransactionalEditingDomain domain, InputChangeListener original) {
		super(original);

		// A null domain is rejected, and this check runs after the superclass constructor.
		this.domain = Objects.requireNonNull(domain, "domain"); //$NON-NLS-1$
		this.executor = ExecutorService.getExecutor(domain);
	}

	@Override
	public Object getParent(Object object) {
		return runOrDefault(() -> fetchParent(object), null, "get parent of {0}", object); //$NON-NLS-1$
	}

	@Override
	public Object[] getPathToRoot(Object input) {
		// A failed lookup of the path gives null, not an empty array, so callers must check for
		// null.
		return runOrDefault(() -> fetchPathToRoot(input), null, "get path to root of {0}", input); //$NON-NLS-1$
	}

	@Override
	protected Collection<?> getChildren(Object node) {
		// Children fall back to an immutable empty list, so callers must not add to the result.
		return runOrDefault(() -> fetchChildren(node), Collections.emptyList(), "get children of {0}", node); //$NON-NLS-1$
	}

	//
	// API methods delegate to the superclass, potentially deferred until it becomes safe to execute
	//

	protected Object fetchParent(Object object) {
		return super.getParent(object);
	}

	protected Object[] fetchPathToRoot(Object input) {
		return super.getPathToRoot(input);
	}

	protected Collection<?> fetchChildren(Object node) {
		return super.getChildren(node);
	}

	@Override
	public void execute(Runnable command) {
		executor.execute(command);
	}

	<V> V runOrDefault(Callable<V> callable, V defaultValue, String msg, Object... args) {
		try {
			return TransactionHelper.submit(domain, callable).get();
		} catch (InterruptedException e) {
			logger.debug("Interrupted", e); //$NON-NLS-1$
		} catch (CancellationException e) {
			logger.debug("Cancelled: " + MessageFormat.format(msg, args), e); //$NON-NLS-1$
		} catch (ExecutionException e) {
			logger.warn("Failed: " + MessageFormat.format(msg, args), e.getCause()); //$NON-NLS-1$
		}

		return defaultValue;
	}
}
