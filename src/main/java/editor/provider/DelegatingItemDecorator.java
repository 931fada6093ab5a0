/*
 * Wraps an existing ItemProviderAdapter and forwards nearly every item-provider call to it, adding
 * the extra behaviour of ExtendedModelElementItemProvider on top. Change notifications reach the
 * wrapped adapter first and then the superclass's own delegate field, reached as super.delegate
 * because this class's field of the same name hides it. Children and parent are computed by the
 * wrapped adapter, then passed to super.delegate for resolving. Localized strings come from this
 * class's resources first and from the wrapped adapter only as a fallback. Protected
 * ItemProviderAdapter hooks are invoked reflectively through Method handles looked up once, when
 * the class is initialized.
 */
package editor.provider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.List;
import java.util.MissingResourceException;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.command.CopyCommand;
import org.eclipse.emf.edit.command.CreateChildCommand;
import org.eclipse.emf.edit.command.CreateCopyCommand;
import org.eclipse.emf.edit.command.InitializeCopyCommand;
import org.eclipse.emf.edit.command.MoveCommand;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.emf.edit.command.ReplaceCommand;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.INotifyChangedListener;
import org.eclipse.emf.edit.provider.ItemProviderAdapter;

/**
 * Item provider forwarding to an {@link ItemProviderAdapter} delegate.
 */
public class DelegatingItemDecorator extends ExtendedModelElementItemProvider {

  /**
   * The wrapped adapter; it hides the superclass field named delegate, so a bare delegate in this
   * class always means this one.
   */
  protected ItemProviderAdapter delegate;

  /**
   * No null check here, so a null delegate only fails at the first forwarded call.
   */
  protected DelegatingItemDecorator(AdapterFactory factory, ItemProviderAdapter delegate) {
    super(factory);
    this.delegate = delegate;
  }

  @Override
  public void notifyChanged(Notification notification) {
    // The wrapped adapter handles the notification first, so super.delegate is passed this
    // decorator and sees the adapter's already updated state.
    delegate.notifyChanged(notification);

    super.delegate.notifyChanged(this, notification);
  }

  @Override
  public void setTarget(Notifier target) {
    // Only the wrapped adapter gets the target; the superclass setTarget is not called, so this
    // decorator's own target field is not set by this method.
    delegate.setTarget(target);
  }

  @Override
  public void unsetTarget(Notifier target) {
    delegate.unsetTarget(target);
  }

  @Override
  public boolean isAdapterForType(Object type) {
    return delegate.isAdapterForType(type);
  }

  @Override
  public void fireNotifyChanged(Notification notification) {
    delegate.fireNotifyChanged(notification);
  }

  @Override
  public void addListener(INotifyChangedListener notifyChangedListener) {
    // Listeners are registered on the wrapped adapter, so they receive both fireNotifyChanged
    // calls forwarded from here and the adapter's own notifications.
    delegate.addListener(notifyChangedListener);
  }

  @Override
  public void removeListener(INotifyChangedListener notifyChangedListener) {
    delegate.removeListener(notifyChangedListener);
  }

  @Override
  public void dispose() {
    delegate.dispose();
  }

  @Override
  public Collection<?> getCreateChildResult(Object child) {
    return delegate.getCreateChildResult(child);
  }

  @Override
  public String getCreateChildText(Object owner, Object feature, Object child, Collection<?> selection) {
    return delegate.getCreateChildText(owner, feature, child, selection);
  }

  @Override
  public String getCreateChildDescription(Object owner, Object feature, Object child, Collection<?> selection) {
    return delegate.getCreateChildDescription(owner, feature, child, selection);
  }

  @Override
  public String getCreateChildToolTipText(Object owner, Object feature, Object child, Collection<?> selection) {
    return delegate.getCreateChildToolTipText(owner, feature, child, selection);
  }

  @Override
  public Object getCreateChildImage(Object owner, Object feature, Object child, Collection<?> selection) {
    return delegate.getCreateChildImage(owner, feature, child, selection);
  }

  @Override
  public URL getBaseURL() {
    return delegate.getBaseURL();
  }

  @Override
  public Object getImage(String key) {
    return delegate.getImage(key);
  }

  @Override
  public String getString(String key) {
    // A key missing from both bundles surfaces as the wrapped adapter's MissingResourceException,
    // not as this class's.
    try {
      return super.getString(key);
    } catch (MissingResourceException e) {
      return delegate.getString(key);
    }
  }

  @Override
  public String getString(String key, boolean translate) {
    try {
      return super.getString(key, translate);
    } catch (MissingResourceException e) {
      return delegate.getString(key, translate);
    }
  }

  @Override
  public String getString(String key, Object[] args) {
    try {
      return super.getString(key, args);
    } catch (MissingResourceException e) {
      return delegate.getString(key, args);
    }
  }

  @Override
  public String getString(String key, Object[] args, boolean translate) {
    try {
      return super.getString(key, args, translate);
    } catch (MissingResourceException e) {
      return delegate.getString(key, args, translate);
    }
  }

