/*
 * Copies attribute values onto a copy, and when the copy is a DataTypeEObject that is not mutable,
 * turns off its notification delivery while the values are set, then restores the delivery flag it
 * had before.
 */
package editor.provider;

import net.dalvavo.emf.common.ecore.DataTypeEObject;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.command.CopyCommand;
import org.eclipse.emf.edit.command.InitializeCopyCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

public class AttributeCopyCommand extends InitializeCopyCommand {

	public AttributeCopyCommand(EditingDomain domain, EObject owner, CopyCommand.Helper copyHelper) {
		super(domain, owner, copyHelper);
	}

	@Override
	protected void copyAttributes() {
		if (isChangeable()) {
			super.copyAttributes();
		} else {
			boolean enableDeliver = copy.eDeliver();
			copy.eSetDeliver(false);
			try {
				super.copyAttributes();
			} finally {
				// Restoring in finally means a failing copy still leaves the copy's delivery flag
				// as it was.
				copy.eSetDeliver(enableDeliver);
			}
		}
	}

	/**
	 * True for any copy that is not a DataTypeEObject; for one that is, the answer is its
	 * isMutable flag.
	 */
	protected boolean isChangeable() {
		return !(copy instanceof DataTypeEObject) || ((DataTypeEObject)copy).isMutable();
	}

}
