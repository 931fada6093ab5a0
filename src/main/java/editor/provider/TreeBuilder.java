package editor.provider;

import java.awt.Color;
import java.awt.GraphicsEnvironment;

import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.plaf.UIResource;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.IDisposable;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

/**
 * A builder that create and configure {@link JTree}. The member of this class is nearly the same as JTree.
 *
 * @param <Builder> the concrete builder type returned by the setters
 */
public class TreeBuilder<Builder extends TreeBuilder<?>> extends ViewerBuilder {

    protected TreeBuilder() {
    }

    protected TreeBuilder(EditingDomain ed) {
        super(ed);
    }

    public static TreeBuilder<?> newBuilder() {
        return new TreeBuilder<>();
    }

    public static TreeBuilder<?> newBuilder(EditingDomain ed) {
        return new TreeBuilder<>(ed);
    }

    /**
     * A null tree is a no-op. Disposes the model, renderer and editor, but only those that
     * implement IDisposable.
     */
    public static void disposeTree(JTree tree) {
        if (tree == null) {
            return;
        }
        TreeModel model = tree.getModel();
        if (model instanceof IDisposable) {
            ((IDisposable) model).dispose();
        }
        TreeCellRenderer renderer = tree.getCellRenderer();
        if (renderer instanceof IDisposable) {
            ((IDisposable) renderer).dispose();
        }
        TreeCellEditor editor = tree.getCellEditor();
        if (editor instanceof IDisposable) {
            ((IDisposable) editor).dispose();
        }
    }

    /**
     * The tree must not be null. Returns null unless the model is an ElementTreeModel whose
     * notifier is an AsyncViewerContentProvider.
     */
    public static AdapterFactory adapterFactoryOf(JTree tree) {
        TreeModel model = tree.getModel();
        if (model instanceof ElementTreeModel) {
            InputChangeListener notifier = ((ElementTreeModel) model).getNotifier();
            if (notifier instanceof AsyncViewerContentProvider) {
                return ((AsyncViewerContentProvider) notifier).getAdapterFactory();
            }
        }
        return null;
    }

    /**
     * Creates and configures a JTree object.
     * 
     * @return JTree object
     */
    public JTree buildTree() {
        return configureTree(createTree());
    }

    /**
     * Configures JTree object.
     * 
     * @param tree JTree object
     * @return JTree object
     */
    public JTree configureTree(JTree tree) {
        // The renderer is resolved first because the default editor is built around it. Swapping
        // these steps would give the editor a renderer the tree does not use.
        TreeCellRenderer renderer = resolveCellRenderer(tree);
        if (renderer != null) {
            tree.setCellRenderer(renderer);
        }
        TreeCellEditor editor = resolveCellEditor(tree, renderer);
        // A null editor leaves the tree's current editor in place.
        if (editor != null) {
            tree.setCellEditor(editor);
        }
        TreeModel model = resolveTreeModel();
        // A null model keeps the tree's existing model.
        if (model != null) {
            tree.setModel(model);
        }
        // This is always applied, even over an editor set explicitly. editable defaults to false,
        // so a fresh builder yields a read-only tree.
        tree.setEditable(editable);

        if (transferHandler != null) {
            // nodes can be dragged only when the handler supports moving
            int sourceActions = transferHandler.getSourceActions(tree);
            if ((sourceActions & TransferHandler.MOVE) != 0) {
                // JTree.setDragEnabled(true) throws HeadlessException when headless, so only the
                // drag flag is skipped there.
                if (!GraphicsEnvironment.isHeadless()) {
                    tree.setDragEnabled(true);
                }
                // Trees use DropMode.ON_OR_INSERT, which allows dropping on or between nodes,
                // whereas tables use INSERT_ROWS.
                tree.setDropMode(DropMode.ON_OR_INSERT);
            }
            tree.setTransferHandler(transferHandler);
        }
        return tree;
    }

