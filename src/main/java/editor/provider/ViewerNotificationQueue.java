/*
 * Keeps viewer notifications in a deque and merges each new one with queued ones for the same
 * element or with ones that have no element, so repeated updates collapse into one entry.
 * offerLast and addLast, and through them offer and add, go through offerMerged. Insertion at the
 * head throws UnsupportedOperationException. Only offerIfEmpty and drainNotifications are
 * synchronized.
 */
package editor.provider;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.edit.provider.IViewerNotification;
import org.eclipse.emf.edit.provider.ViewerNotification;

/**
 * A queue holds {@link IViewerNotification}s. It tries to merge new notification
 * into old in order to stack less notifications.
 */
public class ViewerNotificationQueue extends ArrayDeque<IViewerNotification> {
    private static final long serialVersionUID = -627537052464129164L;

    public synchronized boolean offerIfEmpty(IViewerNotification notification) {
        // even if offered notification is merged with one in the queue
        boolean empty = isEmpty();
        // Returns true only when the queue was empty beforehand; then nothing can merge and the
        // notification is added, while on a non-empty queue it returns false even if the
        // notification was added.
        return offer(notification) && empty;
    }

    /**
     * Moves every entry from the head into the receiver in order and returns how many moved; an
     * empty queue returns 0.
     */
    public synchronized int drainNotifications(Collection<? super IViewerNotification> receiver) {
        int count = 0;
        IViewerNotification notification;
        while (true) {
            notification = pollFirst();
            if (notification == null) {
                break;
            }
            receiver.add(notification);
            count++;
        }

        return count;
    }

    public void addMerged(IViewerNotification source) {
        offerMerged(source);
    }

    public boolean offerMerged(IViewerNotification source) {
        Iterator<IViewerNotification> itr = iterator();
        // Walking stops as soon as source has been absorbed.
        while (itr.hasNext() && source != null) {
            IViewerNotification target = itr.next();
            IViewerNotification result = mergeNotifications(target, source);
            // A target result means the queued entry already covers source, so nothing is added
            // and false is returned.
            if (result == target) {
                source = null; // completely merged
                
            } else if (result == null) {
                // no relation between source and target
            
            } else {
                // Any other non-null result replaces the queued entry and keeps merging with the
                // rest. For example, a queued label-only update for X and an incoming content-only
                // refresh for X become one content-and-label entry at the tail.
                source = result;
                itr.remove();
            }
        }
        
        if (source != null) {
            super.addLast(source);
            return true;
        }
        
        return false;
    }

    public void addFirstUnsupported(IViewerNotification o) {
        throw new UnsupportedOperationException();
    }

    public boolean offerFirstUnsupported(IViewerNotification o) {
        throw new UnsupportedOperationException();
    }

    protected IViewerNotification mergeNotifications(IViewerNotification target, IViewerNotification source) {
        // A label update that has no element absorbs whatever it is merged with.
        if (target.getElement() == null && target.isLabelUpdate()) {
            return target;
        } else if (source.getElement() == null && source.isLabelUpdate()) {
            return source;
        
        } else if (target.getElement() == null) {
            if (source.isLabelUpdate()) {
                // When only one side has no element, that side wins; if the other side updates
                // labels, the winner is first copied into a new ViewerNotification.
                target = new ViewerNotification(target);
            }
            return target;
        } else if (source.getElement() == null) {
            if (target.isLabelUpdate()) {
                source = new ViewerNotification(source);
            }
            return source;
        } else if (target.getElement() == source.getElement()) {
            if (target.isContentRefresh() && target.isLabelUpdate()) {
                return target;
            } else if (source.isContentRefresh() && source.isLabelUpdate()) {
                return source;
            } else if (target.isContentRefresh()) {
                if (source.isLabelUpdate()) {
                    target = new ViewerNotification(target, target.getElement(), true, true);
                }
                return target;
            } else if (source.isContentRefresh()) {
                if (target.isLabelUpdate()) {
                    source = new ViewerNotification(source, source.getElement(), true, true);
                }
                return source;
            } else {
                // When neither side refreshes content, the label update is kept; when neither
                // updates labels either, the queued target is kept.
                return target.isLabelUpdate() ? target : source;
            }
        }
        
        // Null means the two are unrelated, so both stay in the queue.
        return null;
    }

    @Override
    public boolean offerLast(IViewerNotification o) {
        return offerMerged(o);
    }

    @Override
    public boolean offerFirst(IViewerNotification o) {
        return offerFirstUnsupported(o);
    }

    @Override
    public void addLast(IViewerNotification o) {
        addMerged(o);
    }

    @Override
    public void addFirst(IViewerNotification o) {
        addFirstUnsupported(o);
    }

}
