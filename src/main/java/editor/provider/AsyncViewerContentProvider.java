/*
 * Supplies a viewer with elements, children, parents and property sources by adapting each object
 * through the adapter factory to EMF item provider interfaces. When no adapter fits, it returns an
 * empty list, null or false. It also listens to the factory for change notifications. While a live
 * viewer host is attached, viewer notifications go to the single UpdateQueue, which is scheduled
 * on the host when the host is an Executor and through ThreadUtil otherwise. A queue run turns
 * drained notifications into per-element label updates and refreshes, or a whole-viewer refresh;
 * inputChanged must set the host before notifications have any effect, and dispose detaches both
 * the listener and the host.
 */
package editor.provider;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

import net.dalvavo.jomt.jutil.ThreadUtil;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.provider.IChangeNotifier;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.emf.edit.provider.INotifyChangedListener;
import org.eclipse.emf.edit.provider.IStructuredItemContentProvider;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;
import org.eclipse.emf.edit.provider.IViewerNotification;

public class AsyncViewerContentProvider implements ViewerContentSource, InputChangeListener,
    INotifyChangedListener {
  /**
   * Source of every adapter used below; this provider is registered with it as a change listener
   * whenever it is an IChangeNotifier.
   */
  protected AdapterFactory adapterFactory;
  /**
   * Handed to each PropertySourceAdapter when it is created, so a later setEditingContext affects
   * only property sources created afterwards.
   */
  protected PropertyHandler.HandlerLookup editingContext;
  protected ViewerHost viewerHost;
  /**
   * Created once in the constructor and reused for every notification; the same object holds
   * pending notifications and is the Runnable that gets scheduled.
   */
  protected UpdateQueue updateQueue;

  public AsyncViewerContentProvider(AdapterFactory adapterFactory) {
    this.adapterFactory = adapterFactory;
    this.updateQueue = createUpdateQueue();
    // Fails at once with the message "queue" if an overriding createUpdateQueue returns null,
    // because notifyChanged calls the queue without a null check.
    Objects.requireNonNull(updateQueue, "queue");

    if (adapterFactory instanceof IChangeNotifier) {
      ((IChangeNotifier) adapterFactory).addListener(this);
    }
  }

  public void setAdapterFactory(AdapterFactory newAdapterFactory) {
    // The listener is moved from the old factory to the new one, so notifications keep coming from
    // the same factory that is used for adapting.
    if (adapterFactory instanceof IChangeNotifier) {
      ((IChangeNotifier) adapterFactory).removeListener(this);
    }

    if (newAdapterFactory instanceof IChangeNotifier) {
      ((IChangeNotifier) newAdapterFactory).addListener(this);
    }

    adapterFactory = newAdapterFactory;
  }

  public AdapterFactory getAdapterFactory() {
    return adapterFactory;
  }

  public PropertyHandler.HandlerLookup getEditingContext() {
    return editingContext;
  }

  public void setEditingContext(PropertyHandler.HandlerLookup editingContext) {
    this.editingContext = editingContext;
  }

  @Override
  public void inputChanged(ViewerHost viewer, Object oldInput, Object newInput) {
    // Only the viewer is kept; the inputs are not stored, because every query adapts the object
    // passed to it.
    viewerHost = viewer;
  }

  @Override
  public Collection<?> getElements(Object object) {
    Object adapter = adapterFactory.adapt(object, IStructuredItemContentProvider.class);
    if (adapter instanceof IStructuredItemContentProvider) {
      IStructuredItemContentProvider structuredItemContentProvider = (IStructuredItemContentProvider) adapter;
      return structuredItemContentProvider.getElements(object);
    }

    return Collections.emptyList();
  }

  @Override
  public Collection<?> getChildren(Object object) {
    Object adapter = adapterFactory.adapt(object, ITreeItemContentProvider.class);
    if (adapter instanceof ITreeItemContentProvider) {
      ITreeItemContentProvider treeItemContentProvider = (ITreeItemContentProvider) adapter;
      return treeItemContentProvider.getChildren(object);
    }

    return Collections.emptyList();
  }

  @Override
  public Object getParent(Object object) {
    Object adapter = adapterFactory.adapt(object, ITreeItemContentProvider.class);
    if (adapter instanceof ITreeItemContentProvider) {
      ITreeItemContentProvider treeItemContentProvider = (ITreeItemContentProvider) adapter;
      return treeItemContentProvider.getParent(object);
    }

    return null;
  }

  public boolean hasChildren(Object object) {
    Object adapter = adapterFactory.adapt(object, ITreeItemContentProvider.class);
    if (adapter instanceof ITreeItemContentProvider) {
      ITreeItemContentProvider treeItemContentProvider = (ITreeItemContentProvider) adapter;
      return treeItemContentProvider.hasChildren(object);
    }

    return false;
  }

  public PropertySheetSource getPropertySource(Object object) {
    if (object instanceof PropertySheetSource) {
      return (PropertySheetSource) object;
    }

    // An EObject whose eClass() is null is not adapted and gets no property source; any other
    // object is adapted to IItemPropertySource.
    Object itemPropertySource = object instanceof EObject
        && ((EObject) object).eClass() == null ? null
            : adapterFactory.adapt(object, IItemPropertySource.class);
    if (itemPropertySource instanceof IItemPropertySource) {
      return createPropertySource(object, (IItemPropertySource) itemPropertySource);
    }

    return null;
  }

  protected PropertySheetSource createPropertySource(Object object, IItemPropertySource propertySource) {
    return new PropertySourceAdapter(editingContext, object, propertySource);
  }

  @Override
  public void dispose() {
    if (adapterFactory instanceof IChangeNotifier) {
      ((IChangeNotifier) adapterFactory).removeListener(this);
    }

    // With the host cleared, later notifyChanged calls do nothing, and a queue run that was
    // already scheduled refreshes nothing.
    viewerHost = null;
  }

  @Override
  public void notifyChanged(Notification msg) {
    if (viewerHost != null && !viewerHost.isDisposed()) {
      if (msg instanceof IViewerNotification) {
        // Only viewer notifications are queued, and the queue is scheduled only when offerIfEmpty
        // returns true.
        if (updateQueue.offerIfEmpty((IViewerNotification) msg)) {
          scheduleUpdate(updateQueue);
        }
      }
    }
  }

  protected UpdateQueue createUpdateQueue() {
    return new UpdateQueue();
  }

  protected void scheduleUpdate(Runnable updater) {
    Objects.requireNonNull(updater);
    // When the host is itself an Executor, the host decides where the update runs; otherwise
    // ThreadUtil.execute runs it.
    if (viewerHost instanceof Executor) {
      ((Executor) viewerHost).execute(updater);
    } else {
      ThreadUtil.execute(updater);
    }
  }

  protected class UpdateQueue extends ViewerNotificationQueue implements Runnable {
    private static final long serialVersionUID = 1L;

    @Override
    public void run() {
      List<IViewerNotification> notifications = new ArrayList<>();
      // A run that drains nothing leaves the viewer untouched.
      if (drainNotifications(notifications) > 0) {
        applyNotifications(notifications);
      }
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("size", size())
          .toString();
    }

    protected void applyNotifications(List<IViewerNotification> notifications) {
      // A ViewerRefresher host gets targeted work: a label-update notification calls update and a
      // content-refresh notification calls refresh for its element, and one notification may do
      // both.
      if (viewerHost instanceof ViewerRefresher) {
        ViewerRefresher refresher = (ViewerRefresher) viewerHost;
        for (IViewerNotification notification : notifications) {
          Object element = notification.getElement();
          if (element != null) {
            if (notification.isLabelUpdate()) {
              refresher.update(element);
            }
            if (notification.isContentRefresh()) {
              refresher.refresh(element);
            }
          } else {
            // A notification without an element forces a refresh of the whole viewer, and the
            // remaining drained notifications are skipped because that refresh already covers
            // them.
            viewerHost.refresh();
            break;
          }
        }
      } else if (viewerHost != null) {
        // A host that cannot update single elements is refreshed in full once per run, however
        // many notifications were drained.
        viewerHost.refresh();
      }
    }
  }

}
