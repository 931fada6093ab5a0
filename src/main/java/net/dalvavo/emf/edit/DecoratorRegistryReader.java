/*
 * Reads the contentDecorators extension point of this plugin and turns each decorator element into
 * a DecoratorDescriptor. An element must name a class and list one or more package namespace URIs,
 * all known to the package registry; otherwise an error is logged and the element is skipped.
 * Accepted descriptors are added to the plugin's content decorator registry. A descriptor creates
 * its named class once and decides whether a class, object or resource is decorated.
 */
package net.dalvavo.emf.edit;

import editor.provider.ContentDecorator;
import editor.provider.ExtensionRegistryReader;
import editor.provider.RegistryContributor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.plugin.RegistryReader;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.osgi.util.NLS;

public class DecoratorRegistryReader extends ExtensionRegistryReader
{
		   public static final String EXTENSION_POINT = "contentDecorators";
		   static final String DECORATOR_ELEMENT = "decorator";
		   static final String PROVIDER_ATTRIBUTE = "provider";
		   static final String CLASS_ATTRIBUTE = "class";
		   static final String APPLY_TO_RESOURCE_ATTRIBUTE = "applyToResource";
		   static final String PACKAGES_ATTRIBUTE = "packages";
		   /**
		    * Used to check that every listed namespace URI names a registered package; the
		    * one-argument constructor passes the global registry.
		    */
		   private final EPackage.Registry packageRegistry;

		   public DecoratorRegistryReader(IExtensionRegistry extensionRegistry)
		   {
		     this(extensionRegistry, EPackage.Registry.INSTANCE);
		   }

		   public DecoratorRegistryReader(IExtensionRegistry extensionRegistry, EPackage.Registry packageRegistry)
		   {
		     // The extension point is looked up under this plugin's symbolic name, so getPlugin
		     // must already return a plugin when a reader is built.
		     super(extensionRegistry, EMFEditExtensionPlugin.getPlugin().getSymbolicName(), EXTENSION_POINT);
		     this.packageRegistry = Objects.requireNonNull(packageRegistry, "packageRegistry");
		   }

		   protected void readElement(IConfigurationElement configurationElement)
		   {
		     // Elements other than decorator are logged and ignored. The returned descriptor is
		     // not used here, because registration happens inside createDecoratorDescriptor.
		     switch (configurationElement.getName()) {
		     case DECORATOR_ELEMENT:
		       createDecoratorDescriptor(configurationElement);
		       break;
		     default:
		       logError(configurationElement, "Unexpected element");
		     }
		   }

		   private DecoratorDescriptor createDecoratorDescriptor(IConfigurationElement configurationElement) {
		     String provider = configurationElement.getAttribute(PROVIDER_ATTRIBUTE);
		     if (provider == null)
		     {
		       // A missing provider becomes an empty string, so getProvider never returns null.
		       provider = "";
		     }

		     // Only the presence of the class attribute is checked here; the class itself is
		     // loaded later by getDecorator.
		     if (configurationElement.getAttribute(CLASS_ATTRIBUTE) == null)
		     {
		       logMissingAttribute(configurationElement, CLASS_ATTRIBUTE);

		       return null;
		     }

		     // Boolean.valueOf gives true only for the text true in any letter case, so a missing
		     // attribute means false.
		     boolean applyToResource = Boolean.valueOf(configurationElement.getAttribute(APPLY_TO_RESOURCE_ATTRIBUTE)).booleanValue();

		     List<String> packageNsURIs = parsePackages(configurationElement);

		     if (packageNsURIs == null)
		     {
		       return null;
		     }

		     DecoratorDescriptor decoratorDescriptor = new DecoratorDescriptor(configurationElement, provider, packageNsURIs, applyToResource);

		     // The registry exists only after EMFEditExtensionPlugin.getContentDecoratorRegistry
		     // has created it; until then the descriptor is built but not registered.
		     if (EMFEditExtensionPlugin.contentDecoratorRegistry != null)
		     {
		       EMFEditExtensionPlugin.contentDecoratorRegistry.addDescriptor(decoratorDescriptor);
		     }

		     return decoratorDescriptor;
		   }

