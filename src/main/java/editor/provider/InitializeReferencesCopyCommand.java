/*
 * Copies the changeable, non-derived, set references of the owner onto its copy, replacing each
 * target with what the copy helper returns for it. Many-valued references are filled in the order
 * of the owner's list and stop at the first target without a copy. Single-valued references are
 * set only when a copy target exists.
 */
package editor.provider;

import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.edit.command.CopyCommand;
import org.eclipse.emf.edit.command.InitializeCopyCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * Initializes the references of the {@linkplain #copy} from the
 * {@linkplain #owner}, mapping their targets through the copy helper.
 */
public class InitializeReferencesCopyCommand extends InitializeCopyCommand {

  public InitializeReferencesCopyCommand(EditingDomain domain, EObject owner, CopyCommand.Helper copyHelper) {
    super(domain, owner, copyHelper);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void copyReferences() {
    for (EReference reference : getReferencesToCopy()) {
      if (reference.isChangeable() && !reference.isDerived() && owner.eIsSet(reference)) {        
        boolean ordered = ReferenceUtil.isOrdered(reference);
        Object value = owner.eGet(reference);

        if (value == null) {
          copy.eSet(reference, null);
        } else {
          // Proxies are resolved for ordered references or when ReferenceUtil reports that a copy
          // is required.
          boolean resolveProxies = ordered || ReferenceUtil.isCopyRequired(reference);
          if (reference.isMany()) {
            List<EObject> ownerList = (List<EObject>) value;
            EList<EObject> copyList = (EList<EObject>) copy.eGet(reference);

            if (ownerList.isEmpty()) {
              copyList.clear();
            } else {
              // With ordered references, position keeps the copy list in the owner's order. For
              // example, with owner [A,B] and copy list [B'], A' is added at 0, and then B' is
              // moved to 1.
              int position = 0;
              for (EObject ownerTarget : ownerList) {
                EObject copyTarget = copyHelper.getCopyTarget(ownerTarget, resolveProxies);

                // Targets already placed stay, and later targets are left out.
                if (copyTarget == null) {
                  // stop at the first target that has no copy
                  break;
                } else if (ordered) {
                  if (copyList.indexOf(copyTarget) == -1) {
                    copyList.add(position, copyTarget);
                  } else {
                    copyList.move(position, copyTarget);
                  }
                } else {
                  copyList.add(copyTarget);
                }
                position++;
              }
            }
          } else {
            EObject copyTarget = copyHelper.getCopyTarget((EObject) value, resolveProxies);
            // A target without a copy leaves the copy's reference unchanged.
            if (copyTarget != null) {
              copy.eSet(reference, copyTarget);
            }
          }
        }
      }
    }

  }

}
