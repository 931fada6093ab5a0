/*
 * Builds a small dynamic Ecore model and one populated instance of it for the command tests. The
 * field initializers run first, in declaration order: they create the package, its three classes
 * and their features. The constructor then names the package, adds the entry attributes, pairs the
 * opposite references, creates the box and its two items, and places the box in a resource of the
 * editing domain's resource set. The static builders and list helpers need no instance; execute
 * and undo run commands through the domain's command stack, so a test can check a change and then
 * its reversal.
 */
package editor.provider;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.IEditingDomainItemProvider;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;

/**
 * The model the command tests share: a box of named items that may refer to a friend and be members
 * of a box, and a map of labels, in a ResourceSetEditingDomain whose objects get a provider derived
 * from the library's base provider. Its builders of dynamic models and its providers serve the other
 * tests of dynamic models too.
 */
class Boxes {
	static final EcoreFactory F = EcoreFactory.eINSTANCE;

	/**
	 * Reports every containment reference of the object's class as a children feature, so a Box's
	 * children are its items and then its labels.
	 */
	static class NodeProvider extends ExtendedModelElementItemProvider
			implements IEditingDomainItemProvider, ITreeItemContentProvider {
		NodeProvider(AdapterFactory factory) {
			super(factory);
		}

		@Override
		protected Collection<? extends EStructuralFeature> getChildrenFeatures(Object object) {
			return ((EObject) object).eClass().getEAllContainments();
		}
	}

	final EPackage pkg = F.createEPackage();
	final EClass box = eClass(pkg, "Box");
	final EClass item = eClass(pkg, "Item");
	final EClass entry = eClass(pkg, "Entry");
	final EAttribute name = attribute(item, "name", EcorePackage.Literals.ESTRING);
	/**
	 * Containment with upper bound -1, which is many-valued and unbounded; the items live inside
	 * the box.
	 */
	final EReference items = reference(box, "items", item, true, -1);
	/**
	 * A single-valued cross reference between items, not a containment.
	 */
	final EReference friend = reference(item, "friend", item, false, 1);
	/**
	 * Many-valued cross reference; the constructor makes it the opposite of holder.
	 */
	final EReference members = reference(box, "members", item, false, -1);
	final EReference holder = reference(item, "holder", box, false, 1);
	/**
	 * Contains the entries; since entry's instance class is Map$Entry and it has key and value
	 * attributes, EMF can treat it as a map entry class.
	 */
	final EReference labels = reference(box, "labels", entry, true, -1);

	/**
	 * The domain runs commands on a BasicCommandStack, which is what the execute and undo helpers
	 * use.
	 */
	final ResourceSetEditingDomain domain = new ResourceSetEditingDomain(nodeProviders(), new BasicCommandStack());
	final Resource resource = new ResourceImpl(URI.createURI("test:/boxes"));
	final EObject theBox;
	final EObject first;
	final EObject second;

	Boxes() {
		pkg.setName("boxes");
		pkg.setNsPrefix("boxes");
		pkg.setNsURI("test:/boxes");
		entry.setInstanceClassName("java.util.Map$Entry");
		attribute(entry, "key", EcorePackage.Literals.ESTRING);
		attribute(entry, "value", EcorePackage.Literals.ESTRING);
		// Both ends are set, so adding an item to members also sets its holder, and the other way
		// round.
		members.setEOpposite(holder);
		holder.setEOpposite(members);
		// theBox must exist before newItem runs, because newItem adds each new item to theBox's
		// items.
		theBox = EcoreUtil.create(box);
		// Items are added in call order, so names() starts as [first, second].
		first = newItem("first");
		second = newItem("second");
		// first refers to second; second has no friend.
		first.eSet(friend, second);
		resource.getContents().add(theBox);
		// The resource is added to the domain's resource set only after it holds the box.
		domain.getResourceSet().getResources().add(resource);
	}

	/** The library's resource providers, and a NodeProvider for every object. */
	static ComposedAdapterFactory nodeProviders() {
		// Composes the resource providers with a reflective factory whose createAdapter returns a
		// new NodeProvider for any target.
		return new ComposedAdapterFactory(new AdapterFactory[] { new ResourceAdapterFactory(),
				new ReflectiveItemProviderAdapterFactory() {
					@Override
					public Adapter createAdapter(Notifier target) {
						return new NodeProvider(this);
					}
				} });
	}

	static EClass eClass(EPackage owner, String className) {
		EClass c = F.createEClass();
		c.setName(className);
		owner.getEClassifiers().add(c);
		return c;
	}

	static EAttribute attribute(EClass owner, String attributeName, EDataType type) {
		EAttribute a = F.createEAttribute();
		a.setName(attributeName);
		a.setEType(type);
		owner.getEStructuralFeatures().add(a);
		return a;
	}

	/**
	 * An upperBound of 1 gives a single-valued reference; -1 gives an unbounded many-valued one.
	 */
	static EReference reference(EClass owner, String referenceName, EClass type, boolean containment, int upperBound) {
		EReference r = F.createEReference();
		r.setName(referenceName);
		r.setEType(type);
		r.setContainment(containment);
		r.setUpperBound(upperBound);
		owner.getEStructuralFeatures().add(r);
		return r;
	}

	/**
	 * The cast holds only for many-valued references, whose value is an EList.
	 */
	@SuppressWarnings("unchecked")
	static EList<EObject> list(EObject object, EReference reference) {
		return (EList<EObject>) object.eGet(reference);
	}

	EObject newItem(String text) {
		EObject i = EcoreUtil.create(item);
		i.eSet(name, text);
		list(theBox).add(i);
		return i;
	}

	EList<EObject> list(EObject o) {
		return list(o, items);
	}

	/** The names of the box's items. */
	List<Object> names() {
		return names(theBox);
	}

	List<Object> names(EObject box) {
		// Reads the name of each item in the box's items order, giving an unmodifiable list.
		return list(box).stream().map(i -> i.eGet(name)).toList();
	}

	/**
	 * Running commands on the domain's stack is what lets undo revert them.
	 */
	void execute(Command command) {
		domain.getCommandStack().execute(command);
	}

	void undo() {
		domain.getCommandStack().undo();
	}
}
