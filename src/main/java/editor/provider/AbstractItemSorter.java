/*
 * Orders items by their model-tree label text, using a comparator built on first use and then kept
 * in comparator. Labels are compared with the default-locale Collator, and null labels sort after
 * all others.
 */
package editor.provider;

import java.text.Collator;
import java.util.Comparator;
import java.util.Objects;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.ComposeableAdapterFactory;

public abstract class AbstractItemSorter implements ComparatorProvider {

    protected final AdapterFactory adapterFactory;
    protected Comparator<Object> comparator;

    public AbstractItemSorter(AdapterFactory adapterFactory) {
        this.adapterFactory = Objects.requireNonNull(adapterFactory, "adapterFactory");
    }

    protected Comparator<Object> getComparator() {
        if (comparator == null) {
            Comparator<String> stringComparator =
                    Comparator.nullsLast(Collator.getInstance());
            comparator = ItemLabels.textComparator(getRootFactory(),
                    LabelFormat.MODEL_TREE, stringComparator);
        }
        return comparator;
    }
    /**
     * When the factory is a ComposeableAdapterFactory, its root factory is used instead, so a
     * factory nested in a composition looks labels up from the top of it.
     */
    protected AdapterFactory getRootFactory() {
        return adapterFactory instanceof ComposeableAdapterFactory
                ? ((ComposeableAdapterFactory)adapterFactory).getRootAdapterFactory()
                : adapterFactory;
    }
}
