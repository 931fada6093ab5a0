package editor.provider;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import net.dalvavo.emf.edit.EMFEditExtensionPlugin;
import net.dalvavo.emf.edit.Messages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.TransactionalCommandStack;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransaction;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Eclipse job that is set up to run {@link IStatus}-bearing, serial work in
 * a {@link TransactionalEditingDomain}.
 */
public abstract class TransactionalJob extends Job {

	private static final Logger logger = LoggerFactory.getLogger( TransactionalJob.class );

	/** Status code of a rolled-back transaction. */
	public static final int ROLLBACK_CODE = 3;

	protected TransactionalEditingDomain domain;

	protected Map<Object, Object> transactionOptions;

	public TransactionalJob( TransactionalEditingDomain domain, String name ) {
		super( name );
		// Set before anything else so busy indication applies even to jobs with low priority.
		setProperty( JobUtils.INDICATE_BUSY, true );
		this.domain = Objects.requireNonNull( domain, "domain" );
		// Every job on the same domain conflicts with every other on its resource set, so they run
		// one at a time.
		setRule( new NotifierSchedulingRule( domain.getResourceSet() ) );
	}

	public TransactionalEditingDomain getDomain() {
		return domain;
	}

	public String getStatusTitle( IStatus status ) {
		return NLS.bind( Messages.TransactionalJob_statusTitle, getName() );
	}

	/**
	 * Execute a {@code task} in a transaction of the {@code domain}.
	 *
	 * @param task
	 *            The task to be executed in a transaction.
	 * @throws InterruptedException
	 *             If interrupted while waiting for the transaction.
	 * @throws ExecutionException
	 *             If the task failed.
	 * @return The object returned by the task.
	 */
	@SuppressWarnings( "resource" )
	protected <V> V callInTransaction( Callable<V> task ) throws InterruptedException, ExecutionException {
		return TransactionHelper.call( domain, task );
	}

	/**
	 * Run a {@code task} in a transaction of the {@code domain}.
	 *
	 * @param task
	 *            The task to be executed in a transaction.
	 * @return The status returned by the task, or {@link Status#CANCEL_STATUS}
	 *         if cancelled or interrupted.
	 */
	protected IStatus runStatusInTransaction( Supplier<? extends IStatus> task ) {
		try {
			return TransactionHelper.supply( domain, task );
		} catch ( InterruptedException | OperationCanceledException | CancellationException e ) {
			logger.debug( "A transactional job has been cancelled", e );
			return Status.CANCEL_STATUS;
		}
	}

	protected IStatus runExclusiveTask( Runnable task ) {
		try {
			domain.runExclusive( task );
			return Status.OK_STATUS;
		} catch ( InterruptedException | OperationCanceledException | CancellationException e ) {
			logger.debug( "A transactional job has been cancelled", e );
			return Status.CANCEL_STATUS;
		}
	}

	/**
	 * Call a task with options special to this job in a transaction of the
	 * {@code domain}.
	 *
	 * @param task
	 *            The task to be executed in a transaction.
	 * @return The object returned by the task.
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws RollbackException
	 */
	@SuppressWarnings( "resource" )
	protected <V> V callWithOptions( Callable<V> task ) throws RollbackException, InterruptedException, ExecutionException {
		return TransactionHelper.callWithOptions( domain, task, getOptions() );
	}

	/**
	 * Run a task with options special to this job in a transaction of the
	 * {@code domain}. The {@code task} should return an instance of
	 * {@link IStatus}. If its {@link IStatus#matches(int) severity} is
	 * {@link IStatus#ERROR} or {@link IStatus#CANCEL}, then the transaction will be
	 * {@link #abortTransaction(IStatus) aborted}.
	 *
	 * @param task
	 *            a task to execute that may return an error diagnostic
	 * @return the task's status, or the status of a cancellation or roll-back
	 */
	@SuppressWarnings( "resource" )
	protected IStatus runStatusWithOptions( Supplier<? extends IStatus> task ) {
		try {
			return TransactionHelper.supplyWithOptions( domain, () -> {
				IStatus result = task.get();
				// matches() tests a bit mask, so either ERROR or CANCEL severity aborts and rolls
				// back the task's changes.
				if ( ( result != null ) && result.matches( IStatus.ERROR | IStatus.CANCEL ) ) {
					abortTransaction( result );
				}
				return result;
			}, getOptions() );
		} catch ( InterruptedException | OperationCanceledException | CancellationException e ) {
			logger.debug( "A transactional job has been cancelled", e );
			return Status.CANCEL_STATUS;
		} catch ( RollbackException e ) {
			return rollbackStatus( e );
		}
	}

	@SuppressWarnings( "resource" )
	protected IStatus runWithOptions( Runnable task ) {
		try {
			TransactionHelper.runWithOptions( domain, task, getOptions() );
			return Status.OK_STATUS;
		} catch ( InterruptedException | OperationCanceledException | CancellationException e ) {
			logger.debug( "A transactional job has been cancelled", e );
			return Status.CANCEL_STATUS;
		} catch ( RollbackException e ) {
			return rollbackStatus( e );
		}
	}

	protected TransactionalCommandStack getCommandStack() {
		return (TransactionalCommandStack) domain.getCommandStack();
	}

	/**
	 * Hook for job to control the transaction options applied to a write task.
	 *
	 * @return the transaction options
	 */
	protected Map<Object, Object> getOptions() {
		// Created once and shared; changes made by callers persist for later calls on this job.
		if ( transactionOptions == null ) {
			transactionOptions = new HashMap<>();
			transactionOptions.put( TransactionHelper.DEFAULT_OPTION, Boolean.TRUE );
		}
		return transactionOptions;
	}

	protected void abortTransaction( IStatus diagnosis ) {
		InternalTransaction txn = ( (InternalTransactionalEditingDomain) domain ).getActiveTransaction();
		// Must be called from inside a transaction of this domain, or it throws
		// IllegalStateException.
		Preconditions.checkState( txn != null, "There is no active transaction" );
		// Only the first abort takes effect; its status is the one rolled back with.
		if ( txn.getStatus().isOK() ) {
			txn.abort( diagnosis );
		} else if ( !diagnosis.matches( IStatus.CANCEL ) ) {
			// A cancellation is not worth a warning log entry
			Throwable ex = diagnosis.getException();
			if ( ex != null ) {
				logger.warn( "The active transaction has already been aborted", ex ); //$NON-NLS-1$
			}
		}
	}

	protected IStatus rollbackStatus( final RollbackException e ) {
		Throwable thrown = TransactionHelper.getException( e );
		if ( thrown != null ) {
			logger.error( "A transaction has rolled back", thrown );
		}
		// A status stored by the helper takes precedence over the exception's own status.
		IStatus result = TransactionHelper.getStatus( e );
		if ( result != null ) {
			return result;
		}
		result = e.getStatus();
		// Falls back to an ERROR status with ROLLBACK_CODE, 3, when neither holds a status.
		return ( result != null ) ? result
				: new Status( IStatus.ERROR, EMFEditExtensionPlugin.INSTANCE.getSymbolicName(),
						ROLLBACK_CODE, Messages.TransactionalJob_rolledback, e );
	}

}
