// Replacement for this project of EMF Transaction (org.eclipse.emf.transaction): a command that
// records the model changes its doExecute makes, to undo and redo them.
package org.eclipse.emf.transaction;

import org.eclipse.emf.common.command.AbstractCommand;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;

public abstract class RecordingCommand extends AbstractCommand {

	private final TransactionalEditingDomain domain;

	private ChangeDescription change;

	public RecordingCommand(TransactionalEditingDomain domain) {
		this.domain = domain;
	}

	@Override
	protected boolean prepare() {
		return true;
	}

	/** Runs the hooks in the open transaction, recording the changes made to the resource set. */
	@Override
	public final void execute() {
		ChangeRecorder recorder = new ChangeRecorder(domain.getResourceSet());
		try {
			preExecute();
			doExecute();
			postExecute();
		} finally {
			change = recorder.endRecording();
			recorder.dispose();
		}
	}

	protected void preExecute() {
	}

	protected abstract void doExecute();

	protected void postExecute() {
	}

	@Override
	public void undo() {
		change.applyAndReverse();
	}

	@Override
	public void redo() {
		change.applyAndReverse();
	}
}
