package editor.provider;

import java.text.MessageFormat;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * I am a table model with operations serialized on an editing domain.
 */
public class TransactionalTableModel extends ElementTableModel
		implements Executor {

	private static final long serialVersionUID = -3269373329780479685L;

	private static final Logger logger = LoggerFactory.getLogger(TransactionalTableModel.class);

	protected final TransactionalEditingDomain domain;
	protected final ExecutorService executor;

	/**
	 * Initializes me with a content provider and columns.
	 * 
	 * @param domain
	 *            an editing domain, on which I run all operations
	 * @param contentProvider
	 *            my content provider
	 * @param columns
	 *            my columns
	 */
	public TransactionalTableModel(TransactionalEditingDomain domain, ChangeNotifier contentProvider, TableColumns columns) {
		// This cast requires the content provider to also be a ViewerContentSource; otherwise the
		// constructor throws ClassCastException.
		this(domain, contentProvider, (ViewerContentSource) contentProvider, columns);
	}

	/**
	 * Initializes me with a content provider, view content source, and columns.
	 * 
	 * @param domain
	 *            an editing domain, on which I run all operations
	 * @param contentProvider
	 *            my content provider
	 * @param viewContentSource
	 *            my view content source
	 * @param columns
	 *            my columns
	 */
	public TransactionalTableModel(TransactionalEditingDomain domain, ChangeNotifier contentProvider, ViewerContentSource viewContentSource, TableColumns columns) {
		super(contentProvider, viewContentSource, columns);

		// The domain is checked only after the superclass constructor has run, so a null domain
		// fails after the superclass is already initialized.
		this.domain = Objects.requireNonNull(domain, "domain"); //$NON-NLS-1$
		this.executor = ExecutorService.getExecutor(domain);
	}

	@Override
	public int getRowCount() {
		// Every read is submitted to the domain and waited on, so the caller blocks until the
		// domain runs it; on failure the table reports zero rows rather than throwing.
		return runOrDefault(() -> fetchRowCount(), 0, "get row count"); //$NON-NLS-1$
	}

	@Override
	public Object getValueAt(int row, int columnIndex) {
		return runOrDefault(() -> fetchValueAt(row, columnIndex), null, "get value at {0}:{1}", row, columnIndex); //$NON-NLS-1$
	}

	@Override
	public String getCellText(int row, int column) {
		return runOrDefault(() -> fetchTextValueAt(row, column), null, "get text value at {0}:{1}", row, column); //$NON-NLS-1$
	}

	@Override
	public Object getRowObject(int row) {
		return runOrDefault(() -> fetchRowObject(row), null, "row object at {0}", row); //$NON-NLS-1$
	}

	@Override
	public int getRowIndex(Object rowObject) {
		// -1 is the not-found value, the same result as a failed lookup.
		return runOrDefault(() -> fetchRowIndex(rowObject), -1, "row index of {0}", rowObject); //$NON-NLS-1$
	}

	//
	// API methods delegate to the superclass, potentially deferred until it becomes safe to execute
	//

	protected int fetchRowCount() {
		return super.getRowCount();
	}

	protected Object fetchValueAt(int row, int columnIndex) {
		return super.getValueAt(row, columnIndex);
	}

	protected String fetchTextValueAt(int row, int column) {
		return super.getCellText(row, column);
	}

	protected Object fetchRowObject(int row) {
		return super.getRowObject(row);
	}

	protected int fetchRowIndex(Object rowObject) {
		return super.getRowIndex(rowObject);
	}

	/**
	 * Commands given to this model run on the executor of its domain.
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
			Thread.currentThread().interrupt();
		} catch (CancellationException e) {
			logger.debug("Cancelled: " + MessageFormat.format(msg, args), e); //$NON-NLS-1$
		} catch (ExecutionException e) {
			logger.warn("Failed: " + MessageFormat.format(msg, args), e.getCause()); //$NON-NLS-1$
		}

		return defaultValue;
	}
}
