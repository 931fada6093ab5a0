/*
 * Tests the library's item providers against Ecore models, using a composed adapter factory that
 * puts the resource adapter factory ahead of EMF's Ecore one. Resource and resource set providers
 * must list their children, accept add, move and remove commands, and refuse elements of the wrong
 * kind. ClassProvider, derived from the extended element provider, adds a name descriptor and the
 * structural-features child feature. Tests check its children, descriptors, default property,
 * value normalisation and copy targets. Further tests cover children shown under the target of an
 * annotated reference, decorators and property sources forwarding to EMF providers, and the edit
 * adapter factory choosing adapters by clipped class.
 */
package editor.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dalvavo.emf.edit.ClippedFragment;
import net.dalvavo.emf.edit.ClippedReference;
import net.dalvavo.emf.edit.EditFactory;
import net.dalvavo.emf.edit.EditPackage;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.provider.EcoreEditPlugin;
import org.eclipse.emf.ecore.provider.EcoreItemProviderAdapterFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.EMFEditPlugin;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.command.MoveCommand;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.IEditingDomainItemProvider;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;
import org.eclipse.emf.edit.provider.IViewerNotification;
import org.eclipse.emf.edit.provider.ItemProviderAdapter;
import org.junit.jupiter.api.Test;

/**
 * J4: the library's item providers over the Ecore model with EMF's own item providers.
 */
class ItemProvidersTest {

  /**
   * Each test instance starts with one resource holding package first. Package second is created
   * but stays unattached until a test adds it.
   */
  final ResourceSet resourceSet = new ResourceSetImpl();
  final Resource resource = new ResourceImpl(URI.createURI("test:/model.ecore"));
  final EPackage first = pkg("first");
  final EPackage second = pkg("second");
  /**
   * The resource adapter factory comes first and answers for resources and resource sets, as the
   * instance checks in the first test expect.
   */
  final ComposedAdapterFactory factory = new ComposedAdapterFactory(new AdapterFactory[] {
      new ResourceAdapterFactory(), new EcoreItemProviderAdapterFactory() });
  /**
   * A basic command stack gives plain execute and undo, with no transactions.
   */
  final AdapterFactoryEditingDomain domain =
      new AdapterFactoryEditingDomain(factory, new BasicCommandStack(), resourceSet);

  ItemProvidersTest() {
    resourceSet.getResources().add(resource);
    resource.getContents().add(first);
  }

  static EPackage pkg(String name) {
    EPackage p = EcoreFactory.eINSTANCE.createEPackage();
    p.setName(name);
    return p;
  }

  /**
   * Asserting canExecute first makes a refused command fail the test. The stack would otherwise
   * skip it silently.
   */
  void execute(Command command) {
    assertTrue(command.canExecute());
    domain.getCommandStack().execute(command);
  }

  @Test
  void resourceAndResourceSetProvidersReportChildrenAndEditTheirContents() {
    ITreeItemContentProvider setProvider = (ITreeItemContentProvider) factory.adapt(resourceSet, ITreeItemContentProvider.class);
    ITreeItemContentProvider resourceProvider = (ITreeItemContentProvider) factory.adapt(resource, ITreeItemContentProvider.class);
    assertInstanceOf(ResourceSetEditProvider.class, setProvider);
    assertInstanceOf(ResourceEditProvider.class, resourceProvider);
    assertEquals(List.of(resource), List.copyOf(setProvider.getChildren(resourceSet)));
    assertEquals(List.of(first), List.copyOf(resourceProvider.getChildren(resource)));

    // No feature is given, and the add goes into the resource's contents, as the next assertion
    // shows.
    execute(AddCommand.create(domain, resource, null, List.of(second)));
    assertEquals(List.of(first, second), resource.getContents());
    execute(MoveCommand.create(domain, resource, null, second, 0));
    assertEquals(List.of(second, first), resource.getContents());
    execute(RemoveCommand.create(domain, resource, null, List.of(first)));
    assertEquals(List.of(second), resource.getContents());
    // Undo reverses only the last command, the remove, so first returns at its former index 1.
    domain.getCommandStack().undo();
    assertEquals(List.of(second, first), resource.getContents());

    // The same commands apply one level up, with resources as the elements of the resource set.
    Resource other = new ResourceImpl(URI.createURI("test:/other.ecore"));
    execute(AddCommand.create(domain, resourceSet, null, List.of(other)));
    execute(MoveCommand.create(domain, resourceSet, null, other, 0));
    assertEquals(List.of(other, resource), resourceSet.getResources());
    execute(RemoveCommand.create(domain, resourceSet, null, List.of(resource)));
    assertEquals(List.of(other), resourceSet.getResources());
  }

