/*
 * Swing tree model that loads each node's children on demand through loadChildren and caches them
 * per node. refresh() drops the whole cache and announces a full structure change. refresh(node)
 * diffs one cached child list against freshly loaded children and fires removals, then a change
 * for every remaining child, then insertions. Subclasses supply the root, children and parent of a
 * node, and parent links drive the path and membership checks. Nodes match by identity unless
 * useEquals is overridden.
 */
package editor.provider;

import com.google.common.base.Equivalence;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.eclipse.emf.common.util.BasicEList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public abstract class ObservableTreeModel implements TreeModelAdapter {
    private static final Logger logger = LoggerFactory.getLogger(ElementTreeModel.class);
    private static final Marker marker = MarkerFactory.getMarker("provider");

    private final EventListenerList listeners = new EventListenerList();
    /**
     * Built in the field initializer, so useEquals runs before subclass constructors and an
     * override must not rely on subclass instance fields. The map type keeps lookups consistent
     * with the equivalence.
     */
    protected final Map<Object, List<Object>> childCache = useEquals() ? new HashMap<>() : new IdentityHashMap<>();

    @Override
    public Object getRoot() {
        return getRootNode();
    }

    @Override
    public Object getChild(Object parent, int index) {
        // All child lookups go through childrenOf, so the first query for a node loads and caches
        // its children.
        return childrenOf(parent).get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return childrenOf(parent).size();
    }

    public Object getParent(Object child) {
        return getParentOf(child);
    }

    @Override
    public boolean isLeaf(Object node) {
        return childrenOf(node).isEmpty();
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {}

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        return childrenOf(parent).indexOf(child);
    }

    /**
     * Follows getParentOf upward and returns the nodes root first. If the chain reaches null
     * before the root, the result is null.
     */
    public Object[] getPathToRoot(Object node) {
        List<Object> path = new ArrayList<>();
        while (node != null) {
            path.add(node);
            if (isRoot(node)) {
                Collections.reverse(path);
                return path.toArray();
            }
            node = getParentOf(node);
        }
        return null;
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }

    @Override
    public void refresh() {
        // Dropping the cache forces every node's children to reload when listeners query the tree
        // after the event.
        clearCache();
        int[] indices = null;
        Object[] children = null;
        fireTreeStructureChanged(null, indices, children);
    }

    public void refresh(Object node) {
        updateChildren(node);
    }

    protected abstract Object getRootNode();

    protected abstract List<Object> loadChildren(Object parent);

    protected abstract Object getParentOf(Object child);

    protected List<Object> childrenOf(Object node) {
        // The loaded list is copied, so later diffs edit the cached copy and not whatever
        // loadChildren returned.
        return childCache.computeIfAbsent(node, key -> copyToList(loadChildren(key)));
    }

    /**
     * Brings the cached children of {@code node} in line with the current ones and fires
     * the matching removed, changed and inserted events.
     */
    protected void updateChildren(Object node) {
        // Nodes whose children were never loaded are skipped, since nothing about their children
        // has been reported.
        List<Object> cachedChildren = childCache.get(node);
        if (cachedChildren != null) {
            // A node no longer reachable from the root loses the cached children of itself and all
            // its descendants, and no event is fired.
            if (!isInTree(node)) {
                removeCached(node, true);
                return;
            }
            Equivalence<Object> eq = getEquivalence();
            List<Object> newList = loadChildren(node);

            int[] removed = ListDiff.missingIndices(cachedChildren, newList, eq);
            if (removed.length > 0) {
                Object[] children = new Object[removed.length];
                // Removal runs from the last index down so that earlier indices stay valid, and
                // children[i] lines up with removed[i] in the event. Each removed child's subtree
                // is evicted from the cache.
                for (int i = removed.length; i-- > 0; ) {
                    int index = removed[i];
                    Object cachedChild = cachedChildren.remove(index);
                    children[i] = cachedChild;
                    removeCached(cachedChild, true);
                }
                fireTreeNodesRemoved(node, removed, children);
            }
            // Every remaining child is reported as changed, so labels refresh even when the child
            // list is otherwise unchanged.
            Object[] children = cachedChildren.toArray();
            int[] indices = IntStream.range(0, cachedChildren.size())
                    .toArray();
            fireTreeNodesChanged(node, indices, children);

            // Insertions run in ascending order at the new list's positions. For example, cached
            // [A, B, C] with new [A, C, D] and removed [1] leaves [A, C], and inserted [2] then
            // adds D at position 2.
            int[] inserted = ListDiff.missingIndices(newList, cachedChildren, eq);
            if (inserted.length > 0) {
                children = new Object[inserted.length];
                for (int i = 0; i < inserted.length; i++) {
                    int index = inserted[i];
                    Object newChild = newList.get(index);
                    children[i] = newChild;
                    cachedChildren.add(index, newChild);
                    // Clears any cache left for an object seen earlier elsewhere in the tree, so
                    // its children are loaded afresh.
                    removeCached(newChild, true);
                }
                fireTreeNodesInserted(node, inserted, children);
            }
        }
    }

    protected void clearCache() {
        childCache.clear();
    }

    protected boolean isRoot(Object node) {
        return node != null && getEquivalence()
                .equivalent(getRoot(), node);
    }

    protected boolean isInTree(Object node) {
        // Walks parents until the root is met; a node whose chain ends in null is treated as
        // outside the tree.
        while (node != null) {
            if (isRoot(node)) {
                return true;
            }
            node = getParentOf(node);
        }
        return false;
    }

    protected void fireTreeNodesChanged(Object source, int[] childIndices, Object[] children) {
        TreePath path = getTreePath(source);
        TreeModelEvent event = new TreeModelEvent(this, path, childIndices, children);
        logger.trace(marker, "treeNodesChanged: {}", event);
        // The listener array interleaves class keys and listeners, so the instanceof check skips
        // the keys. The other fire methods use the same loop.
        for (Object listener : listeners.getListenerList()) {
            if (listener instanceof TreeModelListener) {
                ((TreeModelListener) listener).treeNodesChanged(event);
            }
        }
    }

    protected void fireTreeNodesInserted(Object source, int[] childIndices, Object[] children) {
        TreePath path = getTreePath(source);
        TreeModelEvent event = new TreeModelEvent(this, path, childIndices, children);
        logger.trace(marker, "treeNodesInserted: {}", event);
        for (Object listener : listeners.getListenerList()) {
            if (listener instanceof TreeModelListener) {
                ((TreeModelListener) listener).treeNodesInserted(event);
            }
        }
    }

    protected void fireTreeNodesRemoved(Object source, int[] childIndices, Object[] children) {
        TreePath path = getTreePath(source);
        TreeModelEvent event = new TreeModelEvent(this, path, childIndices, children);
        logger.trace(marker, "treeNodesRemoved: {}", event);
        for (Object listener : listeners.getListenerList()) {
            if (listener instanceof TreeModelListener) {
                ((TreeModelListener) listener).treeNodesRemoved(event);
            }
        }
    }

    protected void fireTreeStructureChanged(Object source, int[] childIndices, Object[] children) {
        TreePath path = getTreePath(source);
        TreeModelEvent event = new TreeModelEvent(this, path, childIndices, children);
        logger.trace(marker, "treeStructureChanged: {}", event);
        for (Object listener : listeners.getListenerList()) {
            if (listener instanceof TreeModelListener) {
                ((TreeModelListener) listener).treeStructureChanged(event);
            }
        }
    }

    protected boolean useEquals() {
        return false;
    }

    /** Removes the cached children of {@code node}, and with {@code recursive} those of all its descendants. */
    List<Object> removeCached(Object node, boolean recursive) {
        // Returns only the node's own cached children, or null if none were cached. With recursive
        // false, descendants stay cached.
        List<Object> children = childCache.remove(node);
        if (children != null && !children.isEmpty() && recursive) {
            // Breadth-first: for each dequeued child list, the cached lists of its members are
            // removed and queued in turn. Empty lists are not queued.
            Deque<List<Object>> deque = new ArrayDeque<>();
            deque.offer(children);
            do {
                for (Object child : deque.remove()) {
                    List<Object> grandChildren = childCache.remove(child);
                    if (grandChildren != null && !grandChildren.isEmpty()) {
                        deque.offer(grandChildren);
                    }
                }
            } while (!deque.isEmpty());
        }
        return children;
    }

    Equivalence<Object> getEquivalence() {
        return useEquals() ? Equivalence.equals() : Equivalence.identity();
    }

    <E> List<E> copyToList(Collection<E> collection) {
        if (useEquals()) {
            return new ArrayList<>(collection);
        } else {
            return new BasicEList.FastCompare<>(collection);
        }
    }
}
