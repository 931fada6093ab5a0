package editor.provider;

import java.util.Collection;

/**
 * The content source of a tree: the elements of a table, plus the children and parent of a node.
 */
public interface InputChangeListener extends ChangeNotifier {

	Collection<?> getChildren(Object parent);

	Object getParent(Object element);
}
