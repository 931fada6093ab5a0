// Replacement for this project of EMF Transaction (org.eclipse.emf.transaction): the domain's
// command stack. Each execution, undo and redo runs in a read-write transaction.
package org.eclipse.emf.transaction.impl;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.TransactionalCommandStack;

public class TransactionalCommandStackImpl extends BasicCommandStack implements TransactionalCommandStack {

	TransactionalEditingDomainImpl domain;

	/** The exception BasicCommandStack caught, rethrown so that the transaction rolls back. */
	private Exception error;

	/**
	 * In a root transaction the command goes on the undo history, together with the trigger commands
	 * it set off (as a CompoundCommand); in a nested one it belongs to the enclosing command.
	 */
	@Override
	public void execute(Command command, Map<?, ?> options) throws InterruptedException, RollbackException {
		if (!command.canExecute()) {
			command.dispose();
			return;
		}
		TransactionImpl transaction = domain.startTransaction(false, options);
		boolean root = transaction.parent == null;
		List<Command> triggers;
		try {
			triggers = transaction.run(root ? () -> {
				super.execute(command);
				rethrow();
			} : command::execute, true);
		} catch (RollbackException e) {
			if (root && top >= 0 && commandList.get(top) == command) {
				commandList.remove(top--);
				mostRecentCommand = null;
				notifyListeners();
			}
			throw e;
		}
		try {
			if (!triggers.isEmpty()) {
				triggers.add(0, command);
				commandList.set(top, new CompoundCommand(0, command.getLabel(), command.getDescription(), triggers));
			}
		} finally {
			transaction.close();
		}
	}

	@Override
	public void execute(Command command) {
		try {
			execute(command, null);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (RollbackException e) {
			super.handleError(e);
		}
	}

	/** Undoes in a read-write transaction without triggers. */
	@Override
	public void undo() {
		replay(super::undo);
	}

	/** Redoes in a read-write transaction without triggers. */
	@Override
	public void redo() {
		replay(super::redo);
	}

	private void replay(Runnable step) {
		try {
			TransactionImpl transaction = domain.startTransaction(false, null);
			transaction.run(() -> {
				step.run();
				rethrow();
			}, false);
			transaction.close();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (RollbackException e) {
			super.handleError(e);
		}
	}

	@Override
	protected void handleError(Exception exception) {
		error = exception;
	}

	private void rethrow() {
		Exception e = error;
		error = null;
		if (e != null) {
			throw e instanceof RuntimeException ? (RuntimeException) e : new WrappedException(e);
		}
	}
}
