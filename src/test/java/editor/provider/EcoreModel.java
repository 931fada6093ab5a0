/*
 * Builds a transactional editing domain over Ecore's item providers, holding one resource whose
 * only root is package p with class Item. The constructor wires class, package and resource into
 * the domain's resource set, so tests and subclasses can edit the class through the domain
 * straight away. newClass is a shared helper that creates a class with the given name.
 */
package editor.provider;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.provider.EcoreItemProviderAdapterFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.TransactionalEditingDomainImpl;

/**
 * The model the viewer, job and property tests share: a package "p" with a class "Item" in a transactional
 * domain over Ecore's own item providers.
 */
class EcoreModel {
	/**
	 * Each fixture creates its own resource set, so domains and their command stacks are not
	 * shared between instances.
	 */
	final TransactionalEditingDomain domain = new TransactionalEditingDomainImpl(new EcoreItemProviderAdapterFactory(),
			new ResourceSetImpl());
	final EPackage ePackage = EcoreFactory.eINSTANCE.createEPackage();
	final EClass eClass = newClass("Item");

	EcoreModel() {
		ePackage.setName("p");
		ePackage.setNsURI("http://p");
		ePackage.setNsPrefix("p");
		ePackage.getEClassifiers().add(eClass);
		// The resource is added to the domain's resource set after the package is placed in it, so
		// the package arrives as its root.
		Resource resource = new ResourceImpl(URI.createURI("test.ecore"));
		resource.getContents().add(ePackage);
		domain.getResourceSet().getResources().add(resource);
	}

	static EClass newClass(String name) {
		EClass c = EcoreFactory.eINSTANCE.createEClass();
		c.setName(name);
		return c;
	}
}
