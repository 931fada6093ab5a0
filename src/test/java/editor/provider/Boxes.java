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
 * from the library's base provider.
 */
class Boxes {
	static final EcoreFactory F = EcoreFactory.eINSTANCE;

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
	final EClass box = eClass("Box");
	final EClass item = eClass("Item");
	final EClass entry = eClass("Entry");
	final EAttribute name = attribute("name");
	final EReference items = reference("items", item, true, -1);
	final EReference friend = reference("friend", item, false, 1);
	final EReference members = reference("members", item, false, -1);
	final EReference holder = reference("holder", box, false, 1);
	final EReference labels = reference("labels", entry, true, -1);

	final ResourceSetEditingDomain domain = new ResourceSetEditingDomain(new ComposedAdapterFactory(
			new AdapterFactory[] { new ResourceAdapterFactory(), new ReflectiveItemProviderAdapterFactory() {
				@Override
				public Adapter createAdapter(Notifier target) {
					return new NodeProvider(this);
				}
			} }), new BasicCommandStack());
	final Resource resource = new ResourceImpl(URI.createURI("test:/boxes"));
	final EObject theBox;
	final EObject first;
	final EObject second;

	Boxes() {
		pkg.setName("boxes");
		pkg.setNsPrefix("boxes");
		pkg.setNsURI("test:/boxes");
		entry.setInstanceClassName("java.util.Map$Entry");
		entry.getEStructuralFeatures().addAll(List.of(attribute("key"), attribute("value")));
		members.setEOpposite(holder);
		holder.setEOpposite(members);
		box.getEStructuralFeatures().addAll(List.of(items, members, labels));
		item.getEStructuralFeatures().addAll(List.of(name, friend, holder));
		theBox = EcoreUtil.create(box);
		first = newItem("first");
		second = newItem("second");
		first.eSet(friend, second);
		resource.getContents().add(theBox);
		domain.getResourceSet().getResources().add(resource);
	}

	EClass eClass(String className) {
		EClass c = F.createEClass();
		c.setName(className);
		pkg.getEClassifiers().add(c);
		return c;
	}

	static EReference reference(String referenceName, EClass type, boolean containment, int upperBound) {
		EReference r = F.createEReference();
		r.setName(referenceName);
		r.setEType(type);
		r.setContainment(containment);
		r.setUpperBound(upperBound);
		return r;
	}

	static EAttribute attribute(String attributeName) {
		EAttribute a = F.createEAttribute();
		a.setName(attributeName);
		a.setEType(EcorePackage.Literals.ESTRING);
		return a;
	}

	EObject newItem(String text) {
		EObject i = EcoreUtil.create(item);
		i.eSet(name, text);
		list(theBox).add(i);
		return i;
	}

	@SuppressWarnings("unchecked")
	EList<EObject> list(EObject o) {
		return (EList<EObject>) o.eGet(items);
	}

	/** The names of the box's items. */
	List<Object> names() {
		return list(theBox).stream().map(i -> i.eGet(name)).toList();
	}

	void execute(Command command) {
		domain.getCommandStack().execute(command);
	}

	void undo() {
		domain.getCommandStack().undo();
	}
}
