/*
 * Removes the entries for the given keys from an EMap-valued reference. The entries are looked up
 * when the wrapper builds its inner command on first use, not at construction, and all of them are
 * removed by one RemoveCommand.
 */
package editor.provider;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandWrapper;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

public class EMapRemoveCommandWrapper extends CommandWrapper {

    protected EditingDomain domain;
    protected EObject object;
    protected EReference reference;
    protected Collection<?> keys;

    public static Command createForKey(EditingDomain domain, EObject object, EReference reference, Object key) {
        // Collections.singleton accepts a null key, which is then looked up like any other key.
        return new EMapRemoveCommandWrapper(domain, object, reference, Collections.singleton(key));
    }

    public static Command createForKeys(EditingDomain domain, EObject object, EReference reference, Collection<?> keys) {
        return new EMapRemoveCommandWrapper(domain, object, reference, keys);
    }

    public EMapRemoveCommandWrapper(EditingDomain domain, EObject object, EReference reference, Collection<?> keys) {
        super("EMapRemoveCommand", "Remove entry from EMap");
        this.domain = domain;
        this.object = object;
        this.reference = reference;
        this.keys = keys;
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected Command createCommand() {
        // Missing arguments, or a reference value that is not a map, give the shared unexecutable
        // command.
        if (domain == null || object == null || reference == null) {
            return UnexecutableCommand.INSTANCE;
        }
        Object root = object.eGet(reference);
        if (!(root instanceof EMap<?, ?>)) {
            return UnexecutableCommand.INSTANCE;
        }
        EMap<?, ?> map = (EMap<?, ?>) root;
        // FastCompare compares its elements by identity instead of by equals.
        List list = new BasicEList.FastCompare();
        if (keys != null) {
            for (Object key : keys) {
                // Keys that are not present are skipped, and a null keys collection leaves the
                // list empty.
                int index = map.indexOfKey(key);
                if (index >= 0) {
                    list.add(map.get(index));
                }
            }
        }
        // The removal works on the entry objects themselves, not on the keys.
        return RemoveCommand.create(domain, object, reference, list);
    }
}
