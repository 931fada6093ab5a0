package editor.provider;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Stream;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.edit.provider.IChangeNotifier;
import org.eclipse.emf.edit.provider.IEditingDomainItemProvider;
import org.eclipse.emf.edit.provider.INotifyChangedListener;
import org.eclipse.emf.edit.provider.IStructuredItemContentProvider;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;
import org.eclipse.emf.edit.provider.IViewerNotification;

/**
 * Abstract content provider for a notification capable content which is context sensitive.
 */
public abstract class AbstractNotifyingProvider implements ContentDecorator {

  protected IChangeNotifier notifier;

  @Override
  public IChangeNotifier getChangeNotifier() {
    return notifier;
  }

  @Override
  public void setChangeNotifier(IChangeNotifier newNotifier) {
    IChangeNotifier oldNotifier = notifier;
    notifier = newNotifier;
    onNotifierChanged(oldNotifier, newNotifier);
  }

  @Override
  public boolean appliesTo(Object object) {
    // Only EClass and Class objects are matched; any other object is never applicable.
    boolean applies = false;
    if (object instanceof EClass) {
      applies = matchesEClass((EClass) object);
    } else if (object instanceof Class) {
      applies = matchesClass((Class<?>) object);
    }
    return applies;
  }

  @Override
  public Stream<?> decorateElements(Object object, Stream<?> stream) {
    // Delegates to decorateContent, which supplies the actual filtering.
    return decorateContent(object, stream);
  }

  @Override
  public Stream<?> decorateChildren(Object object, Stream<?> stream) {
    return decorateContent(object, stream);
  }

  public abstract Stream<?> decorateContent(Object object, Stream<?> stream);

  @Override
  public Object adjustParent(Object child, Object parent) {
    return resolveParentOrDefault(child, parent);
  }

  public abstract Object resolveParentOrDefault(Object child, Object parent);

  @Override
  public boolean handleNotification(IViewerNotification notification) {
    return filters(notification);
  }

  public boolean filters(IViewerNotification notification) {
    // Notifications are not filtered by default.
    return false;
  }

  @Override
  public void dispose() {
    // nothing to dispose by default
  }

  // Helper Methods
  /**
   * Tells if the specified object has a descriptor for the filtering.
   *
   * @return {@code true}, if an adapter factory is found for the specified object
   */
  protected boolean hasDescriptor(Object object) {
    // True when some adapter factory exists for the object.
    return AdapterUtil.adapterFactoryForObject(object) != null;
  }


  /**
   * Tell if the specific filter implementation matches the specified {@link EClass} to be handled with this decorator.
   */
  protected boolean matchesEClass(EClass eClass) {
    return false;
  }

  /**
   * Tell if the specific filter implementation matches the specified {@link Class} to be handled with this decorator.
   */
  protected boolean matchesClass(Class<?> class_) {
    return false;
  }

  /**
   * Returns the elements of the specified descriptor or decorated item provider.
   *
   * @param descriptorOrItemProvider a descriptor or item provider
   * @param object the context object
   *
   * @return the structured elements of the specified descriptor or item provider
   *
   * @see IStructuredItemContentProvider#getElements(Object)
   */
  protected Collection<?> getStructuredElements(Object descriptorOrItemProvider, Object object) {
    IStructuredItemContentProvider provider = getProvider(descriptorOrItemProvider, object, IStructuredItemContentProvider.class);
    return provider != null ? provider.getElements(object) : Collections.emptyList();
  }

  /**
   * Returns the tree items of the specified descriptor or decorated item provider.
   *
   * @param descriptorOrItemProvider a descriptor or item provider
   * @param object the context object
   *
   * @return the children of the specified tree object
   *
   * @see ITreeItemContentProvider#getChildren(Object)
   */
  protected Collection<?> getTreeChildren(Object descriptorOrItemProvider, Object object) {
    // use an ITreeItemContentProvider if supported
    ITreeItemContentProvider provider = getProvider(descriptorOrItemProvider, object, ITreeItemContentProvider.class);
    // A tree provider is preferred; an editing-domain provider is the fallback.
    if(provider != null) {
      return provider.getChildren(object);
    }

    // try an IEditingDomainItemProvider
    IEditingDomainItemProvider normalProvider = getProvider(descriptorOrItemProvider, object, IEditingDomainItemProvider.class);
    if(normalProvider != null) {
      return normalProvider.getChildren(object);
    }

    // fall-back
    return Collections.emptyList();
  }

  /**
   * Returns the parent of an object by asking for a {@link ITreeItemContentProvider}
   * or else a {@link IEditingDomainItemProvider}.
   * @param descriptorOrItemProvider a descriptor or item provider
   * @param object the context object
   * @return the parent of the object
   */
  protected Object getTreeParent(Object descriptorOrItemProvider, Object object) {
    // use an ITreeItemContentProvider if supported
    ITreeItemContentProvider provider = getProvider(descriptorOrItemProvider, object, ITreeItemContentProvider.class);
    if(provider != null) {
      return provider.getParent(object);
    }

    // try an IEditingDomainItemProvider
    IEditingDomainItemProvider normalProvider = getProvider(descriptorOrItemProvider, object, IEditingDomainItemProvider.class);
    if(normalProvider != null) {
      return normalProvider.getParent(object);
    }

    // fall-back
    return null;
  }

  /**
   * Returns the specified descriptor or create an adapter by dipping into the adapter of an adapter factory.
   *
   * @param descriptorOrFactory
   *          descriptor or adapter factory
   * @param object
   *          context object
   * @param type
   *          type token
   *
   * @return the adapter or descriptor or null, if it cannot be created
   */
  protected <T> T getProvider(Object descriptorOrFactory, Object object, Class<T> type) {
    // An object that already implements the type is used directly, without adapting.
    if(type.isInstance(descriptorOrFactory)) {
      return type.cast(descriptorOrFactory);
    }
    else if(descriptorOrFactory instanceof AdapterFactory) {
      Object result = ((AdapterFactory)descriptorOrFactory).adapt(object, type);
      // Adapters of another type are discarded, so callers get null instead of a wrong cast.
      if(type.isInstance(result)) {
        return type.cast(result);
      }
    }
    return null;
  }

  /**
   * Default implementation for reaction on a notifier change. Calls {@link #onNotifierReplaced()}
   * if the new notifier is not the identical to the previous one.
   * @param oldNotifier old notifier
   * @param newNotifier new notifier
   */
  protected void onNotifierChanged(IChangeNotifier oldNotifier, IChangeNotifier newNotifier) {
    // Identity comparison; setting the same notifier again triggers nothing.
    if(oldNotifier != newNotifier) {
      onNotifierReplaced();
    }
  }

  /**
   * Extension point for reacting on a notifier replacement.
   */
  protected void onNotifierReplaced() {
    // no-op
  }

  /**
   * Notify the notifier about a modification.
   *
   * @param notification
   *          change notification
   */
  protected void fireNotification(Notification notification) {
    // Listeners receive the change directly, otherwise observers of the notifier are informed; a
    // null notifier throws here.
    if(notifier instanceof INotifyChangedListener) {
      ((INotifyChangedListener) notifier).notifyChanged(notification);
    } else {
      notifier.fireNotifyChanged(notification);
    }
  }

}
