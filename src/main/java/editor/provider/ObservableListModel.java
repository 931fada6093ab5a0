/*
 * Swing list model that keeps its own copy of a backing list and reports changes to listeners. The
 * copy is made lazily on first access. refresh then diffs the copy against the backing list,
 * applies removals before insertions and fires one interval event per contiguous run. useEquals
 * decides both how elements are matched in the diff and which list type holds the copy, so
 * identity-based models stay consistent. wrap and unwrapList tie a model to a plain list.
 */
package editor.provider;

import com.google.common.base.Equivalence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;

import org.eclipse.emf.common.util.BasicEList;

public abstract class ObservableListModel<E> extends AbstractListModel<E> implements ListModelAdapter<E> {
    private static final long serialVersionUID = -7436760156516993519L;

    /**
     * Null until first read. Because it is transient, after deserialization it is rebuilt from the
     * backing list on the next access.
     */
    protected transient List<E> items;

    public static <E> ObservableListModel<E> wrap(List<E> list) {
        return new ObservableListModel.DataListModel<>(list);
    }

    public static <E> List<E> unwrapList(ListModel<E> model) {
        if (!(model instanceof ObservableListModel.DataListModel)) {
            throw new IllegalArgumentException("model");
        }
        return ((ObservableListModel.DataListModel<E>) model).backingList();
    }

    @Override
    public int getSize() {
        return items().size();
    }

    @Override
    public E getElementAt(int index) {
        // Throws IndexOutOfBoundsException for a bad index, unlike the combo box subclass.
        return items().get(index);
    }

    public int indexOfItem(Object object) {
        return items().indexOf(object);
    }

    public Iterator<E> iterator() {
        // A read-only view: removing through the iterator throws, so the copy changes only through
        // syncItems.
        return Collections.unmodifiableList(items()).iterator();
    }

    public void refresh() {
        syncItems();
    }

    protected abstract List<E> backingList();

    protected List<E> items() {
        if (items == null) {
            items = copyToList(backingList());
        }
        return items;
    }

    /**
     * Brings the cached items in line with the backing list, firing one event per
     * contiguous range of removed or inserted items.
     */
    protected void syncItems() {
        // With no copy yet there is nothing to report; the next items() call copies the current
        // backing list.
        if (items != null) {
            Equivalence<Object> eq = getEquivalence();

            List<E> backingList = backingList();
            int[] removed = ListDiff.missingIndices(items, backingList, eq);
            if (removed.length > 0) {
                int removeToRange = removed[removed.length - 1];
                int removeFromRange = removeToRange;
                items.remove(removeToRange);
                // Indices are consumed from last to first so that each removal leaves the lower
                // pending positions valid. For removed [1, 2, 5], this fires [5, 5] and then [1,
                // 2].
                for (int i = removed.length - 1; i-- > 0; ) {
                    int index = removed[i];
                    if (removeFromRange - 1 != index) {
                        fireIntervalRemoved(this, removeFromRange, removeToRange);
                        removeToRange = index;
                    }
                    removeFromRange = index;
                    items.remove(index);
                }
                fireIntervalRemoved(this, removeFromRange, removeToRange);
            }

            int[] inserted = ListDiff.missingIndices(backingList, items, eq);
            if (inserted.length > 0) {
                int insertFromRange = inserted[0];
                int insertToRange = insertFromRange;
                // Inserted indices are taken in ascending order against the backing list. For [0,
                // 1, 4], the events are [0, 1] and then [4, 4].
                items.add(insertFromRange, backingList.get(insertFromRange));
                for (int i = 1; i < inserted.length; i++) {
                    int index = inserted[i];
                    if (insertToRange + 1 != index) {
                        fireIntervalAdded(this, insertFromRange, insertToRange);
                        insertFromRange = index;
                    }
                    insertToRange = index;
                    items.add(index, backingList.get(index));
                }
                fireIntervalAdded(this, insertFromRange, insertToRange);
            }
        }
    }

    protected boolean useEquals() {
        return true;
    }

    Equivalence<Object> getEquivalence() {
        return useEquals() ? Equivalence.equals() : Equivalence.identity();
    }

    List<E> copyToList(Collection<E> collection) {
        if (useEquals()) {
            return new ArrayList<>(collection);
        } else {
            // FastCompare matches by identity in indexOf and contains, in line with the identity
            // equivalence.
            return new BasicEList.FastCompare<>(collection);
        }
    }

    private static final class DataListModel<E> extends ObservableListModel<E> {
        private static final long serialVersionUID = -887403948865582780L;
        private final List<E> data;

        public DataListModel(List<E> list) {
            this.data = Objects.requireNonNull(list, "data");
        }

        @Override
        public List<E> backingList() {
            return data;
        }
    }
}
