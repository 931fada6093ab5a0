/*
 * Builds Swing JTables and configures them from values collected by chained setters: buildTable
 * creates the table, then configureTable applies grid colour, font, model, columns, drag-and-drop
 * and header reordering. The model is either the one given to setTableModel or is built from the
 * inherited content provider, a model provider and a column set, using transactional classes when
 * the inherited editing domain is a TransactionalEditingDomain. Static helpers dispose a table's
 * model, cell editors and renderers, and find the adapter factory behind its model. Setters must
 * be called before building, because each value is read only while the table is configured.
 */
package editor.provider;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import editor.provider.TableColumns.Column;
import net.dalvavo.jomt.jview.ViewTable;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.IDisposable;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

/**
 * A builder that create and configure {@link JTable}.
 *
 * @param <Builder> the concrete builder type returned by the setters
 */
public class TableBuilder<Builder extends TableBuilder<?>> extends ViewerBuilder {

    protected TableBuilder() {
    }

    protected TableBuilder(EditingDomain ed) {
        super(ed);
    }

    public static TableBuilder<?> newBuilder() {
        return new TableBuilder<>();
    }

    public static TableBuilder<?> newBuilder(EditingDomain ed) {
        return new TableBuilder<>(ed);
    }

    /**
     * A null table is ignored. The model, and then each column's cell editor and renderer, is
     * disposed only when it implements IDisposable; anything else is left alone.
     */
    public static void disposeTable(JTable table) {
        if (table == null) {
            return;
        }
        TableModel model = table.getModel();
        if (model instanceof IDisposable) {
            ((IDisposable) model).dispose();
        }
        TableColumnModel cm = table.getColumnModel();
        for (int i = 0; i < cm.getColumnCount(); i++) {
            TableColumn tc = cm.getColumn(i);
            if (tc.getCellEditor() instanceof IDisposable) {
                ((IDisposable) tc.getCellEditor()).dispose();
            }
            if (tc.getCellRenderer() instanceof IDisposable) {
                ((IDisposable) tc.getCellRenderer()).dispose();
            }
        }
    }

    /**
     * The table must not be null. Returns null unless the model is an ElementTableModel whose
     * notifier is an AsyncViewerContentProvider.
     */
    public static AdapterFactory adapterFactoryOf(JTable table) {
        TableModel model = table.getModel();
        if (model instanceof ElementTableModel) {
            ChangeNotifier notifier = ((ElementTableModel) model).getNotifier();
            if (notifier instanceof AsyncViewerContentProvider) {
                return ((AsyncViewerContentProvider) notifier).getAdapterFactory();
            }
        }
        return null;
    }

    /**
     * Creates and configures a JTable object.
     * 
     * @return JTable object
     */
    public JTable buildTable() {
        return configureTable(createTable());
    }

    /**
     * Configures JTable object.
     * 
     * @param table parameter
     * @return JTable object
     */
    public JTable configureTable(JTable table) {
        // The grid is light gray only under a customized look and feel that also has the
        // light-grid setting; in every other case the look-and-feel's own grid colour is used.
        if (LookAndFeels.isCustomized() && GridSettings.isLightGrid()) {
            table.setGridColor(Color.LIGHT_GRAY);
        } else {
            table.setGridColor(UIManager.getColor("Table.gridColor"));
        }

        // The inherited font, when set, goes to both the cells and the header.
        if (font != null) {
            table.setFont(font);
            table.getTableHeader().setFont(font);
        }

        // A null model leaves the table's existing model in place.
        TableModel model = resolveTableModel();
        if (model != null) {
            table.setModel(model);
        }

        // Columns are installed only for an ElementTableModel, and only after it has been set on
        // the table; a supplied model of another type keeps whatever columns it has.
        if (model instanceof ElementTableModel) {
            ElementTableModel elementModel = (ElementTableModel) model;
            TableColumns columns = elementModel.getColumns();
            if (columns != null) {
                columns.install(table, elementModel, elementModel.getPropertySource());
            }
        }

        if (transferHandler != null) {
            // rows can be dragged only when the handler supports moving
            int sourceActions = transferHandler.getSourceActions(table);
            if ((sourceActions & TransferHandler.MOVE) != 0) {
                // setDragEnabled(true) throws HeadlessException in a headless environment, so
                // there only the drag is skipped, while the drop mode and the handler are still
                // set.
                if (!GraphicsEnvironment.isHeadless()) {
                    table.setDragEnabled(true);
                }
                table.setDropMode(DropMode.INSERT_ROWS);
            }
            table.setTransferHandler(transferHandler);
        }
        table.getTableHeader().setReorderingAllowed(reorderingAllowed);

        // The binder is built for its effect on the table; no reference to it is kept.
        if (model instanceof TableModelAdapter) {
            new TableAdapterBinder(table);
        }

        return table;
    }

