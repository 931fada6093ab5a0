/*
 * Removes the given objects from the root contents of the resources that directly hold them.
 * prepare groups objects by direct resource, keeping first-seen order in linked maps and sets, and
 * appends one RemoveCommand per resource. Objects that are not InternalEObject, or that have no
 * direct resource, are skipped. If nothing qualifies, the command cannot execute.
 */
package editor.provider;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

public class DetachResourceCommand extends CompoundCommand {

    protected static final String LABEL = "Detach Resource";
    protected static final String DESCRIPTION = "Detach the elements from their direct resources";


    public static Command createFor(EditingDomain domain, EObject object) {
        return createForCollection(domain, Collections.singleton(object));
    }


    public static Command createForCollection(EditingDomain domain, Collection<?> collection) {
        // Built directly instead of through the domain's command factory.
        return new DetachResourceCommand(domain, collection);
    }


    protected EditingDomain domain;
    protected Collection<?> objects;


    public DetachResourceCommand(EditingDomain domain, Collection<?> objects) {
        super(LABEL, DESCRIPTION);
        this.domain = domain;
        this.objects = objects;
    }


    public EditingDomain getDomain() {
        return domain;
    }


    public Collection<?> getObjects() {
        return objects;
    }


    @Override
    protected boolean prepare() {
        if (objects == null || objects.isEmpty()) {
            return false;
        }

        Map<Resource, Set<Object>> commandables = new LinkedHashMap<>();
        for (Object object : objects) {
            if (object instanceof InternalEObject) {
                // eDirectResource is set only for objects held directly in a resource's contents,
                // not for nested children.
                Resource.Internal resource = ((InternalEObject) object).eDirectResource();
                if (resource != null) {
                    Set<Object> siblings = commandables.get(resource);
                    if (siblings == null) {
                        siblings = new LinkedHashSet<>();
                        commandables.put(resource, siblings);
                    }
                    siblings.add(object);
                }
            }
        }
        // Returning false keeps an empty compound from being executable.
        if (commandables.isEmpty()) {
            return false;
        }

        for (Map.Entry<Resource, Set<Object>> commandable : commandables.entrySet()) {
            EList<EObject> roots = commandable.getKey().getContents();
            // Each RemoveCommand works on the resource's contents list directly, with no owner
            // object.
            append(new RemoveCommand(domain, roots, commandable.getValue()));
        }

        return super.prepare();
    }
}
