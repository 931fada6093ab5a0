package editor.provider;

import javax.swing.ListModel;

/**
 * A list model kept in step with a backing list.
 */
public interface ListModelAdapter<E> extends ListModel<E> {
}