  @Test
  void resourceCommandsRefuseElementsOfTheWrongKind() {
    // A string in the collection, or a package added straight to the resource set, makes the add
    // unexecutable.
    assertFalse(AddCommand.create(domain, resource, null, List.of(first, "text")).canExecute());
    assertFalse(AddCommand.create(domain, resourceSet, null, List.of(first)).canExecute());
  }

  /** A provider for EClass derived as a model's generated providers are. */
  static class ClassProvider extends ExtendedModelElementItemProvider
      implements IEditingDomainItemProvider, ITreeItemContentProvider, IItemLabelProvider, IItemPropertySource {
    ClassProvider(AdapterFactory factory) {
      super(factory);
    }

    @Override
    public List<IItemPropertyDescriptor> getPropertyDescriptors(Object object) {
      // The descriptors are built once. The super call fills the inherited list, which is then
      // extended with a name descriptor, and the field caches it for later calls.
      if (itemPropertyDescriptors == null) {
        super.getPropertyDescriptors(object);
        // The name descriptor is settable and single-line, with unsorted choices and no image,
        // category or filter flags.
        itemPropertyDescriptors.add(createItemPropertyDescriptor(getRootAdapterFactory(), getResourceLocator(),
            "Name", "The name", EcorePackage.Literals.ENAMED_ELEMENT__NAME, true, false, false, null, null, null));
      }
      return itemPropertyDescriptors;
    }

    @Override
    protected Collection<? extends EStructuralFeature> getChildrenFeatures(Object object) {
      // Same lazy pattern: the inherited child features come first, which is why annotations
      // appear before structural features in getChildren.
      if (childrenFeatures == null) {
        super.getChildrenFeatures(object);
        childrenFeatures.add(EcorePackage.Literals.ECLASS__ESTRUCTURAL_FEATURES);
      }
      return childrenFeatures;
    }

    @Override
    public ResourceLocator getResourceLocator() {
      // Strings and images for this provider come from Ecore's own edit plugin.
      return EcoreEditPlugin.INSTANCE;
    }

    @Override
    protected EStructuralFeature getNameFeature() {
      return EcorePackage.Literals.ENAMED_ELEMENT__NAME;
    }
  }

  static class ClassProviderFactory extends EcoreItemProviderAdapterFactory {
    {
      // Adding PatternMatcher to the supported types lets adapt requests for that type reach this
      // factory's adapters.
      supportedTypes.add(PatternMatcher.class);
    }

    @Override
    public Adapter createEClassAdapter() {
      // Every EClass gets the test's ClassProvider in place of Ecore's generated one.
      return new ClassProvider(this);
    }
  }

