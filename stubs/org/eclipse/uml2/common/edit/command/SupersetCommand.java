// Replacement for this project of UML2 Common Edit (org.eclipse.uml2.common.edit.command.SupersetCommand):
// a compound command that executes a command on a superset feature first; subclasses then append
// and execute the commands for the subset features.
package org.eclipse.uml2.common.edit.command;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.domain.EditingDomain;

public abstract class SupersetCommand extends CompoundCommand {

	protected final EditingDomain domain;

	protected final EObject owner;

	protected final EStructuralFeature feature;

	protected final EStructuralFeature[] subsetFeatures;

	protected final Command supersetCommand;

	protected SupersetCommand(EditingDomain domain, EObject owner, EStructuralFeature feature,
			EStructuralFeature[] subsetFeatures, Command supersetCommand) {
		// The result is the superset command's, the first one appended.
		super(0);
		this.domain = domain;
		this.owner = owner;
		this.feature = feature;
		this.subsetFeatures = subsetFeatures;
		this.supersetCommand = supersetCommand;
	}

	@Override
	protected boolean prepare() {
		return supersetCommand.canExecute();
	}

	@Override
	public void execute() {
		appendAndExecute(supersetCommand);
	}
}