		   private List<String> parsePackages(IConfigurationElement configurationElement) {
		     String packagesAttribute = configurationElement.getAttribute(PACKAGES_ATTRIBUTE);

		     if (packagesAttribute == null)
		     {
		       logMissingAttribute(configurationElement, PACKAGES_ATTRIBUTE);
		       return null;
		     }

		     // Trimming first stops leading blanks from producing an empty first token; for
		     // example, " p1  p2 " splits into p1 and p2.
		     String[] packageNsURIs = packagesAttribute.trim().split("\\s+");
		     List<String> result = new ArrayList<>();

		     for (int i = 0; i < packageNsURIs.length; i++)
		     {
		       String packageNsURI = packageNsURIs[i];
		       // One unknown URI rejects the whole element, not just that entry.
		       if (!this.packageRegistry.containsKey(packageNsURI))
		       {
		         logError(configurationElement, NLS.bind("An EPackage ''{0}'' does not exist", packageNsURI));

		         return null;
		       }
		       result.add(packageNsURI);
		     }

		     if (result.isEmpty())
		     {
		       logMissingAttribute(configurationElement, PACKAGES_ATTRIBUTE);
		       return null;
		     }

		     return result;
		   }

		   public static class DecoratorDescriptor extends RegistryReader.PluginClassDescriptor implements ContentDecorator.ContentDecoratorFactory.DecoratorEntry
		   {
		     private final String provider;
		     private final List<String> packageNsURIs;
		     private final boolean applyToResource;
		     private RegistryContributor decorator;

		     public DecoratorDescriptor(IConfigurationElement configurationElement, String provider, List<String> packageNsURIs, boolean applyToResource)
		     {
		       super(configurationElement, CLASS_ATTRIBUTE);
		       this.provider = provider;
		       this.packageNsURIs = packageNsURIs;
		       this.applyToResource = applyToResource;
		     }

		     @Override
		     public void configure(ContentDecorator.ProviderRegistry registry)
		     {
		       // A null registry fails at once; otherwise the cached contributor registers itself
		       // with the given registry.
		       getDecorator().register(Objects.requireNonNull(registry, "registry"));
		     }

		     public RegistryContributor getDecorator()
		     {
		       if (this.decorator == null)
		       {
		         // Created once and then cached, so every configure call reuses the same contributor.
		         this.decorator = (RegistryContributor)createInstance();
		       }

		       return this.decorator;
		     }

		     public String getProvider()
		     {
		       return this.provider;
		     }

		     public boolean isApplyToResource()
		     {
		       return this.applyToResource;
		     }

		     @Override
		     public boolean isDecorating(Object object)
		     {
		       // A null target throws NullPointerException instead of returning false.
		       Objects.requireNonNull(object, "target");

		       // EClass is tested before EObject because an EClass is itself an EObject; testing
		       // it as an EObject would check the Ecore package instead of the class's own
		       // package.
		       if (object instanceof EClass)
		       {
		         return matchesEClass((EClass)object);
		       }

		       if (object instanceof EObject)
		       {
		         return matchesEClass(((EObject)object).eClass());
		       }

		       if (object instanceof Resource)
		       {
		         return isApplyToResource();
		       }

		       // A Class object for Resource or any of its subtypes is handled like a resource
		       // instance.
		       if (object instanceof Class && Resource.class.isAssignableFrom((Class)object))
		       {
		         return isApplyToResource();
		       }

		       return false;
		     }

		     protected boolean matchesEClass(EClass eClass)
		     {
		       // Only the class's own package and its direct supertypes are checked. For class C
		       // in P2 with supertype S in P1, a descriptor listing P1 matches C; a grandparent in
		       // P1 behind an S in P3 would not match.
		       return matchesPackage(eClass) || eClass.getESuperTypes().stream().anyMatch(this::matchesPackage);
		     }

		     protected boolean matchesPackage(EClass eClass) {
		       Objects.requireNonNull(eClass, "eClass");

		       String nsURI = eClass.getEPackage().getNsURI();

		       return this.packageNsURIs.contains(nsURI);
		     }
		   }
}
