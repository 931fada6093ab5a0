/*
 * Copies a collection of objects for the clipboard: prepare appends one domain-created CopyCommand
 * per object, and all of them share one CopyCommand.Helper that maps each original to its copy.
 * After they run, execute attaches each copy that has no container to the copy of its original's
 * container. getResult lazily builds a ClippedFragment held in a new resource; its element list
 * holds the root copies and its reference list pairs each copy with its original. dispose unloads
 * that resource.
 */
package editor.provider;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.dalvavo.emf.common.ecore.CommandComparators;
import net.dalvavo.emf.common.ecore.EObjectChecks;
import net.dalvavo.emf.edit.ClippedFragment;
import net.dalvavo.emf.edit.ClippedReference;
import net.dalvavo.emf.edit.EditFactory;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.common.notify.NotifyingList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.command.CopyCommand;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

public class ClipboardCopyCommand extends CompoundCommand {

	public static Command create(EditingDomain domain, Collection<?> objects) {
		return new ClipboardCopyCommand(domain, objects, new CopyCommand.Helper());
	}

	public static ClippedFragment fragmentOf(Command command) {
		return findNotifier(command, ClippedFragment.class);
	}

	public static Resource resourceOf(Command command) {
		InternalEObject internal = findNotifier(command, InternalEObject.class);
		return internal != null ? internal.eDirectResource() : null;
	}

	/**
	 * Works only when the result is a NotifyingList, as the fragment's element list is; returns
	 * that list's notifier cast to type, otherwise null.
	 */
	static <E extends EObject> E findNotifier(Command command, Class<E> type) {
		Collection<?> result = command.getResult();
		if (result instanceof NotifyingList<?>) {
			Object notifier = ((NotifyingList<?>) result).getNotifier();
			if (type.isInstance(notifier)) {
				return type.cast(notifier);
			}
		}
		return null;
	}

	protected EditingDomain domain;
	protected Collection<?> objects;
	protected CopyCommand.Helper helper;
	protected ClippedFragment fragment;

	public ClipboardCopyCommand(EditingDomain domain, Collection<?> objects, CopyCommand.Helper helper) {
		// The affected objects are those of the last appended command; getResult is overridden.
		super(LAST_COMMAND_ALL);
		this.domain = domain;
		this.objects = objects;
		this.helper = helper;
	}

	public EditingDomain getDomain() {
		return domain;
	}

	public Collection<?> getObjects() {
		return objects;
	}

	public ClippedFragment getFragment() {
		return fragment;
	}
	
	@Override
	public Collection<?> getResult() {
		// Built on first call and cached, so it reflects the helper's mappings at that moment;
		// calling it before execute gives a fragment built from whatever copies exist then.
		if (fragment == null) {
			fragment = buildFragment(helper, objects);
		}
		return fragment.getElementList();
	}
	
	@Override
	protected boolean prepare() {
		// A null or empty collection makes the command unexecutable; otherwise the compound's
		// prepare judges the appended copy commands.
		if (objects != null && !objects.isEmpty()) {
			for (Iterator<?> iterator = objects.iterator(); iterator.hasNext();) {
				Object object = iterator.next();
				append(createItemCommand(domain, object, helper));
			}
			return super.prepare();
		}
		return false;
	}

	@Override
	public void execute() {
		super.execute();
		// Attaching runs only after every copy exists, because it looks up the copy of each
		// original's container; appendAndExecute keeps executed attach commands so undo reverses
		// them, and it does not run ones that cannot execute.
		for (Map.Entry<EObject, EObject> entry: helper.entrySet()) {
			EObject source = entry.getKey();
			EObject target = entry.getValue();
			appendAndExecute(createAttachCommand(helper, source, target));
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		if (fragment instanceof InternalEObject) {
			Resource resource = ((InternalEObject)fragment).eDirectResource();
			if (resource != null) {
				resource.unload();
			}
			fragment = null;
		}
	}
	
	protected Command createItemCommand(EditingDomain domain, Object object, CopyCommand.Helper helper) {
		CommandParameter parameter = new CommandParameter(object, null, helper);
		return domain.createCommand(CopyCommand.class, parameter);
	}

	protected Command createAttachCommand(CopyCommand.Helper helper, EObject source, EObject target) {
		// Only a copy with no container, whose original sits in a changeable containment feature
		// and whose original's container was itself copied, gets attached: added for a many-valued
		// feature, set for a single one. Copying an element without its container finds no owner,
		// so UnexecutableCommand is returned.
		if (getInternalContainer(target) == null && source.eContainmentFeature() != null &&
				source.eContainmentFeature().isChangeable()) {
			EObject owner = helper.getCopy(getInternalContainer(source));
			if (owner != null) {
				if (source.eContainmentFeature().isMany()) {
					return AddCommand.create(domain, owner, source.eContainmentFeature(), target);
				} else {
					return SetCommand.create(domain, owner, source.eContainmentFeature(), target);
				}
			}
		}

		return UnexecutableCommand.INSTANCE;
	}

	protected ClippedFragment buildFragment(CopyCommand.Helper helper, Collection<?> roots) {
		ClippedFragment fragment = EditFactory.FACTORY.createClippedFragment();

		// The fragment and every top-level copy go into one new resource, so the copies share the
		// fragment's resource.
		EList<EObject> contents = new ResourceImpl(URI.createURI("")).getContents();
		contents.add(fragment);
		for (Map.Entry<EObject, EObject> entry : getSortedEntries(helper)) {
			EObject source = entry.getKey();
			EObject target = entry.getValue();
			addToContents(contents, source, target);
			addReference(fragment, source, target);
		}

		// Roots are added after all entries, in the order of the given collection; an object with
		// no copy is skipped.
		addCopiedRoots(helper, fragment, roots);

		return fragment;
	}

	protected List<Map.Entry<EObject, EObject>> getSortedEntries(CopyCommand.Helper helper) {
		// Drops entries whose original EObjectChecks.isExcluded rejects, and orders the rest by
		// original with CommandComparators.comparator, so resource contents and references get a
		// fixed order instead of the helper map's.
		return helper.entrySet().stream()
			.filter(entry -> !EObjectChecks.isExcluded(entry.getKey()))
			.sorted(Map.Entry.comparingByKey(CommandComparators.comparator()))
			.collect(Collectors.toList());
	}

	protected void addToContents(EList<EObject> contents, EObject source, EObject target) {
		// A copy nested inside another copy stays there; adding it to contents would pull it out
		// of its container.
		if (getInternalContainer(target) == null) {
			contents.add(target);
		}
	}

	protected void addCopiedRoots(CopyCommand.Helper helper, ClippedFragment fragment, Collection<?> roots) {
		EList<EObject> rootList = fragment.getElementList();
		for (Object object : roots) {
			EObject copy = helper.get(object);
			if (copy != null) {
				rootList.add(copy);
			}
		}
	}

	protected ClippedReference addReference(ClippedFragment fragment, EObject source, EObject target) {
		ClippedReference reference = EditFactory.FACTORY.createClippedReference();

		// The original is recorded as target only when it lives in a resource that has a URI;
		// otherwise the reference holds just the copy as source.
		Resource resource = source.eResource();
		if (resource != null && resource.getURI() != null) {
			reference.setTarget(source);
		}
		reference.setSource(target);

		fragment.getReferenceList().add(reference);

		return reference;
	}

	private EObject getInternalContainer(EObject object) {
		return ((InternalEObject)object).eInternalContainer();
	}
}
