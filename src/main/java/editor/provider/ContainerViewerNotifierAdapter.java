package editor.provider;

import java.util.Objects;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.emf.edit.provider.IChangeNotifier;
import org.eclipse.emf.edit.provider.ViewerNotification;

/**
 * <p>
 * Notifies changes on behalf of a top level notifier.
 * <p>
 * 
 * <p>
 * Whenever a part of a tree is contained in other tree,
 * ContainerViewerNotifierAdapter can make listeners of its change notifier
 * notified of changes of the part through the top level notifier.
 * </p>
 */
public class ContainerViewerNotifierAdapter extends EContentAdapter {
    /**
     * Reports changes deep in a contained tree as changes of the outermost container that holds
     * this adapter.
     */
    protected IChangeNotifier changeNotifier;

    public ContainerViewerNotifierAdapter(IChangeNotifier changeNotifier) {
        this.changeNotifier = Objects.requireNonNull(changeNotifier, "changeNotifier");
    }

    @Override
    public void notifyChanged(Notification msg) {
        // The base class is called first so the adapter spreads to newly added content before the
        // notifier is resolved.
        super.notifyChanged(msg);
        
        Object notifier = msg.getNotifier();
        Object topLevel = getTopLevelNotifier(msg);
        
        // Changes on the top level itself are not fired again, only those from contained objects.
        if (topLevel != notifier) {
            // Both content refresh and label update are requested, since the changed part is
            // inside the top level element.
            changeNotifier.fireNotifyChanged(
                    new ViewerNotification(msg, topLevel, true, true));
        }
    }
    
    /**
     * Walks up the containers while they hold this adapter and returns the
     * first one that does not, or the root container.
     * 
     * @param msg Notification to be reported to top level.
     * @return top level notifier if found, or else msg.getNotifier().
     */
    protected Object getTopLevelNotifier(Notification msg) {
        Object notifier = msg.getNotifier();
        
        if (!(notifier instanceof EObject)) {
            return notifier;
        }
        
        EObject top = (EObject)notifier;
        while (top.eAdapters().contains(this)) {
            EObject parent = top.eContainer();
            // Stops at the root, so a root that still holds the adapter is returned.
            if (parent == null) break;
            top = parent;
        }
        
        return top;
    }

}
