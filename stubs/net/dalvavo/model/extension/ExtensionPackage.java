// Replacement for this project of the maker's library net.dalvavo.model.extension: the Extension
// model, an EMF package built in code (nsURI "net.dalvavo.model.extension", registered in the
// global package registry) with one class Extension holding the String attribute "definition".
package net.dalvavo.model.extension;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

public class ExtensionPackage {

	public interface Literals {
		/** The class Extension, whose "definition" the project edits as a property of the owner. */
		EClass EXTENSION__DEFINITION = createExtensionClass();
	}

	private static EClass createExtensionClass() {
		EcoreFactory factory = EcoreFactory.eINSTANCE;
		EAttribute definition = factory.createEAttribute();
		definition.setName("definition");
		definition.setEType(EcorePackage.Literals.ESTRING);
		EClass extension = factory.createEClass();
		extension.setName("Extension");
		extension.getEStructuralFeatures().add(definition);
		EPackage ePackage = factory.createEPackage();
		ePackage.setName("extension");
		ePackage.setNsPrefix("extension");
		ePackage.setNsURI("net.dalvavo.model.extension");
		ePackage.getEClassifiers().add(extension);
		EPackage.Registry.INSTANCE.put(ePackage.getNsURI(), ePackage);
		return extension;
	}
}
