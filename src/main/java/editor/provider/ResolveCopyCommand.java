/*
 * Collects, for each given object, one SetValueCommand per value held in the object's related
 * references, so each value can be replaced at its own position. The references come from
 * CommandDispatch.getRelatedObjects for the context, and only EReference elements are used.
 * Many-valued references contribute one command per element, carrying its index, while
 * single-valued ones contribute one command with NO_INDEX. Children are appended during prepare,
 * so they exist only after canExecute or execute has run.
 */
package editor.provider;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * A ResolveCopyCommand appends a {@link SetValueCommand} for every value of the related references
 * of the given objects.
 */
public class ResolveCopyCommand extends CompoundCommand
        implements DomainCommand {
    public static Command createForObject(EditingDomain domain, Object context, Object object) {
        return create(domain, context, Collections.singleton(object));
    }

    public static Command create(EditingDomain domain, Object context, Collection<?> objects) {
        // A null or empty collection gives UnexecutableCommand before any dispatch.
        if ((objects == null) || objects.isEmpty()) {
            return UnexecutableCommand.INSTANCE;
        }
        else {
            OwnedCommandParameter parameter = new OwnedCommandParameter(context, context, null, objects);
            return CommandDispatch.createCommand(domain, ResolveCopyCommand.class, parameter);
        }
    }

    public ResolveCopyCommand(EditingDomain domain, Object context, EObject object) {
        this(domain, context, Collections.singleton(object));
    }

    public ResolveCopyCommand(EditingDomain domain, Object context, Collection<?> objects) {
        super(RESOLVE_COPY_LABEL, RESOLVE_COPY_DESCRIPTION);
        editingDomain = domain;
        this.context = context;
        this.objects = objects;
    }

    @Override
    public EditingDomain getDomain() {
        return editingDomain;
    }

    @Override
    public Object getTarget() {
        return context;
    }

    /**
     * Reports the input objects, not the children's results.
     */
    @Override
    public Collection<?> getResult() {
        return objects;
    }

    @Override
    protected boolean prepare() {
        // A directly constructed instance refuses a null or empty collection here, the same case
        // that create rejects.
        if ((objects == null) || objects.isEmpty()) {
            return false;
        }
        for (Object object : objects) {
            // Entries that are not EObjects are skipped silently.
            if (object instanceof EObject) {
                resolveObject((EObject) object);
            }
        }
        // nothing to resolve still counts as executable
        return super.prepare() || isEmpty();
    }

    protected void resolveObject(EObject object) {
        for (Iterator<?> iter = CommandDispatch.getRelatedObjects(editingDomain, context, object).iterator(); iter.hasNext();) {
            Object related = iter.next();
            if (related instanceof EReference) {
                EReference ref = (EReference) related;
                if (ref.isMany()) {
                    resolveMany(object, ref);
                }
                else {
                    resolveSingle(object, ref);
                }
            }
        }
    }

    protected void resolveMany(EObject owner, EReference ref) {
        // A many-valued reference that is unset adds nothing.
        if (owner.eIsSet(ref)) {
            InternalEList<?> eList = (InternalEList<?>) owner.eGet(ref);
            for (int i = 0, cnt = eList.size(); i < cnt; ++i) {
                // basicGet reads the stored element without resolving proxies, and i is the index
                // the SetValueCommand writes back to; for a list [p,q], two commands target
                // indexes 0 and 1.
                Object value = eList.basicGet(i);
                appendResolvedCopy(owner, ref, value, i);
            }
        }
    }

    protected void resolveSingle(EObject owner, EReference ref) {
        // Passing false to eGet likewise leaves a proxy unresolved, and a null value appends
        // nothing.
        Object value = owner.eGet(ref, false);
        if (value != null) {
            appendResolvedCopy(owner, ref, value, CommandParameter.NO_INDEX);
        }
    }

    protected void appendResolvedCopy(EObject owner, EReference ref, Object value, int index) {
        // Each child is built through SetValueCommand.create with this command's context.
        append(SetValueCommand.create(editingDomain, context, owner, ref, value, index));
    }

    protected static final String RESOLVE_COPY_LABEL = "ResolveCopyCommand";
    protected static final String RESOLVE_COPY_DESCRIPTION = "ResolveCopyCommand";

    protected EditingDomain editingDomain;

    protected Object context;

    protected Collection<?> objects;
}
