/*
 * Tests the decorating adapter factory over EMF's Ecore item providers, with a package holding the
 * class Zebra, the data type Text and the class Ant in that order. Decorators come from the
 * FactoryRegistry that the constructor gives the factory, so whatever a test registers later still
 * affects children(). The registrar filters data types out of a package's children and sorts its
 * classifiers by label. The tests check the decorated children against the undecorated ones, the
 * notifications the decorators let through or raise, the priority order of the registry, the
 * per-tree factory cache, and a decorator that adds path targets under their owner.
 */
package editor.provider;

import static editor.provider.EcoreModel.newClass;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dalvavo.emf.edit.EditExtensionPluginImpl;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage.Literals;
import org.eclipse.emf.ecore.provider.EcoreItemProviderAdapterFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;
import org.eclipse.emf.edit.provider.IViewerNotification;
import org.junit.jupiter.api.Test;

/**
 * J3: content decorators over the Ecore model with EMF's own item providers as the decorated
 * factory.
 */
class ContentDecoratorsTest {

  /**
   * The undecorated factory; the domain also uses it, which is what the cache returns for an
   * unknown tree id.
   */
  final EcoreItemProviderAdapterFactory ecore = new EcoreItemProviderAdapterFactory();
  final AdapterFactoryEditingDomain domain = new AdapterFactoryEditingDomain(ecore, new BasicCommandStack());
  final EPackage pkg = EcoreFactory.eINSTANCE.createEPackage();
  final EClass zebra = newClass("Zebra");
  final EDataType text = EcoreFactory.eINSTANCE.createEDataType();
  final EClass ant = newClass("Ant");
  final FactoryRegistry registry = new FactoryRegistry();
  final DecoratingAdapterFactory factory = new DecoratingAdapterFactory(ecore);

  /** Orders by the item labels, as a model's sorter does. */
  final Comparator<Object> byLabel = new AbstractItemSorter(ecore) {
    @Override
    public Comparator<Object> createComparator(Object object) {
      return getComparator();
    }
  }.createComparator(null);

  ContentDecoratorsTest() {
    text.setName("Text");
    // Gives the undecorated order [zebra, text, ant] that the tests compare against.
    pkg.getEClassifiers().addAll(List.of(zebra, text, ant));
    Resource resource = new ResourceImpl(URI.createURI("test:/model.ecore"));
    resource.getContents().add(pkg);
    domain.getResourceSet().getResources().add(resource);
    factory.setRegistry(registry);
  }

  /**
   * Copies the decorated factory's children so later model changes cannot alter a list a test has
   * already taken.
   */
  List<Object> children(Object object) {
    return List.copyOf(((ITreeItemContentProvider) factory.adapt(object, ITreeItemContentProvider.class)).getChildren(object));
  }

  /** Registers a filter of data types and a sort of the package's classifiers by label. */
  final AbstractFilterRegistrar registrar = new AbstractFilterRegistrar() {
    @Override
    protected Map<EClass, Set<EClass>> getNonNavigableFilters() {
      // Adds EDataType to the classes hidden under an EPackage, which removes text from the
      // package's children.
      return addAllToMapSet(super.getNonNavigableFilters(), Literals.EPACKAGE, Set.of(Literals.EDATA_TYPE));
    }

    @Override
    protected void registerOrders(ContentDecorator.ProviderRegistry registry) {
      registry.insertFactory(SortedContentDecorator.sortedWithChildren(
          Literals.EPACKAGE, Set.of(Literals.ECLASSIFIER), byLabel), RegistrationPhase.ORDER.getPriority());
    }
  };

  @Test
  void decoratorsFilterSortAndRefreshTheParent() {
    registrar.register(registry);
    // The Ecore provider itself is untouched; only the decorated view filters out text and puts
    // Ant before Zebra.
    assertEquals(List.of(zebra, text, ant), ((ITreeItemContentProvider) ecore.adapt(pkg, ITreeItemContentProvider.class)).getChildren(pkg));
    assertEquals(List.of(ant, zebra), children(pkg));

    List<IViewerNotification> seen = new ArrayList<>();
    factory.addListener(n -> seen.add((IViewerNotification) n));
    // Adapting zebra lets the factory see its change; renaming it to Aardvark moves it first and
    // must bring a content refresh of its parent, pkg.
    factory.adapt(zebra, ITreeItemContentProvider.class);
    zebra.setName("Aardvark");
    assertEquals(List.of(zebra, ant), children(pkg));
    assertTrue(seen.stream().anyMatch(n -> n.getElement() == pkg && n.isContentRefresh()));
  }

