/*
 * Drag-and-drop for a JTree. The last node of each selected path is exported, and a drop becomes a
 * DragAndDropCommand on the row nearest the drop point, with the drop's vertical position within
 * that row passed as the location. Only moves start from the tree, and a drop must offer the
 * JVM-local object flavor.
 */
package editor.provider;

import com.google.common.collect.FluentIterable;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.edit.command.DragAndDropCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeTransferHandler extends EditingTransferHandler {

	private static final long serialVersionUID = 1L;

	public TreeTransferHandler(EditingDomain domain) {
		super(domain);
	}

	@Override
	public int getSourceActions(JComponent component) {
		// Only MOVE is offered, so a drag from the tree is never a copy or a link.
		return MOVE;
	}

	@Override
	protected Transferable createTransferable(JComponent component) {
		Object[] items = this.getTransferItems(component).toArray();
		return new DataHandlerTransferable(items, localObjectFlavor.getMimeType());
	}

	@Override
	protected Collection<?> getTransferItems(JComponent component) {
		JTree tree = (JTree) component;
		// Each selected path contributes its last component, the node itself, in selection-path
		// order.
		return FluentIterable.from(Arrays.asList(tree.getSelectionPaths())).transform(path -> path.getLastPathComponent()).toList();
	}

	@Override
	protected Command createCommand(TransferSupport support) {
		if (!(support.getComponent() instanceof JTree tree)) {
			return UnexecutableCommand.INSTANCE;
		}
		try {
			DataFlavor flavor = new DataFlavor(localObjectFlavor.getMimeType(), localObjectFlavor.getHumanPresentableName(),
					localObjectFlavor.getRepresentationClass().getClassLoader());
			if (!support.isDrop() || !support.isDataFlavorSupported(flavor)) {
				return UnexecutableCommand.INSTANCE;
			}
		} catch (ClassNotFoundException e) {
			LOG.error("error has occurred.", e);
			return UnexecutableCommand.INSTANCE;
		}
		// A tree with nothing selected has no selection path.
		if (tree.getSelectionPath() == null || tree.getSelectionPath().getLastPathComponent() == null) {
			return UnexecutableCommand.INSTANCE;
		}

		Point point = support.getDropLocation().getDropPoint();
		// The closest path is used, so a drop below the last row still targets the last row.
		TreePath path = tree.getClosestPathForLocation((int) point.getX(), (int) point.getY());
		Object dropObject = path.getLastPathComponent();

		Rectangle bounds = tree.getPathBounds(path);
		// Example: row bounds at y 40 with height 20 and a drop at y 45 give 0.25, the upper
		// quarter of the row. A drop below the row gives more than 1.
		float ratio = (float) ((point.getY() - bounds.getY()) / bounds.getHeight());

		// The source is DROP_MOVE, since getSourceActions offers only MOVE.
		int source = convertActions(getSourceActions(tree));
		int action = convertActions(support.getDropAction());

		Collection<?> transferData = readTransferData(support);
		return DragAndDropCommand.create(editingDomain, dropObject, ratio, source, action, transferData);
	}

	private static final Logger LOG = LoggerFactory.getLogger(TreeTransferHandler.class);
}
