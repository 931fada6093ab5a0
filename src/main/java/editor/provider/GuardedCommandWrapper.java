/*
 * Wraps a command so that it always reports itself executable. When executed, the wrapped command
 * runs only if its own executability check passes; otherwise it is swapped for IdentityCommand, so
 * nothing happens.
 */
package editor.provider;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandWrapper;
import org.eclipse.emf.common.command.IdentityCommand;

public class GuardedCommandWrapper extends CommandWrapper {

	public GuardedCommandWrapper(Command command) {
		super(command);
	}

	protected GuardedCommandWrapper(String label, Command command) {
		super(label, command);
	}

	public GuardedCommandWrapper(String labelKey, String helpKey, Command command) {
		super(labelKey, helpKey, command);
	}

	protected GuardedCommandWrapper() {
		super();
	}

	protected GuardedCommandWrapper(String labelKey) {
		super(labelKey);
	}

	protected GuardedCommandWrapper(String labelKey, String helpKey) {
		super(labelKey, helpKey);
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public void execute() {
		if (canWrappedExecute()) {
			super.execute();
		} else {
			// nothing ran, so undo and redo have nothing to do either
			command = IdentityCommand.INSTANCE;
		}
	}

	/**
	 * Defers to CommandWrapper.canExecute, which checks the wrapped command; subclasses can
	 * override it to add conditions.
	 */
	protected boolean canWrappedExecute() {
		return super.canExecute();
	}

}
