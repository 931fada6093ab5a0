package editor.provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.AdapterFactory;

/**
 * {@link ItemCreator}s are used to create item objects for their
 * <em>target</em>.
 * 
 *
 */
public interface ItemCreator {

	/**
	 * Creates an <em>item</em> for the given target <code>object</code> and parent <code>item</code>.
	 */
	Object createItem(Object object, Object parent, Object item);

    /**
     * Creates the items with the {@link ItemCreator} adapted from the context;
     * the list is empty if there is no such adapter. {@code null} items are skipped.
     */
    static List<?> createItems(
            AdapterFactory adapterFactory, Object context, Object parent,
            Collection<?> children) {
        // The result is empty when the adapter factory yields no ItemCreator for the context.
        List<Object> result = new ArrayList<>(children.size());
        Object adapter = adapterFactory.adapt(context, ItemCreator.class);
        if (adapter instanceof ItemCreator) {
            ItemCreator itemCreator = (ItemCreator) adapter;
            for (Object child : children) {
                Object itemChild = itemCreator.createItem(context, parent, child);
                if (itemChild != null) {
                    result.add(itemChild);
                }
            }
        }
        return result;
    }
	
}
