package editor.provider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.transaction.NotificationFilter;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.RollbackException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ResourceSetListener} that is notified of changes of model elements
 * being turned into garbage and feeds a {@link DeleteDependentsCommand} before committing the transaction.
 * 
 *
 */
public abstract class GarbageCollectingListener extends ResourceSetListenerImpl {
    
    private static final Logger logger = LoggerFactory.getLogger(GarbageCollectingListener.class);
	
	/**
	 * Only garbage notifications reach the listener unless the constructor is given a different
	 * filter.
	 */
	private static final NotificationFilter garbageFilter = new NotificationFilter.Custom() {
	    
        @Override
        public boolean matches(Notification notification) {
            return GarbageHolder.isGarbageNotification(notification);
        }
	};


	/**
	 * Creates a listener on the basis of the {@link #garbageFilter}.
	 */
	public GarbageCollectingListener() {
		super(garbageFilter);
	}

	/**
	 * Creates a listener using the given {@code filter}. If <code>null</code>,
	 * the {@link #garbageFilter} is used.
	 */
	public GarbageCollectingListener(NotificationFilter filter) {
		super(filter != null ? filter : garbageFilter);
	}

	
	/**
	 * Listens only before the transaction commits.
	 */
	@Override
	public boolean isPrecommitOnly() {
		// The listener runs before commit, so its destroy command becomes part of the same
		// transaction.
		return true;
	}

	/**
	 * Destroys the garbage collected by the holders of the changed notifiers.
	 */
	@Override
	public Command transactionAboutToCommit(ResourceSetChangeEvent event) throws RollbackException {
	    // A Set is used so a holder named by many notifications is asked for its garbage only
	    // once.
	    Set<GarbageHolder> garbageHolders = collectGarbageHolders(event.getNotifications());
        if (garbageHolders.isEmpty()) {
            return null;
        } else {
            // gather the set of garbage to delete:
            Set<EObject> toDelete = new HashSet<>();
            for (GarbageHolder garbageHolder : garbageHolders) {
                Set<EObject> deleteElements = garbageHolder.getGarbage();
                if (!deleteElements.isEmpty()) {
                    logger.debug("Destroy collected garbage: {}", deleteElements);
                    toDelete.addAll(deleteElements);
                }
            }
            if (toDelete.isEmpty()) {
                // Returning null adds no command to the transaction.
                return null;
            } else {
                return DeleteDependentsCommand.createForCollection(event.getEditingDomain(), toDelete);
            }
        }
	}

	
	protected Set<GarbageHolder> collectGarbageHolders(List<Notification> notifications) {
        Set<GarbageHolder> garbageHolders = new HashSet<>();
		for (Notification notification : notifications) {
	        Notifier notifier = getNotifier(notification);
            if (notifier != null) {
                GarbageHolder garbageHolder = getGarbageHolder(notifier);
                if (garbageHolder != null) {
                    garbageHolders.add(garbageHolder);
                }
            }
		}
        return garbageHolders;
	}

	protected GarbageHolder getGarbageHolder(Notifier notifier) {
        return GarbageHolder.forNotifier(notifier);
	}

	protected Notifier getNotifier(Notification notification) {
		Object notifier = notification.getNotifier();
		// Notifications whose notifier is not an EMF Notifier are skipped.
		return notifier instanceof Notifier ? (Notifier) notifier : null;
	}

}
