/*
 * Builds and configures TreeTable components, where an inner JTree shows the hierarchy next to
 * table columns. configureTreeTable first sets the content model, then resolves the tree renderer,
 * then the editor, which needs that renderer, then installs the columns of a TreeTableModel, and
 * finally applies editability and the transfer handler. Content, renderer and editor each come
 * from an explicit setter value or are created from inherited providers, using transactional
 * classes when the editing domain is a TransactionalEditingDomain. The first RendererExtension
 * among the added columns shares a single style listener with the default tree renderer, and
 * getLabelProvider is routed through the same lookup.
 */
package editor.provider;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.plaf.UIResource;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;

import editor.provider.RendererInstaller.RendererExtension;
import editor.provider.TableColumns.Column;
import net.dalvavo.golf.widget.LabelProvider;
import net.dalvavo.jomt.jview.TreeTable;
import net.dalvavo.jomt.jview.TreeTableContent;
import net.dalvavo.jomt.jview.ViewTreeTable;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.IDisposable;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

/**
 * A builder that create and configure {@link TreeTableContent} and {@link TreeTable}.
 *
 * @param <Builder> the concrete builder type returned by the setters
 */
public class TreeTableBuilder<Builder extends TreeTableBuilder<?>> extends ViewerBuilder {

    protected TreeTableBuilder() {
    }

    protected TreeTableBuilder(EditingDomain ed) {
        super(ed);
    }

    public static TreeTableBuilder<?> newBuilder() {
        return new TreeTableBuilder<>();
    }

    public static TreeTableBuilder<?> newBuilder(EditingDomain ed) {
        return new TreeTableBuilder<>(ed);
    }

    /**
     * A null tree table throws NullPointerException. Only the table model and the inner tree's
     * cell renderer are checked, and each is disposed when it implements IDisposable.
     */
    public static void disposeTreeTable(TreeTable treeTable) {
        TableModel model = treeTable.getModel();
        if (model instanceof IDisposable) {
            ((IDisposable) model).dispose();
        }
        TreeCellRenderer renderer = treeTable.getTree().getCellRenderer();
        if (renderer instanceof IDisposable) {
            ((IDisposable) renderer).dispose();
        }
    }

    /**
     * The tree table must not be null. Returns null unless the tree's model is a TreeTableModel whose
     * notifier is an AsyncViewerContentProvider.
     */
    public static AdapterFactory adapterFactoryOf(TreeTable treeTable) {
        // The lookup reads the inner tree's model, not the table model.
        Object model = treeTable.getTree().getModel();
        if (model instanceof TreeTableModel) {
            InputChangeListener notifier = ((TreeTableModel) model).getNotifier();
            if (notifier instanceof AsyncViewerContentProvider) {
                return ((AsyncViewerContentProvider) notifier).getAdapterFactory();
            }
        }
        return null;
    }

    /**
     * Creates and configures a TreeTable object.
     * 
     * @return TreeTable object
     */
    public TreeTable buildTreeTable() {
        return configureTreeTable(createTreeTable());
    }

    /**
     * Configures a TreeTable object.
     * 
     * @param treeTable TreeTable object
     * @return configured TreeTable
     */
    public TreeTable configureTreeTable(TreeTable treeTable) {
        // Content is set first, so the column step below installs against the model the tree table
        // now shows.
        TreeTableContent content = resolveContentModel();
        if (content != null) {
            treeTable.setContent(content);
        }
        JTree tree = treeTable.getTree();
        // The renderer is resolved before the editor because the default editor wraps it; on the
        // default path this also stores a style listener on any RendererExtension column before
        // the columns are installed.
        TreeCellRenderer renderer = resolveCellRenderer(treeTable, content);
        if (renderer != null) {
            tree.setCellRenderer(renderer);
        }
        // Null when no editor was set and the builder is not editable; the tree's current editor
        // then stays.
        TreeCellEditor editor = resolveCellEditor(treeTable, renderer);
        if (editor != null) {
            tree.setCellEditor(editor);
        }

        // Only a TreeTableModel carries columns to install; an explicit content model of another
        // type is used without them.
        if (content instanceof TreeTableModel) {
            TreeTableModel treeTableModel = (TreeTableModel) content;
            TableColumns columns = treeTableModel.getColumns();
            if (columns != null) {
                columns.install(treeTable, treeTableModel, treeTableModel.getPropertySource());
            }
        }

        // Editability is applied after the editor, so an explicitly set editor is installed even
        // when editing stays off.
        tree.setEditable(editable);
        // Only the handler is set; this method turns on no drag and sets no drop mode.
        if (transferHandler != null) {
            treeTable.setTransferHandler(transferHandler);
        }
        return treeTable;
    }