  @Test
  void extendedProviderReportsChildrenAndPropertyDescriptors() {
    // The providers are adapted directly from this factory, outside any editing domain or command
    // stack.
    AdapterFactory classFactory = new ClassProviderFactory();
    EClass person = EcoreModel.newClass("Person");
    EAnnotation note = EcoreFactory.eINSTANCE.createEAnnotation();
    EAttribute name = EcoreFactory.eINSTANCE.createEAttribute();
    person.getEAnnotations().add(note);
    person.getEStructuralFeatures().add(name);

    ITreeItemContentProvider tree = (ITreeItemContentProvider) classFactory.adapt(person, ITreeItemContentProvider.class);
    assertInstanceOf(ClassProvider.class, tree);
    // Annotations precede structural features because the inherited child features are added
    // first.
    assertEquals(List.of(note, name), List.copyOf(tree.getChildren(person)));

    IItemPropertySource source = (IItemPropertySource) classFactory.adapt(person, IItemPropertySource.class);
    List<IItemPropertyDescriptor> descriptors = source.getPropertyDescriptors(person);
    // There are two descriptors: the inherited extension descriptor first, then the name
    // descriptor added by getPropertyDescriptors.
    assertEquals(2, descriptors.size());
    assertInstanceOf(ExtensionPropertyDescriptor.class, descriptors.get(0));
    // the extension's definition, from EMF's reflective provider of the extension
    assertEquals("Definition", descriptors.get(0).getDisplayName(person));
    IItemPropertyDescriptor descriptor = descriptors.get(1);
    assertInstanceOf(CustomPropertyDescriptor.class, descriptor);
    assertEquals(EcorePackage.Literals.ENAMED_ELEMENT__NAME, descriptor.getFeature(person));
    // the name is the default property, as property sheets and tree cell editors ask for it
    assertEquals(EcorePackage.Literals.ENAMED_ELEMENT__NAME,
        ((PropertyItem) new PropertySourceAdapter(null, person, source).getDefaultProperty()).getFeature());
    // The CR LF pair becomes a single space when the value is set through the custom descriptor.
    descriptor.setPropertyValue(person, "Big\r\nPerson");
    assertEquals("Big Person", person.getName());

    // an object of another resource set is no copy target in the domain
    Resource elsewhere = new ResourceImpl(URI.createURI("test:/elsewhere.ecore"));
    // Putting the resource in a separate resource set places its class outside the domain's set,
    // so no copy target is resolved.
    new ResourceSetImpl().getResources().add(elsewhere);
    elsewhere.getContents().add(EcoreModel.newClass("Foreign"));
    assertNull(((ClassProvider) tree).resolveCopyTarget(domain, null, person, elsewhere.getContents().get(0)));
  }

  @Test
  void parentAnnotatedReferenceMovesChildrenUnderItsTarget() {
    EClass node = Boxes.eClass(pkg("nodes"), "Node");
    EReference owner = Boxes.reference(node, "owner", node, false, 1);
    // The annotation whose source is the parent key is what marks owner as naming a node's tree
    // parent.
    owner.getEAnnotations().add(EcoreFactory.eINSTANCE.createEAnnotation());
    owner.getEAnnotations().get(0).setSource(ParentReferenceCache.PARENT_ANNOTATION_KEY);
    EObject a = EcoreUtil.create(node), b = EcoreUtil.create(node), c = EcoreUtil.create(node);
    // Clearing first leaves a, b and c as the only roots, in that order.
    resource.getContents().clear();
    resource.getContents().addAll(List.of(a, b, c));
    // c names a as its owner, so it should be shown under a and not at the resource level.
    c.eSet(owner, a);
    // A cross-reference adapter on the resource set indexes the owner references before any
    // provider is asked.
    resourceSet.eAdapters().add(new ECrossReferenceAdapter());
    ComposedAdapterFactory nodes = Boxes.nodeProviders();

    // c is left out at the resource level because its owner reference places it under a.
    assertEquals(List.of(a, b), List.copyOf(((ITreeItemContentProvider) nodes.adapt(resource, ITreeItemContentProvider.class)).getChildren(resource)));
    ITreeItemContentProvider provider = (ITreeItemContentProvider) nodes.adapt(c, ITreeItemContentProvider.class);
    assertEquals(a, provider.getParent(c));
    assertEquals(List.of(c), List.copyOf(provider.getChildren(a)));

    List<Object> refreshed = new ArrayList<>();
    // Each viewer notification's element is recorded to see which tree nodes get refreshed.
    nodes.addListener(n -> refreshed.add(((IViewerNotification) n).getElement()));
    c.eSet(owner, b);
    // Moving c from a to b refreshes the old parent and then the new one.
    assertEquals(List.of(a, b), refreshed);
  }