    /**
     * Sets TreeModel Object.
     * 
     * @param treeModel TreeModel object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setTreeModel(TreeModel treeModel) {
        this.treeModel = treeModel;
        return (Builder) self;
    }

    /**
     * Sets TreeCellRenderer Object.
     * 
     * @param cellRenderer TreeCellRenderer Object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setCellRenderer(TreeCellRenderer cellRenderer) {
        this.cellRenderer = cellRenderer;
        return (Builder) self;
    }

    /**
     * Sets TreeCellEditor Object.
     * 
     * @param cellEditor TreeCellEditor Object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setCellEditor(TreeCellEditor cellEditor) {
        this.cellEditor = cellEditor;
        return (Builder) self;
    }

    /**
     * Sets Model Object.
     * 
     * @param modelValue Model Object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setModelValue(Object modelValue) {
        this.modelValue = modelValue;
        return (Builder) self;
    }

    /**
     * Sets the Tree editable
     * 
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setEditable(boolean editable) {
        this.editable = editable;
        return (Builder) self;
    }

    /**
     * Sets the Tree Closed Icon
     * 
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setClosedIcon(Icon closedIcon) {
        this.closedIcon = closedIcon;
        return (Builder) self;
    }

    /**
     * Sets the Tree Open Icon
     * 
     * @param openIcon Icon Object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setOpenIcon(Icon openIcon) {
        this.openIcon = openIcon;
        return (Builder) self;
    }

    /**
     * Sets the Tree Leaf Icon
     * 
     * @param leafIcon Icon Object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setLeafIcon(Icon leafIcon) {
        this.leafIcon = leafIcon;
        return (Builder) self;
    }

    /**
     * Sets the Tree Default Icon
     * 
     * @param defaultIcon icon used where the renderer has no icon or a {@link UIResource} icon
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setDefaultIcon(Icon defaultIcon) {
        this.defaultIcon = defaultIcon;
        return (Builder) self;
    }

    /**
     * Sets the Tree Text Selection Color
     * 
     * @param textSelectionColor Color Object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setTextSelectionColor(Color textSelectionColor) {
        this.textSelectionColor = textSelectionColor;
        return (Builder) self;
    }

    /**
     * Sets the Tree Text Non Selection Color
     * 
     * @param textNonSelectionColor Color Object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setTextNonSelectionColor(Color textNonSelectionColor) {
        this.textNonSelectionColor = textNonSelectionColor;
        return (Builder) self;
    }

    /**
     * Sets the Tree Background Selection Color
     * 
     * @param backgroundSelectionColor Color Object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setBackgroundSelectionColor(Color backgroundSelectionColor) {
        this.backgroundSelectionColor = backgroundSelectionColor;
        return (Builder) self;
    }

    /**
     * Sets the Tree Background Non Selection Color
     * 
     * @param backgroundNonSelectionColor Color Object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setBackgroundNonSelectionColor(Color backgroundNonSelectionColor) {
        this.backgroundNonSelectionColor = backgroundNonSelectionColor;
        return (Builder) self;
    }

    /**
     * Sets the Tree Border Selection Color
     * 
     * @param borderSelectionColor Color Object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setBorderSelectionColor(Color borderSelectionColor) {
        this.borderSelectionColor = borderSelectionColor;
        return (Builder) self;
    }

    protected JTree createTree() {
        return new JTree();
    }

    /**
     * Gets TreeModel Object.
     * 
     * @return TreeModel Object
     */
    protected TreeModel resolveTreeModel() {
        TreeModel model;
        if (this.treeModel != null) {
            model = this.treeModel;
        } else {
            model = createTreeModel();
        }
        if (modelValue != null && model instanceof ViewerHost) {
            ((ViewerHost) model).setInput(modelValue);
        }
        return model;
    }

    /**
     * Creates ElementTreeModel or TransactionalTreeContentProvider Object.
     * 
     * @return ElementTreeModel or TransactionalTreeContentProvider Object
     */
    protected TreeModel createTreeModel() {
        InputChangeListener inputChangeListener = (InputChangeListener) getContentProvider();
        if (editingDomain instanceof TransactionalEditingDomain) {
            TransactionalEditingDomain ed = (TransactionalEditingDomain) editingDomain;
            return new TransactionalTreeContentProvider(ed, inputChangeListener);
        }
        return new ElementTreeModel(inputChangeListener);
    }

