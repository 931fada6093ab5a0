/*
 * Copies an object through CreateCopyCommands for the object itself and for every object inside
 * its annotations, skipping Synchronization objects and their contents, and keeps an owner that
 * getTarget reports. The static helpers route each copy request through CommandDispatch with a
 * UniqueCopyHelper, which keeps the first copy recorded for each original.
 */
package editor.provider;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import net.dalvavo.model.extension.Synchronization;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.command.CopyCommand;
import org.eclipse.emf.edit.command.CreateCopyCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

/** Copies an object together with the contents of its annotations, skipping Synchronization objects.
 */
public class RecursiveCopyCommand extends CopyCommand implements DomainCommand{

    protected Object owner;

    public static Command copyObject(EditingDomain domain, Object owner, Object obj) {
        // The object to copy is the EMF owner, so its adapter picks the command, and the helper is
        // the parameter's value.
        OwnedCommandParameter parameter = new OwnedCommandParameter(owner, obj, null, new RecursiveCopyCommand.UniqueCopyHelper());
        return CommandDispatch.createCommand(domain, CopyCommand.class, parameter);
    }

    public static Command copyAll(EditingDomain domain, Object owner, Collection<?> objects) {
        // Null or empty input yields the shared unexecutable command.
        if (objects == null || objects.isEmpty()) {
            return UnexecutableCommand.INSTANCE;
        }

        // One helper is shared by all items, so every copy is recorded in the same
        // original-to-copy map.
        Helper copyHelper = new RecursiveCopyCommand.UniqueCopyHelper();
        // MERGE_COMMAND_ALL makes the compound's result the merged results of all items, and
        // unwrap returns the lone command when only one was appended.
        CompoundCommand resultCommand = new CompoundCommand(CompoundCommand.MERGE_COMMAND_ALL);
        for (Iterator<?> i = objects.iterator(); i.hasNext();) {
            Object obj = i.next();
            OwnedCommandParameter parameter = new OwnedCommandParameter(owner, obj, null, copyHelper);
            Command command = CommandDispatch.createCommand(domain, CopyCommand.class, parameter);
            resultCommand.append(command);
        }
        return resultCommand.unwrap();
    }

    public RecursiveCopyCommand(EditingDomain domain, Object owner, EObject eObject, Helper copyHelper) {
        this(domain, owner, eObject, copyHelper, true);
    }

    public RecursiveCopyCommand(EditingDomain domain, Object owner, EObject eObject, Helper copyHelper, boolean resolveProxies) {
        super(domain, eObject, copyHelper, resolveProxies);
        this.owner = owner;
    }

    @Override
    public EditingDomain getDomain() {
        return domain;
    }

    @Override
    public Object getTarget() {
        return owner;
    }

    protected void addCreateCopyCommands(CompoundCommand command, EObject source) {
        int depth = 0;
        // Replaces the inherited traversal so that only annotation contents are walked, starting
        // at depth 0.
        appendCopyRecursive(command, source, depth);
    }

    /**
     * Collect target content objects to process with appendCopyRecursive.
     *
     * @param eObject
     * @return Target objects.
     */
    protected Set<EObject> collectContents(EObject eObject, int depth) {
        Set<EObject> content = new LinkedHashSet<EObject>();
        if (eObject instanceof EModelElement) {
            // Walks the annotations themselves and everything they contain, at any depth.
            TreeIterator<EObject> annotationContents = EcoreUtil.getAllContents(((EModelElement) eObject).getEAnnotations());
            while (annotationContents.hasNext()) {
                EObject contained = annotationContents.next();
                if (contained instanceof Synchronization) {
                    // prune skips the Synchronization object's own contents and continue leaves
                    // the object out, so none of them is copied.
                    annotationContents.prune();
                    continue;
                }
                content.add(contained);
            }
        }
        return content;
    }

    void appendCopyRecursive(CompoundCommand command, EObject child, int depth) {
        // The object's own create-copy command is appended before those of its annotation
        // contents, so each parent is copied before its annotation contents.
        Command subCommand = CreateCopyCommand.create(domain, child, copyHelper);
        command.append(subCommand);

        for (EObject obj : collectContents(child, depth)) {
            appendCopyRecursive(command, obj, depth + 1);
        }
    }

    public static class UniqueCopyHelper extends Helper {
        private static final long serialVersionUID = 1L;

        @Override
        public EObject put(EObject key, EObject value) {
            // The first copy recorded for an original wins; a later put for the same original is
            // ignored and returns null.
            if (containsKey(key)) {
                return null;
            }
            return super.put(key, value);
        }
    }

}
