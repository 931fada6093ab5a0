/*
 * Item provider for an EMF Resource that passes its children through a ParentReferenceCache and
 * builds edit commands only against the resource's contents list. Add and remove commands are
 * built only for non-empty collections made entirely of EObjects, and move commands only for an
 * EObject with a non-negative index; any other request gets the unexecutable command. Each
 * notification reaches the base provider first and then the cache.
 */
package editor.provider;

import java.util.Collection;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.command.MoveCommand;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.resource.ResourceItemProvider;

public class ResourceEditProvider extends ResourceItemProvider {
  protected ParentReferenceCache childrenAugmenter;

  public ResourceEditProvider(AdapterFactory adapterFactory) {
    super(adapterFactory);
    childrenAugmenter = new ParentReferenceCache();
  }

  @Override
  public Collection<?> getChildren(Object object) {
    Collection<?> children = super.getChildren(object);
    // The children computed by the base provider are handed to the cache together with this
    // provider and the parent object.
    return childrenAugmenter.resolveChildren(this, object, children);
  }

  @Override
  public void notifyChanged(Notification notification) {
    super.notifyChanged(notification);

    // The cache sees a notification only after the base provider has handled it.
    childrenAugmenter.notifyChanged(this, notification);
  }

  @Override
  protected Command factorRemoveCommand(EditingDomain domain, CommandParameter commandParameter) {
    Collection<?> removeAll = commandParameter.getCollection();
    // Null, empty or mixed collections are refused; for example [anEObject, "text"] fails the type
    // check and yields UnexecutableCommand.INSTANCE.
    if (removeAll != null && !removeAll.isEmpty() && isEObjectCollection(removeAll)) {
      // The owner is taken to be the Resource whose contents list the command edits.
      Resource resource = (Resource) commandParameter.getOwner();

      return new RemoveCommand(domain, resource.getContents(), removeAll);
    } else {
      return UnexecutableCommand.INSTANCE;
    }
  }

  @Override
  protected Command factorAddCommand(EditingDomain domain, CommandParameter commandParameter) {
    Collection<?> addAll = commandParameter.getCollection();
    if (addAll != null && !addAll.isEmpty() && isEObjectCollection(addAll)) {
      Resource resource = (Resource) commandParameter.getOwner();

      return new AddCommand(domain, resource.getContents(), addAll);
    } else {
      return UnexecutableCommand.INSTANCE;
    }
  }

  @Override
  protected Command factorMoveCommand(EditingDomain domain, CommandParameter commandParameter) {
    Object value = commandParameter.getValue();
    int index = commandParameter.getIndex();

    // A negative index such as -1 is refused, not treated as an append.
    if (value instanceof EObject && index >= 0) {
      Resource resource = (Resource) commandParameter.getOwner();
      return new MoveCommand(domain, resource.getContents(), value, index);
    } else {
      return UnexecutableCommand.INSTANCE;
    }
  }

  /**
   * Returns true for an empty collection, which is why the callers test isEmpty first.
   */
  static boolean isEObjectCollection(Collection<?> collection) {
    for (Object element : collection) {
      if (!(element instanceof EObject)) {
        return false;
      }
    }
    return true;
  }

}
