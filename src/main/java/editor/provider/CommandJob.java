/*
 * Runs one EMF command on the domain's transactional command stack as an interactive job and turns
 * the outcome into a job status. The command is either given up front or built lazily by a
 * DeferredCommand. That DeferredCommand calls createCommand and executes the result as a nested
 * command inside its recording transaction. On failure it aborts that transaction through
 * abortTransaction.
 */
package editor.provider;

import net.dalvavo.emf.edit.EMFEditExtensionPlugin;
import net.dalvavo.emf.edit.Messages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.TransactionalCommandStack;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A job that executes a command. Has priority
 * {@link org.eclipse.core.runtime.jobs.Job#INTERACTIVE}.
 */
public class CommandJob extends TransactionalJob {

	private static final Logger logger = LoggerFactory.getLogger( CommandJob.class );

	/** An error occurred in command execution. */
	public static final int STATUS_ERROR = IStatus.ERROR;

	protected Command command;

	public CommandJob( TransactionalEditingDomain domain, Command command ) {
		this( domain, command.getLabel(), command );
	}

	/**
	 * Leaves command null, so getCommand wraps this job in a DeferredCommand; subclasses using
	 * this constructor must override createCommand.
	 */
	public CommandJob( TransactionalEditingDomain domain, String label ) {
		super( domain, label );
		setPriority( INTERACTIVE );
	}

	public CommandJob( TransactionalEditingDomain domain, String label, Command command ) {
		super( domain, label );
		setPriority( INTERACTIVE );
		this.command = command;
	}

	public Command getCommand() {
		if ( command == null ) {
			command = new DeferredCommand( this );
		}
		return command;
	}

	protected Command createCommand() {
		throw new UnsupportedOperationException( "createCommand() must be overridden if command has not provided" );
	}

	@Override
	@SuppressWarnings( "resource" )
	protected IStatus run( IProgressMonitor monitor ) {
		TransactionalCommandStack stack = (TransactionalCommandStack) domain.getCommandStack();
		Command cmd = getCommand();
		try {
			stack.execute( cmd, getOptions() );
			// On success cmd is cleared so the finally block does not dispose a command the stack
			// now holds; every other exit, including the unexecutable case, disposes it.
			if ( cmd == null || cmd.canExecute() ) {
				cmd = null;
			} else {
				return unexecutableStatus();
			}
		} catch ( InterruptedException e ) {
			return Status.CANCEL_STATUS;
		} catch ( RollbackException e ) {
			return rollbackStatus( e );
		} finally {
			if ( cmd != null ) {
				cmd.dispose();
			}
		}
		return Status.OK_STATUS;
	}

	static IStatus unexecutableStatus() {
		return new Status( STATUS_ERROR, EMFEditExtensionPlugin.INSTANCE.getSymbolicName(), STATUS_ERROR, Messages.CommandJob_unexecutableCommand, null );
	}

	static class DeferredCommand extends RecordingCommand {

		CommandJob job;
		Command createdCommand;

		DeferredCommand( CommandJob forJob ) {
			super( forJob.getDomain() );
			this.job = forJob;
		}

		@Override
		protected void preExecute() {
			super.preExecute();
			// job is cleared in postExecute, so createCommand runs only on the first execution of
			// this command.
			if ( job != null ) {
				createdCommand = job.createCommand();
				assert createdCommand != null : "createCommand() must not return null";
			}
		}

		@Override
		protected void postExecute() {
			// Drops the back reference to the job, so doExecute, which reads job, must run before
			// this.
			job = null;
			super.postExecute();
		}

		@Override
		protected void doExecute() {
			InternalTransactionalEditingDomain domain = (InternalTransactionalEditingDomain) job.getDomain();
			// No created command is treated as a cancellation; an unexecutable one aborts with the
			// same error status run reports and is disposed, since it never reaches the stack.
			if ( createdCommand == null ) {
				job.abortTransaction( Status.CANCEL_STATUS );
			} else if ( !createdCommand.canExecute() ) {
				job.abortTransaction( unexecutableStatus() );
				createdCommand.dispose();
			} else {
				try {
					TransactionalCommandStack stack = (TransactionalCommandStack) domain.getCommandStack();
					Transaction txn = domain.getActiveTransaction();
					// Runs the created command as a nested execution inside the recording
					// transaction, reusing that transaction's options.
					stack.execute( createdCommand, txn.getOptions() );
				} catch ( InterruptedException e ) {
					logger.debug( "A command job has been cancelled", e );
					job.abortTransaction( Status.CANCEL_STATUS );
				} catch ( RollbackException e ) {
					job.abortTransaction( e.getStatus() );
				}
			}
		}
	}
}
