/*
 * Swing table model whose rows are a lazily made copy of a backing list. refresh diffs the copy
 * against that list, applies removals first and fires one row-deleted or row-inserted event per
 * contiguous run. useEquals picks both the matching rule and the list type that holds the rows.
 */
package editor.provider;

import com.google.common.base.Equivalence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.eclipse.emf.common.util.BasicEList;

public abstract class ObservableTableModel extends AbstractTableModel implements TableModelAdapter {
    private static final long serialVersionUID = 8967495296942051879L;

    protected transient List<Object> items;

    @Override
    public int getRowCount() {
        return items().size();
    }

    @Override
    public Object getRowObject(int rowIndex) {
        List<Object> list = items();
        // Out-of-range indices, including -1, give null rather than an exception.
        if (rowIndex >= 0 && rowIndex < list.size()) {
            return list.get(rowIndex);
        } else {
            return null;
        }
    }

    public int getRowIndex(Object value) {
        // Returns -1 when the value is absent. Matching follows the copy's list type, so it is by
        // identity when useEquals is false.
        return items().indexOf(value);
    }

    @Override
    public void refresh() {
        syncItems();
    }

    protected abstract List<Object> backingList();

    protected List<Object> items() {
        if (items == null) {
            items = copyToList(backingList());
        }
        return items;
    }

    /**
     * Brings the cached rows in line with the backing list, firing one event per
     * contiguous range of deleted or inserted rows.
     */
    protected void syncItems() {
        // Nothing is fired before the rows have been read for the first time.
        if (items != null) {
            Equivalence<Object> eq = getEquivalence();
            List<Object> backingList = backingList();
            int[] removed = ListDiff.missingIndices(items, backingList, eq);
            if (removed.length > 0) {
                int removeToRange = removed[removed.length - 1];
                int removeFromRange = removeToRange;
                items.remove(removeToRange);
                // Deletions run from the highest index down so that lower indices stay valid.
                // Removed [1, 2, 5] fires rows 5..5 and then 1..2.
                for (int i = removed.length - 1; i-- > 0; ) {
                    int index = removed[i];
                    if (removeFromRange - 1 != index) {
                        fireTableRowsDeleted(removeFromRange, removeToRange);
                        removeToRange = index;
                    }
                    removeFromRange = index;
                    items.remove(index);
                }
                fireTableRowsDeleted(removeFromRange, removeToRange);
            }
            int[] inserted = ListDiff.missingIndices(backingList, items, eq);
            if (inserted.length > 0) {
                int insertFromRange = inserted[0];
                int insertToRange = insertFromRange;
                items.add(insertFromRange, backingList.get(insertFromRange));
                // Insertions run upward against the backing list's positions. Inserted [0, 1, 4]
                // fires rows 0..1 and then 4..4.
                for (int i = 1; i < inserted.length; i++) {
                    int index = inserted[i];
                    if (insertToRange + 1 != index) {
                        fireTableRowsInserted(insertFromRange, insertToRange);
                        insertFromRange = index;
                    }
                    insertToRange = index;
                    items.add(index, backingList.get(index));
                }
                fireTableRowsInserted(insertFromRange, insertToRange);
            }
        }
    }

    /**
     * Returning false switches both the diff and the row list to identity matching.
     */
    protected boolean useEquals() {
        return true;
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