    /**
     * Sets UI model.
     * 
     * @param tableModel TableModel object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setTableModel(TableModel tableModel) {
        // An explicit model replaces model creation entirely, so the model provider, the installer
        // and the added columns are then never used.
        this.tableModel = tableModel;
        // Returns the inherited self reference cast to Builder, so that calls can chain with the
        // concrete builder type.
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
     * Sets TableColumns object.
     * 
     * @param installer parameter
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setInstaller(TableColumns installer) {
        // Used as given, in place of the column set that would be built from the added columns.
        this.installer = installer;
        return (Builder) self;
    }

    /**
     * Adds Installer object to the current List of Installer objects.
     * 
     * @param installer Installer object
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder addInstaller(Column installer) {
        // Columns build up across calls and are never cleared, so a reused builder keeps the
        // earlier ones.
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
     * Sets whether the built-in table is used instead of a plain JTable.
     * 
     * @param useBuiltinTable true or false
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setUseBuiltinTable(boolean useBuiltinTable) {
        this.useBuiltinTable = useBuiltinTable;
        return (Builder) self;
    }

    /**
     * Sets whether the columns can be reordered by dragging the header.
     * 
     * @param reorderingAllowed true to allow reordering
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Builder setReorderingAllowed(boolean reorderingAllowed) {
        this.reorderingAllowed = reorderingAllowed;
        return (Builder) self;
    }

    protected JTable createTable() {
        // ViewTable by default; PlainTable after setUseBuiltinTable(false).
        return useBuiltinTable ? new ViewTable() : new PlainTable();
    }

    protected TableModel resolveTableModel() {
        TableModel model;
        if (this.tableModel != null) {
            model = this.tableModel;
        } else {
            model = createTableModel();
        }
        // The input is pushed into supplied and created models alike whenever the model is a
        // ViewerHost, and again on every build.
        if (modelValue != null && model instanceof ViewerHost) {
            ((ViewerHost) model).setInput(modelValue);
        }
        return model;
    }

    protected TableModel createTableModel() {
        // The inherited content provider must be a ChangeNotifier, otherwise the cast throws
        // ClassCastException.
        ChangeNotifier notifier = (ChangeNotifier) getContentProvider();
        ViewerContentSource contentSource = resolveModelProvider(notifier);
        TableColumns columns = resolveInstaller();
        if (editingDomain instanceof TransactionalEditingDomain) {
            TransactionalEditingDomain ed = (TransactionalEditingDomain) editingDomain;
            return new TransactionalTableModel(ed, notifier, contentSource, columns);
        }
        return new ElementTableModel(notifier, contentSource, columns);
    }

    /**
     * An explicit provider comes first, then the notifier itself if it is also a
     * ViewerContentSource; otherwise null is passed to the model constructor.
     */
    protected ViewerContentSource resolveModelProvider(ChangeNotifier notifier) {
        if (modelProvider != null) {
            return modelProvider;
        }
        if (notifier instanceof ViewerContentSource) {
            return (ViewerContentSource) notifier;
        }
        return null;
    }

    protected TableColumns resolveInstaller() {
        if (installer != null) {
            return installer;
        }
        return createInstaller();
    }

    /**
     * Both variants receive the list of columns added through addInstaller.
     */
    protected TableColumns createInstaller() {
        if (editingDomain instanceof TransactionalEditingDomain) {
            TransactionalEditingDomain ed = (TransactionalEditingDomain) editingDomain;
            return new EditingDomainTable(ed, installers);
        } else {
            return new DefaultTableColumns(installers);
        }
    }

    // true when the icon is unset or a look-and-feel default
    boolean isDefaultIcon(Icon icon) {
        return icon == null || icon instanceof UIResource;
    }

    protected TableModel tableModel;
    protected ViewerContentSource modelProvider;
    protected TableColumns installer;
    protected final List<Column> installers = new ArrayList<>();
    protected Object modelValue;
    /**
     * Defaults to true, so ViewTable is created unless this is turned off.
     */
    protected boolean useBuiltinTable = true;
    protected boolean reorderingAllowed = true;

    @Override
    public JComponent configureComponent(JComponent component) {
        // Throws ClassCastException for a component that is not a JTable.
        return configureTable((JTable) component);
    }

    @Override
    public JComponent createComponent() {
        return buildTable();
    }
}