  @Override
  public Collection<?> getChildren(Object object) {
    Collection<?> base = delegate.getChildren(object);
    // The wrapped adapter's children are only a starting point; super.delegate may add, drop or
    // reorder them.
    return super.delegate.resolveChildren(this, object, base);
  }

  @Override
  public Object getParent(Object object) {
    Object base = delegate.getParent(object);
    // The wrapped adapter's parent is passed as the fallback value when no other parent is
    // resolved.
    return super.delegate.getFeatureValueOr(this, object, base);
  }

  @Override
  public Collection<?> getNewChildDescriptors(Object object, EditingDomain domain, Object sibling) {
    return delegate.getNewChildDescriptors(object, domain, sibling);
  }

  @Override
  public boolean hasChildren(Object object) {
    return delegate.hasChildren(object);
  }

  @Override
  public String getText(Object object) {
    return delegate.getText(object);
  }

  @Override
  public Object getImage(Object object) {
    return delegate.getImage(object);
  }

  @Override
  public List<IItemPropertyDescriptor> getPropertyDescriptors(Object object) {
    // Built only once: the super call must leave itemPropertyDescriptors non-null, because
    // addPropertyDescriptors adds to it directly; later calls return the cached list.
    if (itemPropertyDescriptors == null) {
      super.getPropertyDescriptors(object);
      /* Insert the delegate's descriptors in front of the base descriptors. */
      addPropertyDescriptors(object);
    }
    return itemPropertyDescriptors;
  }

  @Override
  public Object getEditableValue(Object object) {
    return delegate.getEditableValue(object);
  }

  @Override
  public Object getForeground(Object object) {
    return delegate.getForeground(object);
  }

  @Override
  public Object getBackground(Object object) {
    return delegate.getBackground(object);
  }

  @Override
  public Object getFont(Object object) {
    return delegate.getFont(object);
  }

  protected void addPropertyDescriptors(Object object) {
    // Inserting at index 0 puts the wrapped adapter's descriptors first, e.g. base [a, b] and
    // delegate [x] give [x, a, b].
    itemPropertyDescriptors.addAll(0, delegate.getPropertyDescriptors(object));
  }

  @Override
  protected Collection<? extends EStructuralFeature> getChildrenFeatures(Object object) {
    if (childrenFeatures == null) {
      // Cached in this decorator's own childrenFeatures field, so the wrapped adapter is asked
      // only once.
      childrenFeatures = invokeDelegate(getChildrenFeaturesMethod, object);
    }
    return childrenFeatures;
  }

  /**
   * If the lookup fails, class initialization fails with the WrappedException from lookupMethod.
   */
  private static final Method getChildrenFeaturesMethod = lookupMethod("getChildrenFeatures", Object.class);

  protected ChildrenStore getChildrenStore(Object object) {
    return invokeDelegate(getChildrenStoreMethod, object);
  }

  private static final Method getChildrenStoreMethod = lookupMethod("getChildrenStore", Object.class);

  protected ChildrenStore createChildrenStore(Object object) {
    return invokeDelegate(createChildrenStoreMethod, object);
  }

  private static final Method createChildrenStoreMethod = lookupMethod("createChildrenStore", Object.class);

  protected void updateChildren(Notification notification) {
    invokeDelegate(updateChildrenMethod, notification);
  }

  private static final Method updateChildrenMethod = lookupMethod("updateChildren", Notification.class);

  protected Command createSetCommand(EditingDomain domain, EObject owner, EStructuralFeature feature, Object value, int index) {
    // NO_INDEX routes to the overload whose CommandParameter carries no index; any other value is
    // kept in the parameter.
    if (index == CommandParameter.NO_INDEX) {
      return createSetCommand(domain, owner, feature, value);
    } else {
      CommandParameter parameter = new CommandParameter(owner, feature, value, index);
      // Going through the wrapped adapter's createCommand lets its own command overrides apply.
      return delegate.createCommand(owner, domain, SetCommand.class, parameter);
    }
  }

  protected Command createSetCommand(EditingDomain domain, EObject owner, EStructuralFeature feature, Object value) {
    CommandParameter parameter = new CommandParameter(owner, feature, value);
    return delegate.createCommand(owner, domain, SetCommand.class, parameter);
  }

  @Override
  protected Command createCreateCopyCommand(EditingDomain domain, EObject owner, CopyCommand.Helper helper) {
    // The feature is null and the copy helper travels as the parameter value.
    CommandParameter parameter = new CommandParameter(owner, null, helper);
    return delegate.createCommand(owner, domain, CreateCopyCommand.class, parameter);
  }

  @Override
  protected Command createInitializeCopyCommand(EditingDomain domain, EObject owner, CopyCommand.Helper helper) {
    CommandParameter parameter = new CommandParameter(owner, null, helper);
    Command command = delegate.createCommand(owner, domain, InitializeCopyCommand.class, parameter);
    // copy references
    if (command != null && command.getClass() == InitializeCopyCommand.class) {
      InitializeCopyCommand initializeCommand = (InitializeCopyCommand) command;
      return new InitializeReferencesCopyCommand(initializeCommand.getDomain(), initializeCommand.getOwner(), initializeCommand.getCopyHelper());
    }
    return command;
  }