    /**
     * Sets TreeTableContent object.
     * 
     * @param contentModel TreeTableContent object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setContentModel(TreeTableContent contentModel) {
        // An explicit content model skips createContentModel, so the model provider, the installer
        // and the added columns are not used for content, although added columns can still supply
        // the renderer's style listener.
        this.contentModel = contentModel;
        return (Builder) self;
    }

    /**
     * Sets TreeCellRenderer object.
     * 
     * @param cellRenderer TreeCellRenderer object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setCellRenderer(TreeCellRenderer cellRenderer) {
        // A supplied DefaultTreeCellRenderer still receives the builder's font, icons and colours,
        // which overwrite its own values.
        this.cellRenderer = cellRenderer;
        return (Builder) self;
    }

    /**
     * Sets TreeCellEditor object.
     * 
     * @param cellEditor TreeCellEditor object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setCellEditor(TreeCellEditor cellEditor) {
        // Takes precedence over the default editor and is installed whether or not editable is
        // set.
        this.cellEditor = cellEditor;
        return (Builder) self;
    }

    /**
     * Sets ViewerContentSource object.
     * 
     * @param modelProvider ViewerContentSource object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setModelProvider(ViewerContentSource modelProvider) {
        this.modelProvider = modelProvider;
        return (Builder) self;
    }

    /**
     * Sets TreeColumns object.
     * 
     * @param installer TreeColumns object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setInstaller(TreeColumns installer) {
        this.installer = installer;
        return (Builder) self;
    }

    /**
     * Adds Installer object to the current List of Installer objects.
     * 
     * @param installer Installer object
     * @return this
     * @see RendererInstaller.RendererExtension
     */
    @SuppressWarnings("unchecked")
    public Builder addInstaller(Column installer) {
        // A RendererExtension added here becomes the source of the tree renderer's style listener;
        // if several are added, only the first is used.
        installers.add(installer);
        return (Builder) self;
    }

