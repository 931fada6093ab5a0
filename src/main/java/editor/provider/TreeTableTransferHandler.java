/*
 * Lets Swing copy the selection of a JTable or JTree as plain text. createTransferable wraps the
 * component in a transferable that offers only the string flavor; the text itself is built when
 * getTransferData is called, from the selection the component has at that moment. Cells and nodes
 * holding a String are used directly; other values are drawn with the component's renderer, and
 * the text of the returned label or text component, or of those nested in it, is collected.
 */
package editor.provider;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Transfer handler that copies the selected table cells or tree rows as text
 */
public class TreeTableTransferHandler extends TransferHandler {
    private static final long serialVersionUID = 1L;

    @Override
    protected Transferable createTransferable(JComponent component) {
        if (component instanceof JTable) {
            return new TableTransferable((JTable) component);
        } else if (component instanceof JTree) {
            return new TreeTransferable((JTree) component);
        }
        // Other components get the default TransferHandler behaviour.
        return super.createTransferable(component);
    }

    @Override
    public int getSourceActions(JComponent c) {
        // Only copying is offered, for every component, so transfers from this handler are never
        // moves.
        return COPY;
    }

    private static class TableTransferable extends BaseTransferable {
        private JTable table;

        public TableTransferable(JTable table) {
            this.table = table;
        }

        @Override
        public Object getTransferData(DataFlavor flavor)
                throws IOException, UnsupportedFlavorException {
            if (isDataFlavorSupported(flavor)) {
                StringBuilder sb = new StringBuilder();
                // Rows and columns are taken separately, so the copied block is every selected row
                // crossed with every selected column.
                int[] rows = table.getSelectedRows();
                int[] cols = table.getSelectedColumns();
                for (int r = 0; r < rows.length; ++r) {
                    if (r > 0) {
                        // Rows are joined by the platform line separator and cells by tabs; for
                        // example rows 0 and 2 with columns 1 and 3 give two lines of two
                        // tab-separated cells each, with no trailing separator.
                        sb.append(System.lineSeparator());
                    }
                    for (int c = 0; c < cols.length; ++c) {
                        if (c > 0) {
                            sb.append('\t');
                        }
                        sb.append(cellText(table, rows[r], cols[c]));
                    }
                }
                return sb.toString();
            }
            // Any flavor other than stringFlavor is refused.
            throw new UnsupportedFlavorException(flavor);
        }

        private String cellText(JTable table, int row, int col) {
            Object value = table.getValueAt(row, col);
            if (value instanceof String) {
                return (String) value;
            }
            TableCellRenderer renderer = table.getCellRenderer(row, col);
            // The renderer is asked for the cell drawn as unselected and without focus.
            return componentString(renderer.getTableCellRendererComponent(table, value, false, false,
                    row, col));
        }
    }

    private static class TreeTransferable extends BaseTransferable {
        private JTree tree;

        public TreeTransferable(JTree tree) {
            this.tree = tree;
        }

        @Override
        public Object getTransferData(DataFlavor flavor)
                throws IOException, UnsupportedFlavorException {
            if (isDataFlavorSupported(flavor)) {
                StringBuilder sb = new StringBuilder();
                // Tree rows are written one per line in the order getSelectionRows returns them.
                int[] rows = tree.getSelectionRows();
                for (int r = 0; r < rows.length; ++r) {
                    if (r > 0) {
                        sb.append(System.lineSeparator());
                    }
                    sb.append(treeNodeText(tree, rows[r]));
                }
                return sb.toString();
            }
            throw new UnsupportedFlavorException(flavor);
        }

        private String treeNodeText(JTree tree, int row) {
            TreePath path = tree.getPathForRow(row);
            // The last component of the row's path is the node value shown in that row.
            Object value = path.getLastPathComponent();
            if (value instanceof String) {
                return (String) value;
            }
            TreeCellRenderer renderer = tree.getCellRenderer();
            // The node is drawn as not selected, not expanded, not a leaf and without focus.
            return componentString(renderer.getTreeCellRendererComponent(tree, value, false, false,
                    false, row, false));
        }
    }

    private static abstract class BaseTransferable implements Transferable {
        /* @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor) */
        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.stringFlavor.equals(flavor);
        }

        /* @see java.awt.datatransfer.Transferable#getTransferDataFlavors() */
        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { DataFlavor.stringFlavor };
        }

        /**
         * Only JLabel and JTextComponent contribute text; any other component gives null so the
         * caller descends into it.
         */
        protected String componentText(Component component) {
            if (component instanceof JLabel) {
                return ((JLabel) component).getText();
            } else if (component instanceof JTextComponent) {
                return ((JTextComponent) component).getText();
            } else {
                return null;
            }
        }

        protected String componentString(Component component) {
            // When no text is found anywhere in the component tree, the empty string is returned
            // instead of null.
            return Objects.toString(appendComponentText(component, null), "");
        }

        private CharSequence appendComponentText(Component component, CharSequence sb) {
            // A component with non-null text is used whole and its children are not visited.
            String text = componentText(component);
            if (text != null) {
                if (sb instanceof StringBuilder) {
                    // The first text is kept as the String itself; a StringBuilder is made only
                    // when a second text arrives and is appended to after that. For a panel
                    // holding labels "A" and "B" this yields "A", then a builder holding "AB".
                    sb = ((StringBuilder) sb).append(text);
                } else {
                    if (sb != null) {
                        sb = new StringBuilder(sb).append(text);
                    } else {
                        sb = text;
                    }
                }
            } else if (component instanceof Container) {
                Container container = (Container) component;
                final int count = container.getComponentCount();
                // Children are visited depth-first in container order, and their texts are joined
                // with no separator.
                for (int i = 0; i < count; ++i) {
                    Component child = container.getComponent(i);
                    sb = appendComponentText(child, sb);
                }
            }
            return sb;
        }
    }
}
