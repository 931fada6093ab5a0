/*
 * Routes tree, content and editing-domain queries, as well as listener registration and
 * notification, to providers that subclasses return from findProvider. Each public query forwards
 * to a protected fetch method. That method asks for the most specific provider interface first and
 * falls back to a broader one or to an empty result. The three IChangeNotifier methods look up
 * their provider with a null object, so they rely on findProvider returning the same notifier
 * every time; otherwise a listener could be added to one notifier and then fired or removed on
 * another.
 */
package editor.provider;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.IChangeNotifier;
import org.eclipse.emf.edit.provider.IEditingDomainItemProvider;
import org.eclipse.emf.edit.provider.INotifyChangedListener;
import org.eclipse.emf.edit.provider.IStructuredItemContentProvider;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;

/**
 * An adapter offering the methods of {@link IStructuredItemContentProvider},
 * {@link ITreeItemContentProvider} and {@link IEditingDomainItemProvider}. These methods,
 * as well as those of {@link IChangeNotifier}, are delegated to providers obtained
 * from {@link #findProvider(Object, Class)}.
 */
public abstract class DelegatingItemProvider extends AdapterImpl implements IChangeNotifier {

    /**
     * The public methods only forward to the protected fetch methods, so a subclass changes how a
     * query is answered by overriding the fetch method, not these.
     */
    public Collection<?> getElements(Object object) {
        return fetchElements(object);
    }

    public Collection<?> getChildren(Object object) {
        return fetchChildren(object);
    }

    public boolean hasChildren(Object object) {
        return fetchHasChildren(object);
    }

    public Object getParent(Object object) {
        return fetchParent(object);
    }

    public Collection<?> getNewChildDescriptors(Object object, EditingDomain domain, Object sibling) {
        return fetchNewChildDescriptors(object, domain, sibling);
    }

    public Command createCommand(Object object, EditingDomain domain, Class<? extends Command> commandClass, CommandParameter commandParameter) {
        return fetchCommand(object, domain, commandClass, commandParameter);
    }

    @Override
    public void fireNotifyChanged(Notification notification) {
        // The editing-domain item provider is preferred when it is also a change notifier, and a
        // plain IChangeNotifier is asked for only otherwise; addListener and removeListener use
        // the same order so all three reach one notifier. If neither lookup yields a notifier, the
        // notification is dropped.
        Object provider = findProvider(null, IEditingDomainItemProvider.class);
        if (provider instanceof IChangeNotifier) {
            ((IChangeNotifier)provider).fireNotifyChanged(notification);
        }
        else {
            provider = findProvider(null, IChangeNotifier.class);
            if (provider instanceof IChangeNotifier) {
                ((IChangeNotifier)provider).fireNotifyChanged(notification);
            }
        }
    }

    @Override
    public void addListener(INotifyChangedListener listener) {
        Object provider = findProvider(null, IEditingDomainItemProvider.class);
        if (provider instanceof IChangeNotifier) {
            ((IChangeNotifier)provider).addListener(listener);
        }
        else {
            provider = findProvider(null, IChangeNotifier.class);
            if (provider instanceof IChangeNotifier) {
                ((IChangeNotifier)provider).addListener(listener);
            }
        }
    }

    @Override
    public void removeListener(INotifyChangedListener listener) {
        Object provider = findProvider(null, IEditingDomainItemProvider.class);
        if (provider instanceof IChangeNotifier) {
            ((IChangeNotifier)provider).removeListener(listener);
        }
        else {
            provider = findProvider(null, IChangeNotifier.class);
            if (provider instanceof IChangeNotifier) {
                ((IChangeNotifier)provider).removeListener(listener);
            }
        }
    }

    /**
     * With no structured content provider the result is an empty list, never null, so viewers can
     * iterate it directly.
     */
    protected Collection<?> fetchElements(Object object) {
        IStructuredItemContentProvider contentProvider = findProvider(object,
                IStructuredItemContentProvider.class);
        if (contentProvider != null) {
            return contentProvider.getElements(object);
        }
        return Collections.emptyList();
    }

    /**
     * The tree content provider is tried first; the editing-domain item provider is consulted only
     * when there is no tree provider, and an empty list is returned when neither exists.
     */
    protected Collection<?> fetchChildren(Object object) {
        ITreeItemContentProvider treeProvider = findProvider(object, ITreeItemContentProvider.class);
        if (treeProvider != null) {
            return treeProvider.getChildren(object);
        }
        IEditingDomainItemProvider itemProvider = findProvider(object, IEditingDomainItemProvider.class);
        if (itemProvider != null) {
            return itemProvider.getChildren(object);
        }
        return Collections.emptyList();
    }

    protected boolean fetchHasChildren(Object object) {
        ITreeItemContentProvider treeProvider = findProvider(object, ITreeItemContentProvider.class);
        if (treeProvider != null) {
            return treeProvider.hasChildren(object);
        }
        IEditingDomainItemProvider itemProvider = findProvider(object, IEditingDomainItemProvider.class);
        if (itemProvider != null) {
            // Without a tree provider the answer is derived by building the full child collection
            // and testing it for emptiness, so this path costs as much as getChildren.
            return !itemProvider.getChildren(object).isEmpty();
        }
        return false;
    }

    protected Object fetchParent(Object object) {
        ITreeItemContentProvider treeProvider = findProvider(object, ITreeItemContentProvider.class);
        if (treeProvider != null) {
            return treeProvider.getParent(object);
        }
        IEditingDomainItemProvider itemProvider = findProvider(object, IEditingDomainItemProvider.class);
        if (itemProvider != null) {
            return itemProvider.getParent(object);
        }
        // Null is returned when no provider is found, which callers cannot tell apart from an
        // element without a parent.
        return null;
    }

    protected Collection<?> fetchNewChildDescriptors(Object object, EditingDomain domain, Object sibling) {
        // Child descriptors come only from the editing-domain provider; tree providers play no
        // part here.
        IEditingDomainItemProvider itemProvider = findProvider(object, IEditingDomainItemProvider.class);
        if (itemProvider != null) {
            return itemProvider.getNewChildDescriptors(object, domain, sibling);
        }
        return Collections.emptyList();
    }

    protected Command fetchCommand(Object object, EditingDomain domain, Class<? extends Command> commandClass,
            CommandParameter commandParameter) {
        IEditingDomainItemProvider itemProvider = findProvider(object, IEditingDomainItemProvider.class);
        if (itemProvider != null) {
            return itemProvider.createCommand(object, domain, commandClass, commandParameter);
        }
        // UnexecutableCommand.INSTANCE is returned rather than null, so callers can test
        // canExecute on any result without a null check.
        return UnexecutableCommand.INSTANCE;
    }

    /**
     * Find a provider of the given type for the given <code>object</code>.
     *
     * @param object The object to provide items for, or <code>null</code>.
     * @param cls The interface of the provider to return.
     * @return The queried provider or <code>null</code> if there is none.
     */
    protected abstract <T> T findProvider(Object object, Class<T> cls);
}
