package editor.provider;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.dalvavo.emf.common.ecore.EditPolicy;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.provider.IViewerNotification;

/**
 * Content decorator which filters object content using a predicate.
 * Objects which are excluded by the predicate are removed from their parents and the viewer content.
 * Does not affect other objects.
 */
public class FilteredContentDecorator extends AbstractNotifyingProvider {

  /**
   * Builds a filter which excludes objects matching the given predicate,
   * but only within an instance of the given {@link EClass}.
   *
   * @param targetClass The specific {@link EClass} within which objects shall be filtered
   * @param featureClass The given {@link Class} as filtered object type, used before invoking the predicate
   * @param predicate The filter {@link Predicate} as negative: only accepted objects will be excluded.
   * @return A {@link ContentDecorator.ContentDecoratorFactory} creating {@link FilteredContentDecorator}
   * @param <T> Type of filtered objects
   */
  public static <T> ContentDecorator.ContentDecoratorFactory excludeMatching(final EClass targetClass, final Class<T> featureClass, final Predicate<T> predicate) {
    // The predicate keeps children, so negating the match makes matching objects the ones dropped.
    return new FilteredDecoratorFactory(targetClass, matching(featureClass, predicate).negate());
  }

  /**
   * Builds a filter which excludes objects in the listed {@link EObject#eClass() EClasses},
   * but only within an instance of the given {@link EClass}.
   * Note that it uses exactly the listed classes, and does not consider hierarchy classes.
   *
   * @param targetClass The specific {@link EClass} within which objects shall be filtered
   * @param featureClasses A set of {@link EClass} classes to exclude
   * @return A {@link ContentDecorator.ContentDecoratorFactory} creating {@link FilteredContentDecorator}
   */
  public static <T> ContentDecorator.ContentDecoratorFactory excludeEClasses(final EClass targetClass, final Collection<EClass> featureClasses) {
    return new FilteredDecoratorFactory(targetClass, eClassIn(featureClasses).negate());
  }

  /**
   * Builds a filter which excludes instances of the listed {@link EClass EClasses},
   * but only within an instance of the given {@link EClass}.
   * Note that it uses hierarchy classes using {@link EClass#isInstance}.
   *
   * @param targetClass The specific {@link EClass} within which objects shall be filtered
   * @param featureClasses A set of {@link EClass} classes to exclude
   * @return A {@link ContentDecorator.ContentDecoratorFactory} creating {@link FilteredContentDecorator}
   */
  public static <T> ContentDecorator.ContentDecoratorFactory excludeInstancesOf(final EClass targetClass, final Collection<EClass> featureClasses) {
    return new FilteredDecoratorFactory(targetClass, instanceOfAny(featureClasses).negate());
  }

  /**
   * Builds a filter which includes objects matching the given predicate,
   * but only within an instance of the given {@link EClass}.
   *
   * @param targetClass The specific {@link EClass} within which objects shall be filtered
   * @param featureClass The given {@link Class} as filtered object type, used before invoking the predicate
   * @param predicate The filter {@link Predicate}: only accepted objects are kept.
   * @return A {@link ContentDecorator.ContentDecoratorFactory} creating {@link FilteredContentDecorator}
   * @param <T> Type of filtered objects
   */
  public static <T> ContentDecorator.ContentDecoratorFactory includeMatching(final EClass targetClass, final Class<T> featureClass, final Predicate<T> predicate) {
    return new FilteredDecoratorFactory(targetClass, matching(featureClass, predicate));
  }

  /**
   * Builds a filter which includes objects in the listed {@link EObject#eClass() EClasses},
   * but only within an instance of the given {@link EClass}.
   * Note that it uses exactly the listed classes, and does not consider hierarchy classes.
   *
   * @param targetClass The specific {@link EClass} within which objects shall be filtered
   * @param featureClasses A set of {@link EClass} classes to included
   * @return A {@link ContentDecorator.ContentDecoratorFactory} creating {@link FilteredContentDecorator}
   */
  public static <T> ContentDecorator.ContentDecoratorFactory includeEClasses(final EClass targetClass, final Collection<EClass> featureClasses) {
    return new FilteredDecoratorFactory(targetClass, eClassIn(featureClasses));
  }