    /**
     * Sets the Model object.
     * 
     * @param modelValue Model object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setModelValue(Object modelValue) {
        this.modelValue = modelValue;
        return (Builder) self;
    }

    /**
     * Sets the boolean value to the tree part is editable
     * 
     * @param editable boolean value
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setEditable(boolean editable) {
        // When false, the default, no default editor is created and the inner tree is not
        // editable.
        this.editable = editable;
        return (Builder) self;
    }

    /**
     * Sets whether the built-in tree table is used instead of a plain one.
     * 
     * @param useBuiltinTree true or false
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setUseBuiltinTree(boolean useBuiltinTree) {
        this.useBuiltinTree = useBuiltinTree;
        return (Builder) self;
    }

    /**
     * Sets the Closed Icon image
     * 
     * @param closedIcon icon image
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setClosedIcon(Icon closedIcon) {
        this.closedIcon = closedIcon;
        return (Builder) self;
    }

    /**
     * Sets the Open icon image
     * 
     * @param openIcon icon image
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setOpenIcon(Icon openIcon) {
        this.openIcon = openIcon;
        return (Builder) self;
    }

    /**
     * Sets the Leaf icon image
     * 
     * @param leafIcon icon image
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setLeafIcon(Icon leafIcon) {
        this.leafIcon = leafIcon;
        return (Builder) self;
    }

    /**
     * Sets the Default Icon image
     * 
     * @param defaultIcon icon used where the renderer has no icon or a {@link UIResource} icon
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setDefaultIcon(Icon defaultIcon) {
        // Fills in the closed, open and leaf icons that were not set explicitly and whose current
        // value on the renderer is null or a look-and-feel default.
        this.defaultIcon = defaultIcon;
        return (Builder) self;
    }

    /**
     * Sets the text selection color
     * 
     * @param textSelectionColor Color object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setTextSelectionColor(Color textSelectionColor) {
        this.textSelectionColor = textSelectionColor;
        return (Builder) self;
    }

    /**
     * Sets the text non selection color
     * 
     * @param textNonSelectionColor Color object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setTextNonSelectionColor(Color textNonSelectionColor) {
        this.textNonSelectionColor = textNonSelectionColor;
        return (Builder) self;
    }

    /**
     * Sets the Background selection color
     * 
     * @param backgroundSelectionColor Color object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setBackgroundSelectionColor(Color backgroundSelectionColor) {
        this.backgroundSelectionColor = backgroundSelectionColor;
        return (Builder) self;
    }

    /**
     * Sets the Background non selection color
     * 
     * @param backgroundNonSelectionColor Color object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setBackgroundNonSelectionColor(Color backgroundNonSelectionColor) {
        this.backgroundNonSelectionColor = backgroundNonSelectionColor;
        return (Builder) self;
    }

    /**
     * Sets the Border selection color
     * 
     * @param borderSelectionColor Color object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setBorderSelectionColor(Color borderSelectionColor) {
        this.borderSelectionColor = borderSelectionColor;
        return (Builder) self;
    }

    protected TreeTable createTreeTable() {
        // ViewTreeTable by default; a plain TreeTable after setUseBuiltinTree(false).
        return useBuiltinTree ? new ViewTreeTable() : new TreeTable();
    }

    protected TreeTableContent resolveContentModel() {
        TreeTableContent model;
        if (this.contentModel != null) {
            model = this.contentModel;
        } else {
            model = createContentModel();
        }
        // setInput reaches a supplied model as well as a created one whenever it is a ViewerHost,
        // and does so on every build.
        if (modelValue != null && model instanceof ViewerHost) {
            ((ViewerHost) model).setInput(modelValue);
        }
        return model;
    }

    protected TreeTableContent createContentModel() {
        // Throws ClassCastException if the inherited content provider is not an
        // InputChangeListener; the same object is then passed to resolveModelProvider, whose
        // parameter is a ChangeNotifier.
        InputChangeListener notifier = (InputChangeListener) getContentProvider();
        ViewerContentSource contentSource = resolveModelProvider(notifier);
        TreeColumns columns = resolveInstaller();
        if (editingDomain instanceof TransactionalEditingDomain) {
            TransactionalEditingDomain ed = (TransactionalEditingDomain) editingDomain;
            // The transactional content model is picked only when the inherited editing domain is
            // a TransactionalEditingDomain; a null domain falls through to TreeTableModel.
            return new TransactionalTreeTableContentProvider(ed, notifier, contentSource, columns);
        }
        return new TreeTableModel(notifier, contentSource, columns);
    }

    protected TreeCellRenderer resolveCellRenderer(TreeTable treeTable, TreeTableContent content) {
        TreeCellRenderer renderer;
        if (this.cellRenderer != null) {
            renderer = this.cellRenderer;
        } else {
            renderer = createDefaultRenderer(treeTable, content);
        }

        // Only a DefaultTreeCellRenderer is customized; any other renderer is returned unchanged.
        if (renderer instanceof DefaultTreeCellRenderer) {
            DefaultTreeCellRenderer cellRenderer = (DefaultTreeCellRenderer) renderer;
            if (font != null) {
                cellRenderer.setFont(font);
            }
            // An explicit icon wins; otherwise defaultIcon replaces only a null or UIResource
            // icon. For example, with defaultIcon D, openIcon O and a renderer holding
            // look-and-feel icons, closed becomes D, open becomes O and leaf becomes D, while a
            // custom non-UIResource leaf icon on a supplied renderer would stay.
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
            // Each colour is applied only when set, so unset colours keep the renderer's values.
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

    protected TreeCellRenderer createDefaultRenderer(TreeTable treeTable, TreeTableContent content) {
        // The style listener comes from resolveRenderer, so the tree renderer and a
        // RendererExtension column share the same instance.
        ItemStyleListener styleListener = resolveRenderer(treeTable);
        // A TransactionalEditingDomain selects EditingDomainTreeCellRenderer; any other domain,
        // including none, selects ItemTreeCellRenderer.
        if (editingDomain instanceof TransactionalEditingDomain) {
            TransactionalEditingDomain ed = (TransactionalEditingDomain) editingDomain;
            return new EditingDomainTreeCellRenderer(ed, styleListener);
        } else {
            return new ItemTreeCellRenderer(styleListener);
        }
    }

    protected TreeCellEditor resolveCellEditor(TreeTable treeTable, TreeCellRenderer renderer) {
        if (cellEditor != null) {
            return cellEditor;
        } else if (editable) {
            return createDefaultEditor(treeTable, renderer);
        }
        return null;
    }

    protected TreeCellEditor createDefaultEditor(TreeTable treeTable, TreeCellRenderer renderer) {
        // The default editors need a DefaultTreeCellRenderer, so an editable builder with another
        // renderer and no explicit editor makes configureTreeTable throw IllegalArgumentException.
        if (renderer instanceof DefaultTreeCellRenderer) {
            JTree tree = treeTable.getTree();
            // The adapter factory comes from the inherited getAdapterFactory and is handed to
            // whichever editor is created.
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

    // reuses the style listener held by a renderer extension, creating and storing one when absent
    protected ItemStyleListener resolveRenderer(TreeTable treeTable) {
        RendererExtension renderer = findRendererExtension();
        if (renderer == null) {
            // super.getLabelProvider is called directly because this class overrides
            // getLabelProvider to come back here; an unqualified call would recurse without end.
            return (ItemStyleListener) super.getLabelProvider(treeTable);
        }
        ItemStyleListener result = renderer.getStyleListener();
        if (result != null) {
            return result;
        }
        // Created once and stored on the extension, so later calls, and later builds that keep the
        // same column, reuse the same listener.
        result = (ItemStyleListener) super.getLabelProvider(treeTable);
        renderer.setStyleListener(result);
        return result;
    }

    protected RendererExtension findRendererExtension() {
        // Scans in insertion order and returns the first match, or null when none of the added
        // columns is a RendererExtension.
        for (Column column : installers) {
            if (column instanceof RendererExtension) {
                return (RendererExtension) column;
            }
        }
        return null;
    }

    protected ViewerContentSource resolveModelProvider(ChangeNotifier notifier) {
        if (modelProvider != null) {
            return modelProvider;
        }
        // A notifier that is also a ViewerContentSource serves as its own provider when none was
        // set; otherwise null is passed on.
        if (notifier instanceof ViewerContentSource) {
            return (ViewerContentSource) notifier;
        }
        return null;
    }

    protected TreeColumns resolveInstaller() {
        if (installer != null) {
            return installer;
        }
        return createInstaller();
    }

    protected TreeColumns createInstaller() {
        // The RendererInstaller receives the builder's installers list itself, holding every
        // column added through addInstaller.
        return new RendererInstaller(installers);
    }

    // true when the icon is unset or a look-and-feel default
    boolean isDefaultIcon(Icon icon) {
        return icon == null || icon instanceof UIResource;
    }

    /**
     * Each field stays null or false until its setter is called, and null means the matching
     * default is created or the renderer keeps its own value; useBuiltinTree alone starts true.
     */
    protected TreeTableContent contentModel;
    protected TreeCellRenderer cellRenderer;
    protected TreeCellEditor cellEditor;
    protected ViewerContentSource modelProvider;
    protected TreeColumns installer;
    /**
     * Filled by addInstaller and never cleared.
     */
    protected final List<Column> installers = new ArrayList<>();
    protected Object modelValue;
    protected boolean editable;
    protected boolean useBuiltinTree = true;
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
    protected LabelProvider getLabelProvider(JComponent component) {
        // Routes the base class's label-provider requests through the shared style listener;
        // throws ClassCastException for a component that is not a TreeTable.
        return resolveRenderer((TreeTable) component);
    }

    @Override
    public JComponent configureComponent(JComponent component) {
        // Throws ClassCastException for a component that is not a TreeTable.
        return configureTreeTable((TreeTable) component);
    }

    @Override
    public JComponent createComponent() {
        return buildTreeTable();
    }
}
