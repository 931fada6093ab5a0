/*
 * Static helpers that walk a named tree: each one first gets, through DecoratedFactoryCache, the
 * factory for that tree name on the domain's resource set, which creates and caches it on first
 * use. Children and parents then come from that factory's ITreeItemContentProvider, so content
 * decorators registered for the tree shape the result.
 */
package editor.provider;

import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.AdapterFactoryTreeIterator;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;

public class TreeContentUtils {
    public static final String STRUCTURE_TREE = "net.dalvavo.StructureTree";
    public static final String ALIAS_TREE = "net.dalvavo.AliasTree";
    public static final String HYPERLINK_TREE = "net.dalvavo.HyperlinkTree";
    public static final String COMPARE_TREE = "net.dalvavo.CompareTree";

    public static TreeIterator<?> treeIterator(EditingDomain editingDomain, String treeName,
            Object object, boolean includeRoot) {
        // The iterator adapts each node it visits through this factory.
        AdapterFactory adapterFactory =
                DecoratedFactoryCache.getDecoratedFactory(editingDomain, treeName);

        return new AdapterFactoryTreeIterator(adapterFactory, object, includeRoot);
    }

    public static Collection<?> getChildren(EditingDomain editingDomain, String treeName, Object object) {
        AdapterFactory adapterFactory =
                DecoratedFactoryCache.getDecoratedFactory(editingDomain, treeName);

        if (adapterFactory != null) {
            // When the object has no tree content provider, the result is an empty list instead of
            // null.
            Object adapter = adapterFactory.adapt(object, ITreeItemContentProvider.class);
            if (adapter instanceof ITreeItemContentProvider) {
                ITreeItemContentProvider contentProvider = (ITreeItemContentProvider) adapter;
                return contentProvider.getChildren(object);
            }
        }

        return Collections.emptyList();
    }

    public static <T> Iterable<T> getChildrenOfType(EditingDomain editingDomain, String treeName,  Object object, Class<T> type) {
        // The children are fetched at once, but the type filter is a lazy Guava view that is
        // checked as it is iterated.
        return Iterables.filter(getChildren(editingDomain, treeName, object), type);
    }

    public static Object getParent(EditingDomain editingDomain, String treeName, Object object) {
        AdapterFactory adapterFactory =
                DecoratedFactoryCache.getDecoratedFactory(editingDomain, treeName);

        if (adapterFactory != null) {
            Object adapter = adapterFactory.adapt(object, ITreeItemContentProvider.class);
            if (adapter instanceof ITreeItemContentProvider) {
                ITreeItemContentProvider contentProvider = (ITreeItemContentProvider) adapter;
                // Returns null when no tree content provider is found.
                return contentProvider.getParent(object);
            }
        }
        return null;
    }

}
