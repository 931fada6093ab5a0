package editor.provider;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.TransactionalCommandStack;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransaction;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;

/**
 * Runs work in a {@link TransactionalEditingDomain}: reads under
 * {@link TransactionalEditingDomain#runExclusive(Runnable) runExclusive}, writes
 * as a command on the domain's {@link TransactionalCommandStack}.
 */
public class TransactionHelper {

	/** Transaction option key marking the options of a job's write task. */
	public static final Object DEFAULT_OPTION = TransactionHelper.class.getName() + ".default"; //$NON-NLS-1$

	/**
	 * Whether the calling thread may start a write transaction in the domain: it
	 * holds no read-only transaction of it.
	 */
	public static boolean canWrite( TransactionalEditingDomain domain ) {
		// The cast requires a domain implementation that exposes its active transaction, as EMF's
		// implementation does.
		InternalTransaction txn = ( (InternalTransactionalEditingDomain) domain ).getActiveTransaction();
		// Writing is refused only when this thread owns a read-only transaction. No transaction,
		// another thread's transaction, or this thread's own write transaction all allow it.
		return ( txn == null ) || ( txn.getOwner() != Thread.currentThread() ) || !txn.isReadOnly();
	}

	/**
	 * Run a task in a read transaction of the domain, on the calling thread.
	 *
	 * @return the done future of the task; its failure is reported by
	 *         {@link Future#get()}
	 */
	public static <V> Future<V> submit( TransactionalEditingDomain domain, Callable<V> task ) throws InterruptedException {
		// FutureTask keeps the task's result or exception inside the future instead of letting it
		// escape runExclusive. The future is already done when it is returned.
		FutureTask<V> future = new FutureTask<>( task );
		domain.runExclusive( future );
		return future;
	}

	/**
	 * The task's exception is rethrown by get, wrapped in an ExecutionException.
	 */
	public static <V> V call( TransactionalEditingDomain domain, Callable<V> task ) throws InterruptedException, ExecutionException {
		return submit( domain, task ).get();
	}

	@SuppressWarnings( "unchecked" )
	public static <T> T exclusive( TransactionalEditingDomain domain, Supplier<T> task ) throws InterruptedException {
		// A one-element array holds the result, because the lambda cannot assign a local variable.
		Object[] result = new Object[1];
		domain.runExclusive( () -> result[0] = task.get() );
		return (T) result[0];
	}

	public static <T> T supply( TransactionalEditingDomain domain, Supplier<T> task ) throws InterruptedException {
		return exclusive( domain, task );
	}

	/**
	 * Call a task in a write transaction with the given options. If the task
	 * throws, its changes are rolled back and its exception is the cause of the
	 * {@link ExecutionException}.
	 */
	public static <V> V callWithOptions( TransactionalEditingDomain domain, Callable<V> task, Map<Object, Object> options )
			throws RollbackException, InterruptedException, ExecutionException {
		try {
			return write( domain, task, options );
		} catch ( RollbackException e ) {
			// A rollback caused by the task becomes an ExecutionException with the task's
			// exception as its cause. A rollback for any other reason passes through unchanged.
			Throwable thrown = getException( e );
			if ( thrown != null ) {
				throw new ExecutionException( thrown );
			}
			throw e;
		}
	}

	/**
	 * Get a result in a write transaction with the given options. If the task
	 * throws, its changes are rolled back and the {@link RollbackException} holds
	 * its exception (see {@link #getException(RollbackException)}).
	 */
	public static <T> T supplyWithOptions( TransactionalEditingDomain domain, Supplier<T> task, Map<Object, Object> options )
			throws InterruptedException, RollbackException {
		// task::get adapts the supplier to a Callable; its runtime exceptions are caught in
		// doExecute like any other.
		return write( domain, task::get, options );
	}

	public static void runWithOptions( TransactionalEditingDomain domain, Runnable task, Map<Object, Object> options )
			throws InterruptedException, RollbackException {
		// Executors.callable wraps the runnable so that it returns null.
		write( domain, Executors.callable( task ), options );
	}

	/**
	 * @return the exception of a task that rolled back its transaction, or
	 *         {@code null}
	 */
	public static Throwable getException( RollbackException e ) {
		IStatus status = getStatus( e );
		return ( status != null ) ? status.getException() : null;
	}

	/**
	 * @return the status a failed task rolled back its transaction with, or
	 *         {@code null}
	 */
	public static IStatus getStatus( RollbackException e ) {
		// Only a rollback whose status is a TaskFailure came from a task exception; any other
		// status gives null.
		return ( e.getStatus() instanceof TaskFailure ) ? e.getStatus() : null;
	}

	private static <V> V write( TransactionalEditingDomain domain, Callable<V> task, Map<Object, Object> options )
			throws InterruptedException, RollbackException {
		// The result is read after execute returns; it stays null when the task threw and the
		// transaction rolled back.
		TaskCommand<V> command = new TaskCommand<>( domain, task );
		try {
			( (TransactionalCommandStack) domain.getCommandStack() ).execute( command, options );
		} catch ( RollbackException e ) {
			// A cancelled task is reported as the cancellation callers expect.
			Throwable thrown = getException( e );
			// Both exception types are RuntimeExceptions, so the cast holds.
			if ( ( thrown instanceof OperationCanceledException ) || ( thrown instanceof CancellationException ) ) {
				throw (RuntimeException) thrown;
			}
			throw e;
		}
		// Reached only after a committed execute; by then RecordingCommand has recorded the
		// changes for undo.
		return command.result;
	}

	/** Status of a task that threw in its write transaction. */
	private static class TaskFailure extends Status {

		TaskFailure( Throwable thrown ) {
			// The status message is the exception's toString: its class name and message.
			super( IStatus.ERROR, TransactionHelper.class, String.valueOf( thrown ), thrown );
		}

	}

	/** Calls a task once, recording its changes for undo. */
	private static class TaskCommand<V> extends RecordingCommand {

		final TransactionalEditingDomain domain;
		final Callable<V> task;
		V result;

		TaskCommand( TransactionalEditingDomain domain, Callable<V> task ) {
			super( domain );
			this.domain = domain;
			this.task = task;
		}

		@Override
		protected void doExecute() {
			try {
				// Checked and runtime exceptions are caught alike; Errors are not. Aborting with a
				// TaskFailure rolls the transaction back and marks the status, so getStatus can
				// tell a task failure from other rollbacks.
				result = task.call();
			} catch ( Exception e ) {
				( (InternalTransactionalEditingDomain) domain ).getActiveTransaction().abort( new TaskFailure( e ) );
			}
		}

	}

}
