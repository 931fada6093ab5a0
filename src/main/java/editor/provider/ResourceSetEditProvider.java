/*
 * Item provider for an EMF ResourceSet that passes its children through a ParentReferenceCache and
 * builds edit commands only against the set's resources list. Add and remove commands are built
 * only for non-empty collections made entirely of Resources, and move commands only for a Resource
 * with a non-negative index; any other request gets the unexecutable command. Each notification
 * reaches the base provider first and then the cache.
 */
package editor.provider;

import java.util.Collection;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.command.MoveCommand;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.resource.ResourceSetItemProvider;

public class ResourceSetEditProvider extends ResourceSetItemProvider {
  protected ParentReferenceCache childrenAugmenter;

  public ResourceSetEditProvider(AdapterFactory adapterFactory) {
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
    // Null, empty or mixed collections are refused; for example [aResource, anEObject] fails the
    // type check and yields UnexecutableCommand.INSTANCE.
    if (removeAll != null && !removeAll.isEmpty() && isResourceCollection(removeAll)) {
      // The owner is taken to be the ResourceSet whose resources list the command edits.
      ResourceSet resourceSet = (ResourceSet) commandParameter.getOwner();

      return new RemoveCommand(domain, resourceSet.getResources(), removeAll);
    } else {
      return UnexecutableCommand.INSTANCE;
    }
  }

  @Override
  protected Command factorAddCommand(EditingDomain domain, CommandParameter commandParameter) {
    Collection<?> addAll = commandParameter.getCollection();
    if (addAll != null && !addAll.isEmpty() && isResourceCollection(addAll)) {
      ResourceSet resourceSet = (ResourceSet) commandParameter.getOwner();

      return new AddCommand(domain, resourceSet.getResources(), addAll);
    } else {
      return UnexecutableCommand.INSTANCE;
    }
  }

  @Override
  protected Command factorMoveCommand(EditingDomain domain, CommandParameter commandParameter) {
    Object value = commandParameter.getValue();
    int index = commandParameter.getIndex();

    // A negative index such as -1 is refused, not treated as an append.
    if (value instanceof Resource && index >= 0) {
      ResourceSet resourceSet = (ResourceSet) commandParameter.getOwner();
      return new MoveCommand(domain, resourceSet.getResources(), value, index);
    } else {
      return UnexecutableCommand.INSTANCE;
    }
  }

  /**
   * Returns true for an empty collection, which is why the callers test isEmpty first.
   */
  static boolean isResourceCollection(Collection<?> collection) {
    for (Object element : collection) {
      if (!(element instanceof Resource)) {
        return false;
      }
    }
    return true;
  }

}
