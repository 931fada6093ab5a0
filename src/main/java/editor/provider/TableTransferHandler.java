/*
 * Drag-and-drop for a JTable whose model is a TableModelAdapter. The selected rows are exported as
 * their row objects, and a drop becomes a DragAndDropCommand aimed at the row under the drop
 * point. Only moves can start from the table, and copies to the clipboard are delegated to a
 * separate shared handler. In the insert drop modes, a command is kept only when its feedback is
 * insert-before or insert-after.
 */
package editor.provider;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JTable;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.edit.command.DragAndDropCommand;
import org.eclipse.emf.edit.command.DragAndDropFeedback;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableTransferHandler extends EditingTransferHandler {
  private static final long serialVersionUID = 1L;
  /**
   * Shared by every instance, and only COPY exports to the clipboard are routed to it.
   */
  private static final TreeTableTransferHandler clipboardHandler = new TreeTableTransferHandler();

  public TableTransferHandler(EditingDomain domain) {
    super(domain);
  }

  @Override
  public int getSourceActions(JComponent component) {
    // Only MOVE is offered as a source action, so a drag from the table never copies or links.
    return MOVE;
  }

  @Override
  public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
    if (action == COPY) {
      clipboardHandler.exportToClipboard(comp, clip, action);
    } else {
      super.exportToClipboard(comp, clip, action);
    }
  }

  @Override
  protected Collection<?> getTransferItems(JComponent component) {
    JTable table = (JTable) component;
    if (!(table.getModel() instanceof TableModelAdapter model)) {
      return null;
    }
    // View rows are mapped to model rows first, so sorting or filtering in the table does not
    // change which objects are taken. The order follows getSelectedRows.
    return IntStream.of(table.getSelectedRows()).map(table::convertRowIndexToModel).mapToObj(model::getRowObject).collect(Collectors.toList());
  }

  @Override
  protected Command createCommand(TransferSupport support) {
    if (!(support.getComponent() instanceof JTable table)) {
      return UnexecutableCommand.INSTANCE;
    }
    try {
      DataFlavor flavor = new DataFlavor(localObjectFlavor.getMimeType(), localObjectFlavor.getHumanPresentableName(),
              localObjectFlavor.getRepresentationClass().getClassLoader());
      // Only drops, not pastes, that offer the local object flavor go further.
      if (!support.isDrop() || !support.isDataFlavorSupported(flavor)) {
        return UnexecutableCommand.INSTANCE;
      }
    } catch (ClassNotFoundException e) {
      LOG.error("error has occurred.", e);
      return UnexecutableCommand.INSTANCE;
    }

    int row = ((JTable.DropLocation) support.getDropLocation()).getRow();
    // The row is -1 when the drop point is over no row. An empty table has no row to drop next to.
    if (row < 0 || table.getRowCount() == 0) {
      return UnexecutableCommand.INSTANCE;
    }

    if (!(table.getModel() instanceof TableModelAdapter model)) {
      return UnexecutableCommand.INSTANCE;
    }

    // A row equal to the row count means a drop past the last row, so the drop is aimed at the
    // last row with ratio 1. Example: with 5 rows, drop row 5 gives after true and row 4.
    boolean after = row >= table.getRowCount();
    if (after) {
      row--;
    }
    Object dropObject = model.getRowObject(table.convertRowIndexToModel(row));

    JTable.DropLocation dropLocation = (JTable.DropLocation) support.getDropLocation();
    // The ratio is the location within the target row that DragAndDropCommand uses. It is 0 for an
    // insert above the row and 1 otherwise, including an insert past the last row.
    float ratio = dropLocation.isInsertRow() && !after ? 0.0f : 1.0f;
    // Both values pass through convertActions. The source is DROP_MOVE here, and the action is the
    // drop action chosen for this drop.
    int source = convertActions(getSourceActions(table));
    int action = convertActions(support.getDropAction());

    Collection<?> transferData = readTransferData(support);
    Command command = DragAndDropCommand.create(editingDomain, dropObject, ratio, source, action, transferData);

    DropMode dropMode = table.getDropMode();
    // In the other drop modes, or when the command cannot execute, the command is returned as
    // built.
    if (command.canExecute() && dropMode != null) {
      switch (dropMode) {
        case INSERT:
        case INSERT_ROWS:
        case INSERT_COLS:
          // command が DragAndDropFeedback の場合のみ
          if (command instanceof DragAndDropFeedback) {
            DragAndDropFeedback feedback = (DragAndDropFeedback) command;
            // Any feedback other than insert-before and insert-after, such as dropping onto the
            // row, is disposed and refused.
            switch (feedback.getFeedback()) {
              case DragAndDropFeedback.FEEDBACK_INSERT_BEFORE:
              case DragAndDropFeedback.FEEDBACK_INSERT_AFTER:
                break;
              default:
                command.dispose();
                return UnexecutableCommand.INSTANCE;
            }
          }
          break;
        default:
      }
    }
    return command;
  }

  private static final Logger LOG = LoggerFactory.getLogger(TableTransferHandler.class);
}
