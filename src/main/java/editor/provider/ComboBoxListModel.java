/*
 * Swing combo box model over a list. ObservableListModel supplies element access and the lazy copy
 * of the list, and this class adds a selection that does not depend on the list contents.
 * wrapComboBox builds a model over a list, and unwrapComboBoxList returns that list again.
 */
package editor.provider;

import java.util.List;
import java.util.Objects;

import javax.swing.ComboBoxModel;

public abstract class ComboBoxListModel<E> extends ObservableListModel<E> implements ComboBoxModel<E> {
    private static final long serialVersionUID = 5847088741788182688L;

    /**
     * The selection need not be an element of the list. It is compared with the model's
     * equivalence, which is equals by default.
     */
    protected Object selectedItem;

    public static <E> ComboBoxListModel<E> wrapComboBox(List<E> list) {
        return new ComboBoxListModel.DataComboBoxModel<>(list);
    }

    /**
     * Throws IllegalArgumentException for any model not built by wrapComboBox, including other
     * ComboBoxListModel subclasses.
     */
    public static <E> List<E> unwrapComboBoxList(ComboBoxModel<E> model) {
        if (!(model instanceof ComboBoxListModel.DataComboBoxModel)) {
            throw new IllegalArgumentException("model");
        }
        return ((ComboBoxListModel.DataComboBoxModel<E>) model).backingList();
    }

    @Override
    public void setSelectedItem(Object item) {
        // Setting an equivalent item fires nothing. The -1 indices report a selection change, not
        // a changed element range.
        if (!getEquivalence().equivalent(selectedItem, item)) {
            selectedItem = item;
            fireContentsChanged(this, -1, -1);
        }
    }

    @Override
    public Object getSelectedItem() {
        return selectedItem;
    }

    @Override
    public E getElementAt(int index) {
        List<E> list = items();
        // Unlike the inherited version, an out-of-range index gives null instead of an exception.
        if (index >= 0 && index < list.size()) {
            return list.get(index);
        } else {
            return null;
        }
    }

    private static final class DataComboBoxModel<E> extends ComboBoxListModel<E> {
        private static final long serialVersionUID = -8326285810973991709L;
        private final List<E> data;

        public DataComboBoxModel(List<E> list) {
            this.data = Objects.requireNonNull(list, "data");
        }

        @Override
        public List<E> backingList() {
            return data;
        }
    }
}
