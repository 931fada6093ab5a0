package editor.provider;

import java.util.Objects;

import net.dalvavo.jomt.jview.CellTextTreeTableModel;

/**
 * A {@code ElementTreeModel} that shows the input element's tree in {@link TreeColumns}.
 * <p>
 * {@link ViewerContentSource} provides the contents that the {@link TreeColumns columns}
 * of this model display.
 * </p>
 * <p>
 * The root element of a tree table model is the {@link #setInput(Object) input element}.
 * </p>
 * <p>
 * The children of a tree model can be obtained by
 * {@link InputChangeListener#getChildren(Object)} from the {@link #getNotifier() notifier}.
 * So the notifier observes the input element for getting correct data.
 * </p>
 *
 * @see InputChangeListener
 */
public class TreeTableModel extends ElementTreeModel implements ColumnTableModel, CellTextTreeTableModel {
  protected ViewerContentSource propertySource;
  protected TreeColumns columns;

  /**
   * Constructs this tree table model.
   *
   * @param notifier
   *          the {@link InputChangeListener change notifier} to observe a change of the input element
   * @param columns
   *          the {@link TreeColumns columns} for this tree table model
   */
  public TreeTableModel(InputChangeListener notifier, TreeColumns columns) {
    // The notifier must also be a ViewerContentSource, otherwise the cast throws
    // ClassCastException.
    this(notifier, (ViewerContentSource) notifier, columns);
  }

  /**
   * Constructs this tree table model.
   *
   * @param notifier
   *          the {@link InputChangeListener change notifier} to observe a change of the input element
   * @param propertySource
   *          the {@link ViewerContentSource content source} for this tree table model
   * @param columns
   *          the {@link TreeColumns columns} for this tree table model
   */
  public TreeTableModel(InputChangeListener notifier, ViewerContentSource propertySource, TreeColumns columns) {
    super(notifier);
    this.propertySource = propertySource;
    this.columns = columns;
  }

  // public accessor methods
  // -----------------------
  public ViewerContentSource getPropertySource() {
    return propertySource;
  }

  public void setPropertySource(ViewerContentSource propertySource) {
    this.propertySource = propertySource;
  }

  public TreeColumns getColumns() {
    return columns;
  }

  public void setColumns(TreeColumns columns) {
    this.columns = columns;
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    return getColumn(columnIndex).getColumnClass(this);
  }

  @Override
  public int getColumnCount() {
    return columns.getColumns().size();
  }

  @Override
  public String getColumnName(int columnIndex) {
    return Objects.toString(getColumn(columnIndex).getHeader(this), null);
  }

  @Override
  public Object getCellValue(Object userObject, int columnIndex) {
    final TableColumns.Column column = getColumn(columnIndex);
    // The hierarchical column's value is the model itself rather than a property value; other
    // columns read from the content source.
    return columns.isHierarchical(column) ? this : column.getValue(propertySource, userObject);
  }

  @Override
  public boolean isCellEditable(Object userObject, int columnIndex) {
    final TableColumns.Column column = getColumn(columnIndex);
    // The hierarchical column reports editable even though setCellValue writes only to
    // EditableColumn, so a value set for it is dropped.
    return column instanceof TableColumns.EditableColumn || columns.isHierarchical(column);
  }

  @Override
  public void setCellValue(Object value, Object userObject, int columnIndex) {
    final TableColumns.Column column = getColumn(columnIndex);
    if (column instanceof TableColumns.EditableColumn) {
      ((TableColumns.EditableColumn) column).setValue(propertySource, userObject, value);
    }
  }

  /**
   * Reads through the content source, not through getCellValue, so the hierarchical column also
   * gets its text from its column.
   */
  public String getCellText(Object element, int columnIndex) {
    return getColumn(columnIndex).getText(propertySource, element);
  }

  protected TableColumns.Column getColumn(int columnIndex) {
    return columns.getColumns().get(columnIndex);
  }
}
