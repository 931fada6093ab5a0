/*
 * Attaches to model objects as an object-path adapter and owns a reactor observer that shares the
 * same path observer. Every EObject target it is set on has its class registered with the reactor
 * observer. The adapter exposes that observer's notification queue and its pending reactor
 * command. When the adapter is left with no target, the reactor observer is disposed.
 */
package editor.provider;

import java.util.Objects;
import java.util.Queue;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.IViewerNotification;

public class ObservingAdapter extends ObjectPathUtil {
    protected final ReactorObserver reactorObserver;

    /**
     * Creates an observer for the editing domain.
     * @param domain the editing domain
     */
    public ObservingAdapter(EditingDomain domain) {
        // The implicit super constructor runs first, so the reactor observer is built over
        // whatever path observer that constructor set up.
        this.reactorObserver = new ReactorObserver(domain, getPathObserver());
    }

    public ObservingAdapter(ObjectPath objectObserver, ReactorObserver reactorObserver) {
        super(objectObserver);
        
        this.reactorObserver = Objects.requireNonNull(reactorObserver);
    }

    public static ObservingAdapter getAdapter(Notifier notifier) {
        ObjectPathUtil adapter = findAdapter(notifier);
        return adapter instanceof ObservingAdapter ? (ObservingAdapter) adapter : null;
    }

    public ReactorObserver getReactorObserver() {
        return reactorObserver;
    }

    public Queue<IViewerNotification> getNotificationQueue() {
        return reactorObserver.getNotificationQueue();
    }
    
    public Command getReactorCommand() {
        return reactorObserver.createReactorCommand();
    }

    @Override
    protected void basicSetTarget(Notifier target) {
        // The stored target changes only when none is set or it is being cleared; later targets
        // leave the first one in place but still have their classes observed.
        if (this.target == null || target == null) {
            super.basicSetTarget(target);
        }
        if (target instanceof EObject) {
            reactorObserver.observeObjectClass((EObject) target);
        }
    }

    @Override
    protected void basicUnsetTarget(Notifier target) {
        Notifier oldTarget = this.target;
        
        super.basicUnsetTarget(target);
        
        // Disposal happens only when this unset takes the adapter from having a target to having
        // none.
        if (oldTarget != null && this.target == null) {
            reactorObserver.dispose();
        }
    }

    protected boolean isWritableResource(Resource res) {
        return !reactorObserver.getDomain().isReadOnly(res);
    }

}