    /**
     * Gets TreeCellRenderer Object.
     * 
     * @param tree JTree Object
     * @return TreeCellRenderer Object
     */
    protected TreeCellRenderer resolveCellRenderer(JTree tree) {
        // The font, icon and colour overrides below also reach a caller-supplied renderer, but
        // only when it is a DefaultTreeCellRenderer. For any other renderer all of them are
        // ignored.
        TreeCellRenderer renderer;
        if (this.cellRenderer != null) {
            renderer = this.cellRenderer;
        } else {
            renderer = createDefaultRenderer(tree);
        }

        if (renderer instanceof DefaultTreeCellRenderer) {
            DefaultTreeCellRenderer cellRenderer = (DefaultTreeCellRenderer) renderer;
            if (font != null) {
                cellRenderer.setFont(font);
            }
            // An icon set for a specific state always wins. defaultIcon replaces only an icon that
            // is null or a UIResource. For example, with closedIcon unset and defaultIcon D, a
            // look-and-feel closed icon becomes D, while a custom icon already on the renderer is
            // kept.
            if (closedIcon != null) {
                cellRenderer.setClosedIcon(closedIcon);
            } else if (defaultIcon != null && isDefaultIcon(cellRenderer.getClosedIcon())) {
                cellRenderer.setClosedIcon(defaultIcon);
            }
            if (openIcon != null) {
                cellRenderer.setOpenIcon(openIcon);
            } else if (defaultIcon != null && isDefaultIcon(cellRenderer.getOpenIcon())) {
                cellRenderer.setOpenIcon(defaultIcon);
            }
            if (leafIcon != null) {
                cellRenderer.setLeafIcon(leafIcon);
            } else if (defaultIcon != null && isDefaultIcon(cellRenderer.getLeafIcon())) {
                cellRenderer.setLeafIcon(defaultIcon);
            }
            // Each colour is applied only when set, so unset colours keep the renderer's
            // look-and-feel values.
            if (textSelectionColor != null) {
                cellRenderer.setTextSelectionColor(textSelectionColor);
            }
            if (textNonSelectionColor != null) {
                cellRenderer.setTextNonSelectionColor(textNonSelectionColor);
            }
            if (backgroundSelectionColor != null) {
                cellRenderer.setBackgroundSelectionColor(backgroundSelectionColor);
            }
            if (backgroundNonSelectionColor != null) {
                cellRenderer.setBackgroundNonSelectionColor(backgroundNonSelectionColor);
            }
            if (borderSelectionColor != null) {
                cellRenderer.setBorderSelectionColor(borderSelectionColor);
            }
        }
        return renderer;
    }

    /**
     * Creates DefaultTreeCellRenderer Object.
     * 
     * @param tree JTree Object
     * @return DefaultTreeCellRenderer Object
     */
    protected TreeCellRenderer createDefaultRenderer(JTree tree) {
        // The label provider must be an ItemStyleListener, otherwise this cast throws
        // ClassCastException.
        ItemStyleListener styleListener = (ItemStyleListener) getLabelProvider(tree);
        if (editingDomain instanceof TransactionalEditingDomain) {
            TransactionalEditingDomain ed = (TransactionalEditingDomain) editingDomain;
            return new EditingDomainTreeCellRenderer(ed, styleListener);
        } else {
            return new ItemTreeCellRenderer(styleListener);
        }
    }

    /**
     * Gets TreeCellEditor Object.
     * 
     * @param tree JTree Object
     * @param renderer TreeCellRenderer Object
     * @return TreeCellEditor Object
     */
    protected TreeCellEditor resolveCellEditor(JTree tree, TreeCellRenderer renderer) {
        // An explicit editor is returned even when editable is false. A default editor is created
        // only when editable is true.
        if (cellEditor != null) {
            return cellEditor;
        } else if (editable) {
            return createDefaultEditor(tree, renderer);
        }
        return null;
    }

    /**
     * Creates TransactionalTreeModel or PropertyTreeCellEditor Object
     * 
     * @param tree JTree Object
     * @param renderer TreeCellRenderer Object
     * @return TransactionalTreeModel or PropertyTreeCellEditor Object
     */
    protected TreeCellEditor createDefaultEditor(JTree tree, TreeCellRenderer renderer) {
        // The default editor needs a DefaultTreeCellRenderer. A renderer of any other type, or
        // null, makes an editable build fail here when no explicit editor was set.
        if (renderer instanceof DefaultTreeCellRenderer) {
            AdapterFactory factory = getAdapterFactory();
            DefaultTreeCellRenderer defaultRenderer = (DefaultTreeCellRenderer) renderer;
            if (editingDomain instanceof TransactionalEditingDomain) {
                TransactionalEditingDomain ed = (TransactionalEditingDomain) editingDomain;
                return new TransactionalTreeModel(tree, defaultRenderer, ed, factory);
            }
            return new PropertyTreeCellEditor(tree, defaultRenderer, factory);
        }
        throw new IllegalArgumentException("cellRenderer must be DefaultTreeCellRenderer");
    }

    // true when the icon is unset or a look-and-feel default
    boolean isDefaultIcon(Icon icon) {
        return icon == null || icon instanceof UIResource;
    }

    protected TreeModel treeModel;
    protected TreeCellRenderer cellRenderer;
    protected TreeCellEditor cellEditor;
    protected Object modelValue;
    /**
     * Defaults to false, so no default editor is created unless setEditable(true) was called.
     */
    protected boolean editable;
    protected Icon closedIcon;
    protected Icon openIcon;
    protected Icon leafIcon;
    protected Icon defaultIcon;
    protected Color textSelectionColor;
    protected Color textNonSelectionColor;
    protected Color backgroundSelectionColor;
    protected Color backgroundNonSelectionColor;
    protected Color borderSelectionColor;

    @Override
    public JComponent configureComponent(JComponent component) {
        return configureTree((JTree) component);
    }

    @Override
    public JComponent createComponent() {
        return buildTree();
    }
}
