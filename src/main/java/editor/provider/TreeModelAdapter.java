package editor.provider;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree model that can be refreshed as a whole and gives the path of a node.
 */
public interface TreeModelAdapter extends TreeModel {

	void refresh();

	Object[] getPathToRoot(Object node);

	/**
	 * Null for a null node, which stands for the whole tree, and for a node not under the root.
	 */
	default TreePath getTreePath(Object node) {
		// A null node gives a null path without calling getPathToRoot.
		Object[] path = node == null ? null : getPathToRoot(node);
		return path == null ? null : new TreePath(path);
	}
}
