package editor.provider;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.eclipse.emf.edit.provider.IDisposable;

/**
 * A {@link ObservableTreeModel} for JTree with just one {@link #setInput(Object) input element}.
 * <p>
 * The root element of a tree model is the {@link #setInput(Object) input element}.
 * </p>
 * <p>
 * The children of a tree model can be obtained by
 * {@link InputChangeListener#getChildren(Object)} from the {@link #getNotifier() notifier}.
 * So the notifier observes the input element for getting correct data.
 * </p>
 *
 * @see InputChangeListener
 */
public class ElementTreeModel extends ObservableTreeModel implements ViewerRefresher, IDisposable {
  protected InputChangeListener notifier;
  protected Object element;
  /**
   * Set when the input changes after nodes were cached; the next refresh then rebuilds the whole
   * tree instead of updating cached nodes.
   */
  protected boolean fullRefreshPending;

  /**
   * Constructs this tree model.
   *
   * @param notifier
   *          the {@link InputChangeListener change notifier} to observe a change of the input element
   */
  public ElementTreeModel(InputChangeListener notifier) {
    this.notifier = notifier;
  }

  // public accessor methods
  // -----------------------
  /**
   * Returns the {@link InputChangeListener} that observes the input element and provides the
   * children through {@link InputChangeListener#getChildren(Object)}.
   *
   * @return the change notifier
   */
  public InputChangeListener getNotifier() {
    return notifier;
  }

  /**
   * Sets the given {@code notifier} as the {@link InputChangeListener} of this model.
   *
   * @param notifier a change notifier
   */
  public void setNotifier(InputChangeListener notifier) {
    // The old notifier is detached from the current input before the new one is attached to it;
    // with no input, the new notifier is not told of any.
    if (this.notifier != null) {
      this.notifier.inputChanged(null, element, null);
    }
    if (notifier != null && element != null) {
      notifier.inputChanged(this, null, element);
    }
    this.notifier = notifier;
  }

  /**
   * Disposes this object.
   *
   * @see org.eclipse.emf.edit.provider.IDisposable#dispose()
   */
  @Override
  public void dispose() {
    // The notifier is cleared first, so setInput(null) does not notify the disposed notifier;
    // isDisposed depends on this field being null.
    if (notifier != null) {
      notifier.dispose();
      notifier = null;
    }
    setInput(null);
  }

  /**
   * Returns whether this object is disposed of.
   */
  @Override
  public boolean isDisposed() {
    return notifier == null;
  }

  /**
   * Gets the input element of this model as tree root.
   *
   * @see ElementTreeModel#setInput(Object)
   */
  public Object getRootElement() {
    return getRoot();
  }

  @Override
  public void setInput(Object newElement) {
    setElement(newElement);
  }

  @Override
  public void refresh() {
    if (fullRefreshPending) {
      fullRefreshPending = false;
      super.refresh();
    } else {
      // walk the cached nodes breadth-first and update their children
      final Deque<Object> deque = new ArrayDeque<>();
      // With no input there is no root, and so nothing to walk.
      if (getRoot() != null) {
        deque.offer(getRoot());
      }
      Object node;
      while ((node = deque.poll()) != null) {
        // Only nodes with cached children are visited, so branches never loaded are skipped. The
        // children are queued before updateChildren, so the walk follows the list cached before
        // the update.
        final List<Object> children = childCache.get(node);
        if (children != null) {
          deque.addAll(children);
          updateChildren(node);
        }
      }
    }
  }

  public void setElement(Object newElement) {
    final Object oldValue = element;
    if (!getEquivalence().equivalent(oldValue, newElement)) {
      // This must be read before clearCache empties the cache.
      fullRefreshPending = !childCache.isEmpty();
      this.element = newElement;
      clearCache();

      if (notifier != null) {
        notifier.inputChanged(this, oldValue, newElement);
      }
    }
  }

  @Override
  public void update(Object element) {
    updateNode(element);
  }

  @Override
  protected Object getRootNode() {
    return element;
  }

  protected Collection<?> getChildren(Object userObject) {
    return notifier.getChildren(userObject);
  }

  @Override
  protected List<Object> loadChildren(Object userObject) {
    // Empty when disposed or when the notifier gives null or no children. A List is used as
    // returned; any other collection is copied.
    if (notifier == null) {
      return Collections.emptyList();
    }
    final Collection<?> children = getChildren(userObject);
    if (children == null || children.isEmpty()) {
      return Collections.emptyList();
    }
    return children instanceof List ? (List<Object>) children : new ArrayList<>(children);
  }

  @Override
  protected Object getParentOf(Object userObject) {
    // The root has no parent and the notifier is not asked for one.
    if (notifier != null && !isRoot(userObject)) {
      return notifier.getParent(userObject);
    }
    return null;
  }

  protected void updateNode(Object element) {
    if (!isInTree(element)) {
      return;
    }
    if (isRoot(element)) {
      // A change to the root is fired with null indices and children, because the root has no
      // parent to index it under.
      fireTreeNodesChanged(element, null, null);
    } else {
      final Object parent = getParentOf(element);
      final int index = getIndexOfChild(parent, element);
      // A node that is not found under its parent fires no event.
      if (index >= 0) {
        fireTreeNodesChanged(parent, new int[]{index}, new Object[]{element});
      }
    }
  }
}
