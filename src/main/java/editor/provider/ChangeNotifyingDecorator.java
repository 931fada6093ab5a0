package editor.provider;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.edit.provider.DecoratorAdapterFactory;
import org.eclipse.emf.edit.provider.IChangeNotifier;
import org.eclipse.emf.edit.provider.INotifyChangedListener;

/**
 * A decorator for adapter factories that observes the decorated factory, if it is an
 * {@link IChangeNotifier}, so that {@link #notifyChanged(Notification)} fires its
 * notifications on to the attached {@link INotifyChangedListener}s.
 * Call {@link #dispose()} to stop observing the decorated factory.
 */
public abstract class ChangeNotifyingDecorator extends DecoratorAdapterFactory implements INotifyChangedListener {

    protected IChangeNotifier changeNotifier;

    public ChangeNotifyingDecorator(AdapterFactory factory) {
        // The factory is passed through the overriding setter rather than the super constructor,
        // so the listener is attached at the same time.
        super(null);
        setDecoratedAdapterFactory(factory);
    }

    @Override
    public void setDecoratedAdapterFactory(AdapterFactory factory) {
        // Observe changes of factory. See: #notifyChanged(Notification).
        if (factory instanceof IChangeNotifier) {
            // Setting a new decorated factory detaches from the previous one, so only one factory
            // is observed at a time.
            attachTo((IChangeNotifier)factory);
        }
        else {
            attachTo(null);
        }
        // Attaching happens before the factory is stored, so a change fired in between is still
        // forwarded.
        super.setDecoratedAdapterFactory(factory);
    }

    @Override
    public void notifyChanged(Notification notification) {
        fireNotifyChanged(notification);
    }

    @Override
    public void dispose() {
        // Detached before super.dispose() so that the factory holds no reference to this decorator
        // afterwards.
        attachTo(null); // stop listening to changes of the decorated factory
        super.dispose();
    }

    protected IChangeNotifier getChangeNotifier() {
        return changeNotifier;
    }

    /**
     * Set the notifier to observe, replacing the previous one.
     * There can be only one notifier at any time.
     *
     * @param notifier The notifier to observe or <code>null</code>.
     */
    protected void attachTo(IChangeNotifier notifier) {
        if (changeNotifier != null) {
            // Removing the listener first keeps this decorator from staying registered on an old
            // notifier; attaching to the same notifier again removes and re-adds it.
            changeNotifier.removeListener(this);
        }
        if (notifier != null) {
            notifier.addListener(this);
        }
        changeNotifier = notifier;
    }
}
