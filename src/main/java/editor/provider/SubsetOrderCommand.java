package editor.provider;

import java.util.Objects;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.command.MoveCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.uml2.common.edit.command.SupersetCommand;

/**
 * A SubsetOrderCommand moves a value within a feature and then reorders the subset features
 * so that they follow the new order of that feature.
 */
public class SubsetOrderCommand
        extends SupersetCommand {

    /**
     * Constructor
     *
     * @param editingDomain
     * @param owner
     * @param supersetFeature
     *            the feature within which value is moved.
     * @param subsetFeatures
     *            subset features of the supersetFeature which are reordered after the move.
     * @param value
     * @param index
     *            the new index onto which value whould be moved.
     */
    public SubsetOrderCommand(EditingDomain editingDomain,
            EObject owner,
            EStructuralFeature supersetFeature,
            EStructuralFeature[] subsetFeatures,
            Object value,
            int index) {
        // The move in the superset is the wrapped command; the subsets are reordered in execute
        // after it runs.
        super(editingDomain,
                owner,
                supersetFeature,
                subsetFeatures,
                new MoveCommand(editingDomain, owner, supersetFeature, value, index));
    }

    @Override
    public void execute() {
        super.execute();

        // offset[i] counts how many elements of subset i are already in superset order.
        int[] offset = new int[subsetFeatures.length];

        // Read after super.execute, so the loop sees the superset after the move.
        for (Object o : getEList(owner, this.feature)) {

            // move the value to the current offset of each subset that still holds it
            for (int i = 0; i < subsetFeatures.length; i++) {
                EStructuralFeature subsetFeature = subsetFeatures[i];
                if (subsetFeature.isMany()) {
                    EList<Object> subsetList = getEList(owner, subsetFeature);
                    int size = subsetList.size();
                    if (offset[i] < size) {
                        // Only the part that is not yet ordered is searched, so elements already
                        // placed are never moved again.
                        int indexInRestSublist = subsetList.subList(offset[i], size).indexOf(o);
                        if (indexInRestSublist >= 0) {
                            // A value already at the offset needs no move, so no empty command is
                            // recorded.
                            if (indexInRestSublist > 0) {
                                appendAndExecute(MoveCommand.create(domain, owner, subsetFeature, o, offset[i]));
                            }
                            offset[i]++;
                        }
                    }
                }
                else {
                    // A single-valued subset has only one place, so it counts once when it matches
                    // the value.
                    if (offset[i] < 1 && Objects.equals(owner.eGet(subsetFeature), o)) {
                        offset[i]++;
                    }
                }
            }
        }
    }

    private <E> EList<E> getEList(EObject owner, EStructuralFeature feature) {
        return (EList<E>) owner.eGet(feature);
    }

}
