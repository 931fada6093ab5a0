package editor.provider;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;
import java.util.stream.Stream;

import net.dalvavo.emf.common.ecore.EditPolicy;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.edit.provider.IViewerNotification;
import org.eclipse.emf.edit.provider.ViewerNotification;

/**
 * Simple {@link ContentDecorator} implementation providing sorted children and notifying updates.
 */
public class SortedContentDecorator extends AbstractNotifyingProvider {

  /**
   * Sorting using the comparator of the parent's {@link ComparatorProvider}.
   * Label updates of children refresh their tree parent.
   * @param eParentClass The common super type of affected parents
   * @return Creates a {@link SortedDecoratorFactory} factory
   */
  public static ContentDecorator.ContentDecoratorFactory defaultSorting(final EClass eParentClass) {
    // With no child classes given, the parent class also serves as the child class whose label
    // updates trigger a re-sort.
    return withChildClasses(eParentClass, Collections.singleton(
        eParentClass));
  }

  /**
   * Sorting using the comparator of the parent's {@link ComparatorProvider}.
   * Label updates of children refresh their tree parent.
   * @param eParentClass The common super type of affected parents
   * @param eChildClasses One or more likely children to update
   * @return Creates a {@link SortedDecoratorFactory} factory
   */
  public static ContentDecorator.ContentDecoratorFactory withChildClasses(final EClass eParentClass, final Collection<EClass> eChildClasses) {
    return new SortedDecoratorFactory(eParentClass, eChildClasses);
  }

  /**
   * Creates a sorting factory using a comparator.
   * Label updates of children refresh their tree parent.
   * @param eParentClass The common super type of affected parents
   * @param comparator The comparator used for sorting
   * @return Creates a {@link SortedDecoratorFactory} factory
   */
  public static ContentDecorator.ContentDecoratorFactory sortedBy(final EClass eParentClass, final Comparator<Object> comparator) {
    return sortedWithChildren(eParentClass, Collections.singleton(
        eParentClass), comparator);
  }

  /**
   * Creates a sorting factory using a comparator.
   * Label updates of children refresh their tree parent.
   * @param eParentClass The common super type of affected parents
   * @param eChildClasses One or more likely children to update
   * @param comparator The comparator used for sorting
   * @return Creates a {@link SortedDecoratorFactory} factory
   */
  public static ContentDecorator.ContentDecoratorFactory sortedWithChildren(final EClass eParentClass, final Collection<EClass> eChildClasses, final Comparator<Object> comparator) {
    return new SortedDecoratorFactory(eParentClass, eChildClasses, comparator);
  }

  protected final EClass parentClass;
  protected final Collection<EClass> childClasses;
  protected final Comparator<Object> comparator;

  /**
   * Creates a sorted content decorator.
   * The instance listens to label updates and informs the viewer about them.
   * This can be used to trigger resorting a tree view.
   * The comparator is either the given one, or provided by the parent's {@link ComparatorProvider}.
   * @param eParentClass The expected super-type of parent elements
   * @param eChildClasses Any super-type of possible child elements
   * @param comparator An explicit comparator to use
   */
  protected SortedContentDecorator(
      final EClass eParentClass,
      final Collection<EClass> eChildClasses,
      final Comparator<Object> comparator) {
    this.parentClass = eParentClass;
    this.childClasses = eChildClasses;
    this.comparator = comparator;
  }

  @Override
  public boolean matchesEClass(final EClass eClass) {
    if (EditPolicy.isSuperTypeOf(parentClass, eClass)) {
      return true;
    }
    for (EClass child : childClasses) {
      if (EditPolicy.isSuperTypeOf(child, eClass)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Stream<?> decorateContent(final Object object, Stream<?> children) {
    // Children are returned unsorted when no comparator can be found, either explicit or from the
    // provider.
    if (children != null && isSortable(object) && hasDescriptor(object)) {
      Comparator<Object> comparator = resolveComparator(object);
      if (comparator != null) {
        return children.sorted(comparator);
      }
    }
    return children;
  }

  protected Comparator<Object> resolveComparator(final Object object) {
    // An explicit comparator overrides the parent's ComparatorProvider.
    return comparator != null ? comparator : lookupComparator(object);
  }

  protected Comparator<Object> lookupComparator(final Object object) {
    ComparatorProvider provider = getProvider(
        getChangeNotifier(), object, ComparatorProvider.class);
    if (provider != null) {
      return provider.createComparator(object);
    }
    return null;
  }

  protected boolean isSortable(final Object object) {
    return parentClass.isInstance(object);
  }

  protected boolean isChildClassInstance(final Object object) {
    for (EClass child : childClasses) {
      if (child.isInstance(object)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Object resolveParentOrDefault(final Object object, final Object value) {
    return value;
  }

  @Override
  public boolean filters(final IViewerNotification notification) {
    // A child's label change can change its sort position, so a content refresh is fired for its
    // tree parent as well. The original notification still goes through.
    if (notification.isLabelUpdate()) {
      Object element = notification.getElement();
      if (isChildClassInstance(element) && hasDescriptor(element)) {
        Object elementParent = getTreeParent(notifier, element);
        if (elementParent != null) {
          fireNotification(new ViewerNotification(notification, elementParent, true, false));
        }
      }
    }
    return super.filters(notification);
  }

  /**
   * {@link ContentDecorator.ContentDecoratorFactory} implementation creating {@link SortedContentDecorator} instances.
   */
  public static class SortedDecoratorFactory implements ContentDecorator.ContentDecoratorFactory {

    protected final EClass parentClass;
    protected final Collection<EClass> childClasses;
    protected final Comparator<Object> comparator;

    public SortedDecoratorFactory(final EClass eParentClass, final Collection<EClass> eChildClasses) {
      this.parentClass = Objects.requireNonNull(eParentClass, "eParentClass");
      this.childClasses = Objects.requireNonNull(eChildClasses, "eChildClasses");
      // A null comparator tells the decorator to ask the parent's ComparatorProvider each time it
      // sorts.
      this.comparator = null;
    }

    public SortedDecoratorFactory(final EClass eParentClass, final Collection<EClass> eChildClasses, final Comparator<Object> comparator) {
      this.parentClass = Objects.requireNonNull(eParentClass, "eParentClass");
      this.childClasses = Objects.requireNonNull(eChildClasses, "eChildClasses");
      // This constructor requires a comparator; the two-argument constructor is the one for
      // provider-based sorting.
      this.comparator = Objects.requireNonNull(comparator, "comparator");
    }

    @Override
    public ContentDecorator createContentDecorator() {
      return new SortedContentDecorator(parentClass, childClasses, comparator);
    }

  }

}