  @Test
  void delegatingDecoratorsAndPropertySourcesForwardToEmfProviders() {
    EcoreItemProviderAdapterFactory ecore = new EcoreItemProviderAdapterFactory();
    EClass person = EcoreFactory.eINSTANCE.createEClass();
    EAttribute name = EcoreFactory.eINSTANCE.createEAttribute();
    person.getEStructuralFeatures().add(name);
    ItemProviderAdapter emf = (ItemProviderAdapter) ecore.adapt(person, IItemPropertySource.class);
    // The decorator wraps Ecore's provider for person and must return the same children, strings,
    // descriptors and commands as that provider.
    DelegatingItemDecorator decorator = new DelegatingItemDecorator(ecore, emf);
    assertEquals(List.of(name), List.copyOf(decorator.getChildren(person)));
    // the key is in both providers' resources, and the decorator's own string wins
    Object[] args = {"A", "b", "C"};
    assertEquals(EMFEditPlugin.INSTANCE.getString("_UI_CreateChild_description", args),
        decorator.getString("_UI_CreateChild_description", args, true));
    List<IItemPropertyDescriptor> own = emf.getPropertyDescriptors(person);
    // The decorator may add descriptors of its own, but its list must start with exactly the EMF
    // provider's list.
    assertEquals(own, decorator.getPropertyDescriptors(person).subList(0, own.size()));
    // A remove created through the decorator runs on the domain and empties person's features.
    execute(decorator.createCommand(person, domain, RemoveCommand.class, new CommandParameter(person, null, List.of(name))));
    assertTrue(person.getEStructuralFeatures().isEmpty());

    // Overriding the hook trims each property source to the first descriptor of the wrapped
    // provider.
    PropertySourceAdapterFactory sources = new PropertySourceAdapterFactory(ecore) {
      @Override
      protected List<IItemPropertyDescriptor> getPropertyDescriptors(IItemPropertySource source, Object object) {
        return source.getPropertyDescriptors(object).subList(0, 1);
      }
    };
    IItemPropertySource source = (IItemPropertySource) sources.adapt(person, IItemPropertySource.class);
    // Property source requests get a new adapter wrapping EMF's provider. Other types, such as the
    // tree content provider, come back as EMF's own adapter.
    assertNotSame(emf, source);
    assertEquals(own.subList(0, 1), source.getPropertyDescriptors(person));
    assertSame(emf, sources.adapt(person, ITreeItemContentProvider.class));
  }

  @Test
  void editAdapterFactoryCreatesAdaptersByClippedClass() {
    // Plain adapters act as markers, so each adapt result can be matched to the factory method
    // that made it.
    Adapter forFragment = new AdapterImpl(), forReference = new AdapterImpl();
    EditAdapterFactory editFactory = new EditAdapterFactory() {
      @Override
      public Adapter createFragmentAdapter() {
        return forFragment;
      }

      @Override
      public Adapter createReferenceAdapter() {
        return forReference;
      }
    };
    ClippedFragment fragment = EditFactory.FACTORY.createClippedFragment();
    ClippedReference reference = EditFactory.FACTORY.createClippedReference();
    assertTrue(editFactory.isFactoryForType(fragment));
    // Even with EditPackage as the type, fragments get the fragment adapter and references get the
    // reference adapter.
    assertSame(forFragment, editFactory.adapt(fragment, EditPackage.eINSTANCE));
    assertSame(forReference, editFactory.adapt(reference, EditPackage.eINSTANCE));
  }
}