  @Test
  void filterConsumesNotificationsOnlyOfExcludedChildren() {
    registrar.register(registry);
    // Reading the children first adapts pkg through the decorators.
    children(pkg);
    List<Notification> seen = new ArrayList<>();
    factory.addListener(seen::add);
    factory.adapt(pkg, ITreeItemContentProvider.class);
    // A new data type is a filtered child, so its notification is consumed and none reaches the
    // listener.
    pkg.getEClassifiers().add(EcoreFactory.eINSTANCE.createEDataType());
    assertTrue(seen.isEmpty());
    // A new class is a visible child, so exactly one notification gets through.
    pkg.getEClassifiers().add(newClass("Bee"));
    assertEquals(1, seen.size());
  }

  @Test
  void registryOrdersFactoriesByPriority() {
    ContentDecorator.ContentDecoratorFactory sort = SortedContentDecorator.sortedBy(Literals.EPACKAGE, byLabel);
    ContentDecorator.ContentDecoratorFactory filter = FilteredContentDecorator.excludeEClasses(Literals.EPACKAGE, Set.of());
    ContentDecorator.ContentDecoratorFactory late = FilteredContentDecorator.excludeEClasses(Literals.EPACKAGE, Set.of());
    // Factories are listed by ascending priority; filter and late share 2000 and keep their
    // insertion order.
    assertTrue(registry.insertFactory(sort, 3000));
    assertTrue(registry.insertFactory(filter, 2000));
    assertTrue(registry.insertFactory(late, 2000));
    // Inserting a factory already registered returns false and leaves its priority at 3000, so
    // sort stays last.
    assertFalse(registry.insertFactory(sort, 1000));
    assertEquals(List.of(filter, late, sort), registry.getFactoriesFor(pkg));
    registry.removeAll(List.of(filter, sort));
    assertEquals(List.of(late), registry.getFactoriesFor(pkg));
  }

  @Test
  void cacheKeepsOneDecoratedFactoryPerTreeWhileAttached() {
    // The same domain and tree id give the same decorated factory; an id with no decorators gives
    // the domain's own factory; clearing the resource set's adapters makes the next call build a
    // new one.
    EditExtensionPluginImpl.ensureInitialized();
    // "test.tree" has a contentDecorators extension in the test resources' plugin.xml
    AdapterFactory tree = DecoratedFactoryCache.getDecoratedFactory(domain, "test.tree");
    assertInstanceOf(DecoratingAdapterFactory.class, tree);
    assertSame(tree, DecoratedFactoryCache.getDecoratedFactory(domain, "test.tree"));
    assertSame(ecore, DecoratedFactoryCache.getDecoratedFactory(domain, "no.such.tree"));
    domain.getResourceSet().eAdapters().clear();
    assertNotSame(tree, DecoratedFactoryCache.getDecoratedFactory(domain, "test.tree"));
  }

  @Test
  void pathChildrenDecoratorAddsThePathTargetsUnderTheirOwner() {
    EClass base = newClass("Base");
    pkg.getEClassifiers().add(base);
    ant.getESuperTypes().add(base);
    ObjectPathUtil.forResourceSet(domain.getResourceSet());
    ContentPath superTypes = ContentPath.builder().add(Literals.ECLASS, Literals.ECLASS__ESUPER_TYPES).build();
    // Registered at the ADD phase priority, so the superclass targets are added to the owning
    // class's children.
    registry.insertFactory(PathChildrenDecorator.ofPath(superTypes), AbstractFilterRegistrar.RegistrationPhase.ADD.getPriority());

    // While base is a supertype of ant it is missing from pkg's children and appears last under
    // ant, with ant as its parent.
    assertEquals(List.of(zebra, text, ant), children(pkg));
    assertEquals(base, children(ant).get(children(ant).size() - 1));
    assertEquals(ant, ((ITreeItemContentProvider) factory.adapt(base, ITreeItemContentProvider.class)).getParent(base));

    List<IViewerNotification> seen = new ArrayList<>();
    factory.addListener(n -> seen.add((IViewerNotification) n));
    // Removing the supertype must raise a content refresh of ant for the eSuperTypes feature, and
    // base returns to the end of pkg's children.
    ant.getESuperTypes().clear();
    // EMF's own provider only updates the label for this feature
    assertTrue(seen.stream().anyMatch(n -> n.getElement() == ant && n.isContentRefresh()
        && n.getFeature() == Literals.ECLASS__ESUPER_TYPES));
    assertEquals(List.of(zebra, text, ant, base), children(pkg));
  }
}