  protected Command createRemoveCommand(EditingDomain domain, EObject owner, EStructuralFeature feature, Collection<?> collection) {
    CommandParameter parameter = new CommandParameter(owner, feature, collection);
    return delegate.createCommand(owner, domain, RemoveCommand.class, parameter);
  }

  protected Command createReplaceCommand(EditingDomain domain, EObject owner, EStructuralFeature feature, EObject value, Collection<?> collection) {
    CommandParameter parameter = new CommandParameter(owner, feature, value, collection);
    return delegate.createCommand(owner, domain, ReplaceCommand.class, parameter);
  }

  @Override
  protected Command createAddCommand(EditingDomain domain, EObject owner, EStructuralFeature feature, Collection<?> collection, int index) {
    CommandParameter parameter = new CommandParameter(owner, feature, collection, index);
    return delegate.createCommand(owner, domain, AddCommand.class, parameter);
  }

  protected Command createMoveCommand(EditingDomain domain, EObject owner, EStructuralFeature feature, Object value, int index) {
    CommandParameter parameter = new CommandParameter(owner, feature, value, index);
    return delegate.createCommand(owner, domain, MoveCommand.class, parameter);
  }

  protected Command createDragAndDropCommand(EditingDomain domain, Object owner, float location, int operations, int operation, Collection<?> collection) {
    // The float and int arguments are boxed for the varargs call, and Method.invoke unboxes them
    // for the primitive parameter types.
    return invokeDelegate(createDragAndDropMethod, domain, owner, location, operations, operation, collection);
  }

  /**
   * The two createDragAndDropCommand overloads differ only in the owner type, so lookup by exact
   * parameter types picks each one.
   */
  private static final Method createDragAndDropMethod = lookupMethod("createDragAndDropCommand", EditingDomain.class, Object.class, Float.TYPE, Integer.TYPE, Integer.TYPE, Collection.class);

  protected Command createDragAndDropCommand(EditingDomain domain, ResourceSet owner, float location, int operations, int operation, Collection<URI> collection) {
    return invokeDelegate(createDragAndDropResourceSetMethod, domain, owner, location, operations, operation, collection);
  }

  private static final Method createDragAndDropResourceSetMethod = lookupMethod("createDragAndDropCommand", EditingDomain.class, ResourceSet.class, Float.TYPE, Integer.TYPE, Integer.TYPE, Collection.class);

  protected Command createCreateChildCommand(EditingDomain domain, EObject owner, EStructuralFeature feature, Object value, int index, Collection<?> collection) {
    CommandParameter childParameter = new CommandParameter(owner, feature, value, index);
    // The child parameter is nested as the value of the outer parameter, which has no feature and
    // carries the selection collection.
    CommandParameter parameter = new CommandParameter(owner, null, childParameter, collection);
    return delegate.createCommand(owner, domain, CreateChildCommand.class, parameter);
  }

  /**
   * Looks up a declared method in {@link ItemProviderAdapter} and makes it {@link Method#setAccessible(boolean) accessible}.
   */
  private static Method lookupMethod(String name, Class<?>... parameterTypes) {
    try {
      return AccessController.doPrivileged(new PrivilegedExceptionAction<Method>() {
        @Override
        public Method run() throws NoSuchMethodException {
          // getDeclaredMethod finds only methods declared directly on ItemProviderAdapter, not
          // inherited ones; setAccessible lets this class call protected methods.
          Method method = ItemProviderAdapter.class.getDeclaredMethod(name, parameterTypes);
          method.setAccessible(true);
          return method;
        }
      });
    } catch (PrivilegedActionException e) {
      // The only checked exception run can throw is NoSuchMethodException, rethrown unchecked as
      // WrappedException.
      Exception inner = e.getException();
      throw new WrappedException(inner.getMessage(), inner);
    }
  }

  /**
   * Invokes a method of the {@link #delegate}.
   */
  @SuppressWarnings("unchecked")
  private <R> R invokeDelegate(Method method, Object... args) {
    try {
      // Dynamic dispatch runs any override in the wrapped adapter's subclass; the unchecked cast
      // means a wrong result type appears as a ClassCastException in the caller.
      return (R) method.invoke(delegate, args);
    } catch (IllegalAccessException | IllegalArgumentException e) {
      throw new WrappedException(e.getMessage(), e);
    } catch (InvocationTargetException e) {
      // An exception thrown inside the invoked method is wrapped directly; an Error cannot be
      // given to WrappedException, so the InvocationTargetException itself is wrapped instead.
      Throwable cause = e.getTargetException();
      if (!(cause instanceof Exception)) {
        cause = e;
      }
      throw new WrappedException(cause.getMessage(), (Exception) cause);
    }
  }

}
