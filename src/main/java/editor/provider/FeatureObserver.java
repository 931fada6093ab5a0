/*
 * Links an object-path observer and an EMF change notifier in both directions. Paths registered
 * through observePath report to pathChanged, which fires one label-update notification per changed
 * object on the change notifier. As a listener of that notifier, it also takes viewer
 * notifications about acceptable objects and offers them to a merging queue. Whenever the queue
 * keeps one as a new entry, it is handed back to the path observer through fireChanged. The change
 * notifier can be swapped or cleared at any time, and queued notifications stay until a consumer
 * drains them.
 */
package editor.provider;

import java.util.Collection;
import java.util.Objects;
import java.util.Queue;

import net.dalvavo.emf.common.ecore.EditPolicy;
import net.dalvavo.emf.edit.EMFEditExtensionPlugin;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.IChangeNotifier;
import org.eclipse.emf.edit.provider.IDisposable;
import org.eclipse.emf.edit.provider.INotifyChangedListener;
import org.eclipse.emf.edit.provider.IViewerNotification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observes list of feature paths and forward their notifications to its change notifier.
 * <p>
 * Each element (IViewerNotification) generated while {@link #observePath(ContentPath) observing} 
 * is kept by {@link #getNotificationQueue()}. 
 * </p>
 * <p>
 * Forwards path changes to the change notifier as label notifications and queues viewer
 * notifications it receives.
 * </p>
 */
public class FeatureObserver implements ObjectPath.PathListener, IDisposable, INotifyChangedListener {
    private static final Logger LOG = LoggerFactory.getLogger(FeatureObserver.class);
    
    /** Returns a list of {@link ContentPath}s according to {@link EClass}. */
    public static interface FeatureDescriptorProvider {
        /** Factory for producing default descriptors */
        FeatureDescriptorProvider DEFAULT = EMFEditExtensionPlugin.getPropagationRegistry();
        
        /**
         * Returns a list of feature paths according to {@link EClass}.
         * 
         * @param eClass the registered class
         * @return a list of paths if found; empty otherwise
         */
        Collection<ContentPath> getFeaturePaths(EClass eClass);

        public static interface FeatureDescriptor {
            ContentPath resolve(EClass eClass);
        }
    }
    
    /**
     * The queue merges notifications about the same element, so offer returns false when an
     * incoming one is absorbed into an existing entry; repropagate relies on that result.
     */
    protected final Queue<IViewerNotification> notificationQueue = new ViewerNotificationQueue();
    
    protected final EditingDomain domain;
    protected final ObjectPath pathObserver;
    protected IChangeNotifier changeNotifier;

    /**
     * Creates an observer for the editing domain.
     * @param domain the editing domain
     */
    public FeatureObserver(EditingDomain domain) {
        // The change notifier comes from the domain's adapter factory and may be null, in which
        // case propagate only logs a warning.
        this(domain, ObjectPathUtil.forResourceSet(domain.getResourceSet()), findChangeNotifier(domain));
    }

    public FeatureObserver(EditingDomain domain, ObjectPath objectObserver) {
        this(domain, objectObserver, findChangeNotifier(domain));
    }

    public FeatureObserver(EditingDomain domain, ObjectPath objectObserver, IChangeNotifier changeNotifier) {
        this.domain = Objects.requireNonNull(domain, "domain");
        this.pathObserver = Objects.requireNonNull(objectObserver, "observer");

        setChangeNotifier(changeNotifier);
    }

    public Queue<IViewerNotification> getNotificationQueue() {
        return notificationQueue;
    }

    public EditingDomain getDomain() {
        return domain;
    }

    public ObjectPath getPathObserver() {
        return pathObserver;
    }
    
    public IChangeNotifier getChangeNotifier() {
        return changeNotifier;
    }

    /**
     * The old notifier is detached before the new one is attached, so this listener is registered
     * on at most one notifier; passing null leaves it registered on none.
     */
    public void setChangeNotifier(IChangeNotifier changeNotifier) {
        if (this.changeNotifier != null) {
            this.changeNotifier.removeListener(this);
            this.changeNotifier = null;
        }
        
        if (changeNotifier != null) {
            changeNotifier.addListener(this);
        }
        
        this.changeNotifier = changeNotifier;
    }

    public IDisposable observePath(ContentPath path) {
        // The handle comes from the path observer; ReactorObserver collects such handles and
        // disposes them together.
        return getPathObserver().addPathListener(path, this);
    }

    @Override
    public void notifyChanged(Notification notification) {
        if (isRelevant(notification)) {
            repropagate(notification);
        }
    }

    /**
     * Label notifications fired by propagate reach this listener again through the change
     * notifier. A second one for the same element merges into the queued entry, offer returns
     * false, and it is not fired again, so the cycle ends.
     */
    public void repropagate(Notification source) {
        if (source instanceof IViewerNotification) {
            if (notificationQueue.offer((IViewerNotification)source)) {
                LOG.debug("Try to re-propagate: {}", source);
                this.pathObserver.fireChanged(source, ((IViewerNotification) source).getElement());
            } 
        }
    }
    
    @Override
    public void pathChanged(ObjectPath.PathChange change) {
        ContentPath path = change.getPath();
        Notification source = change.getNotification();
        for (EObject notifier : change.getChangedObjects()) {
            propagate(path, notifier, source);
        }
    }

    @Override
    public void dispose() {
        setChangeNotifier(null);
    }
    
    protected boolean isRelevant(Notification notification) {
        // Touch notifications, notifications that are not viewer notifications, notifiers that are
        // not EObjects, and objects the domain's edit policy rejects are all filtered out.
        return !notification.isTouch()
                && notification instanceof IViewerNotification
                && notification.getNotifier() instanceof EObject
                && isAcceptable((EObject) notification.getNotifier());
    }

    protected boolean isAcceptable(EObject source) {
        return EditPolicy.accepts(domain, source);
    }

    /**
     * Each changed object gets its own label notification, which carries the path and the original
     * notification as its source.
     */
    protected void propagate(ContentPath path, Notifier notifier, Notification source) {
        if (changeNotifier != null) {
            LOG.trace("Propagate {} to {}", source, notifier);
            IViewerNotification notification = new LabelViewerNotification(path,
                        notifier, source);
                changeNotifier.fireNotifyChanged(notification);
        
        } else {
            LOG.warn("Discards propagation of {} to {}", source, notifier);
        }
    }

    /**
     * Only an AdapterFactoryEditingDomain whose adapter factory itself implements IChangeNotifier
     * yields a notifier; every other domain yields null.
     */
    static IChangeNotifier findChangeNotifier(EditingDomain domain) {
        IChangeNotifier changeNotifier = null;
        
        if (domain instanceof AdapterFactoryEditingDomain) {
            AdapterFactory factory = ((AdapterFactoryEditingDomain) domain).getAdapterFactory();
            if (factory instanceof IChangeNotifier) {
                changeNotifier = (IChangeNotifier) factory;
            }
        }

        return changeNotifier;
    }

}
