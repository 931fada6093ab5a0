/*
 * Decides which objects get copied as children of an owner: the objects it contains, plus any
 * object that refers to it through a non-navigable reference and whose parent, as the editing
 * domain reports it, is the owner.
 */
package editor.provider;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.command.CopyCommand;
import org.eclipse.emf.edit.command.CreateCopyCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.uml2.common.util.UML2Util;

public class ChildrenCopyCommand extends CreateCopyCommand {

	public ChildrenCopyCommand(EditingDomain domain, EObject owner, CopyCommand.Helper copyHelper) {
		super(domain, owner, copyHelper);
	}

	@Override
	public Collection<?> doGetChildrenToCopy() {
		// An identity-based set counts an object found both in eContents and among the inverse
		// references only once, even if it overrides equals.
		Collection<EObject> children = Collections.newSetFromMap(new IdentityHashMap<>());
		children.addAll(owner.eContents());
		for (EStructuralFeature.Setting setting: UML2Util.getNonNavigableInverseReferences(owner)) {
			EObject child = setting.getEObject();
			if (domain.getParent(child) == owner) {
				children.add(child);
			}
		}
		return children;
	}

}
