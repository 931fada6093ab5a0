package editor.provider;

import com.google.common.collect.Iterators;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import editor.provider.PropertyHandler.DescriptorFilteredHandler;
import editor.provider.PropertyHandler.HandlerCollection;

/**
 * A collection of {@link DescriptorFilteredHandler} objects ordered by priority, without duplicates.
 */
public class PredicateDescriptorList extends AbstractCollection<DescriptorFilteredHandler> implements HandlerCollection {

    @Override
    public Iterator<DescriptorFilteredHandler> iterator() {
        // Descriptors come out in ascending priority order. Entries of equal priority keep their
        // insertion order.
        // Its remove takes out the entry, so the inherited clear, removeAll and retainAll work.
        return Iterators.transform(entries.iterator(), e -> e.descriptor);
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public boolean add(DescriptorFilteredHandler predicateDescriptor, int priority) {
        Objects.requireNonNull(predicateDescriptor, "predicateDescriptor");
        /*
         * Returns false if it already contains an equal element, even if its
         * priority is different from that of the new element.
         */
        int i = 0;
        // the new entry goes after the last entry whose priority is not greater
        for (ListIterator<Entry> iter = entries.listIterator(); iter.hasNext();) {
            Entry entry = iter.next();
            // The whole list is scanned before inserting, so a duplicate at any position is
            // rejected.
            if (predicateDescriptor.equals(entry.descriptor)) {
                return false;
            }
            // The index only advances past entries whose priority is not greater than the new one.
            // If every entry's priority is greater, it stays 0 and the new entry goes first.
            if (priority >= entry.priority) {
                i = iter.nextIndex();
            }
        }
        // For example, with priorities [1, 3, 3, 5], adding priority 3 gives i = 3, so the list
        // becomes [1, 3, 3, new 3, 5].
        entries.add(i, new Entry(predicateDescriptor, priority));
        return true;
    }

    @Override
    public boolean remove(Object o) {
        // At most one entry matches, because add never stores equal descriptors. A null argument
        // matches nothing, since stored descriptors are never null.
        for (Iterator<Entry> i = entries.iterator(); i.hasNext();) {
            Entry entry = i.next();
            if (entry.descriptor.equals(o)) {
                i.remove();
                return true;
            }
        }
        return false;
    }

    static class Entry {
        final DescriptorFilteredHandler descriptor;
        final int priority;

        protected Entry(DescriptorFilteredHandler factory, int priority) {
            Objects.requireNonNull(factory, "factory");
            this.descriptor = factory;
            this.priority = priority;
        }
    }

    protected final List<Entry> entries = new ArrayList<>();
}