  /**
   * Builds a filter which includes instances of the listed {@link EClass EClasses},
   * but only within an instance of the given {@link EClass}.
   * Note that it uses hierarchy classes using {@link EClass#isInstance}.
   *
   * @param targetClass The specific {@link EClass} within which objects shall be filtered
   * @param featureClasses A set of {@link EClass} classes to included
   * @return A {@link ContentDecorator.ContentDecoratorFactory} creating {@link FilteredContentDecorator}
   */
  public static <T> ContentDecorator.ContentDecoratorFactory includeInstancesOf(final EClass targetClass, final Collection<EClass> featureClasses) {
    return new FilteredDecoratorFactory(targetClass, instanceOfAny(featureClasses));
  }

  static <T> Predicate<Object> matching(final Class<T> featureClass, final Predicate<T> predicate) {
    // Objects not of featureClass never match, so the predicate is never called with an object of
    // the wrong type.
    return o -> featureClass.isInstance(o) && predicate.test(featureClass.cast(o));
  }

  static Predicate<Object> eClassIn(final Collection<EClass> featureClasses) {
    // Compares exact EClass identity; subclasses of a listed class do not match, and non-EObjects
    // never match.
    return o -> o instanceof EObject && featureClasses.contains(((EObject) o).eClass());
  }

  static Predicate<Object> instanceOfAny(final Collection<EClass> featureClasses) {
    // An empty collection matches nothing, so include filters would drop every child and exclude
    // filters would keep every child.
    return o -> featureClasses.stream().anyMatch(c -> c.isInstance(o));
  }

  protected final EClass eClass;
  protected final Predicate<Object> predicate;

  protected FilteredContentDecorator(final EClass eClass, final Predicate<Object> predicate) {
    this.eClass = eClass;
    this.predicate = predicate;
  }

  @Override
  public boolean matchesEClass(final EClass eClass) {
    // Matches the target class and its subtypes, and not the filtered child types.
    return EditPolicy.isSuperTypeOf(this.eClass, eClass);
  }

  @Override
  public Stream<?> decorateContent(final Object object, Stream<?> children) {
    // Children are filtered only for instances of the target class that have an item provider; all
    // other content passes through unchanged.
    if (children != null && eClass.isInstance(object) && hasDescriptor(object)) {
      children = children.filter(predicate);
    }
    return children;
  }

  @Override
  public Object resolveParentOrDefault(final Object object, final Object value) {
    return value;
  }

  @Override
  public boolean filters(IViewerNotification notification) {
    if (notification.isContentRefresh()) {
      // A content refresh is suppressed only when every affected object is excluded, so the viewer
      // never refreshes for changes it cannot display.
      switch (notification.getEventType()) {
      case Notification.ADD:
        return isExcluded(notification.getNewValue());
      case Notification.REMOVE:
        return isExcluded(notification.getOldValue());
      case Notification.ADD_MANY:
        for (Object added : (Collection<?>) notification.getNewValue()) {
          // One visible object among the added ones is enough to keep the notification.
          if (!isExcluded(added)) {
            return false;
          }
        }
        return true;
      case Notification.REMOVE_MANY:
        for (Object removed : (Collection<?>) notification.getOldValue()) {
          if (!isExcluded(removed)) {
            return false;
          }
        }
        return true;
      }
    }
    return super.filters(notification);
  }

  private boolean isExcluded(final Object object) {
    // Objects without a descriptor are never treated as excluded, so notifications about them pass
    // through.
    return hasDescriptor(object) && !predicate.test(object);
  }

  /**
   * {@link ContentDecorator.ContentDecoratorFactory} implementation creating {@link FilteredContentDecorator} instances.
   */
  public static class FilteredDecoratorFactory implements ContentDecorator.ContentDecoratorFactory {

    protected final EClass eClass;
    protected final Predicate<Object> predicate;

    public FilteredDecoratorFactory(final EClass eClass, final Predicate<Object> predicate) {
      // Both values are checked here, so the decorator constructor can rely on them being
      // non-null.
      Objects.requireNonNull(eClass, "eClass");
      Objects.requireNonNull(predicate, "predicate");
      this.eClass = eClass;
      this.predicate = predicate;
    }

    @Override
    public ContentDecorator createContentDecorator() {
      return new FilteredContentDecorator(eClass, predicate);
    }

  }

}
