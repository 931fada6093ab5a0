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
 * I am a {@link TreeTableModel} with operations serialized on an editing domain.
 */
public class TransactionalTreeTableContentProvider extends TreeTableModel
		implements Executor {

	private static final Logger logger = LoggerFactory.getLogger(TransactionalTreeTableContentProvider.class);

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
	public TransactionalTreeTableContentProvider(TransactionalEditingDomain domain, InputChangeListener original, ViewerContentSource viewContentSource, TreeColumns columns) {
		super(original, viewContentSource, columns);

		this.domain = Objects.requireNonNull(domain, "domain"); //$NON-NLS-1$
		this.executor = ExecutorService.getExecutor(domain);
	}

	/**
	 * Initializes me with an editing domain and an original content provider.
	 * 
	 * @param domain
	 *            an editing domain, on which I run all operations
	 * @param original
	 *            my original content provider delegate
	 */
	public TransactionalTreeTableContentProvider(TransactionalEditingDomain domain, InputChangeListener original, TreeColumns columns) {
		// This assumes the tree source also serves as the viewer source; it throws
		// ClassCastException if it does not.
		this(domain, original, (ViewerContentSource) original, columns);
	}

	@Override
	public Object getParent(Object object) {
		return runOrDefault(() -> fetchParent(object), null, "get parent of {0}", object); //$NON-NLS-1$
	}

	@Override
	public Object[] getPathToRoot(Object input) {
		// On failure the path is null rather than an empty array.
		return runOrDefault(() -> fetchPathToRoot(input), null, "get path to root of {0}", input); //$NON-NLS-1$
	}

	@Override
	protected Collection<?> getChildren(Object node) {
		// On failure the children are an immutable empty list.
		return runOrDefault(() -> fetchChildren(node), Collections.emptyList(), "get children of {0}", node); //$NON-NLS-1$
	}

	@Override
	public Object getCellValue(Object object, int columnIndex) {
		// Column values are read on the domain as well, so a failed read shows an empty cell
		// (null) instead of throwing.
		return runOrDefault(() -> fetchValue(object, columnIndex), null, "get value at {0}:{1}", object, columnIndex); //$NON-NLS-1$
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

	protected Object fetchValue(Object object, int columnIndex) {
		return super.getCellValue(object, columnIndex);
	}

	/**
	 * Commands are handed to the executor of this domain.
	 */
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
