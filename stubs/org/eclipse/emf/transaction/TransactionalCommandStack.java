// Replacement for this project of EMF Transaction (org.eclipse.emf.transaction).
package org.eclipse.emf.transaction;

import java.util.Map;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandStack;

public interface TransactionalCommandStack extends CommandStack {

	/**
	 * Executes {@code command} in a read-write transaction started with {@code options} (nested in
	 * the calling thread's own transaction, if it has one), then commits it.
	 */
	void execute(Command command, Map<?, ?> options) throws InterruptedException, RollbackException;
}
