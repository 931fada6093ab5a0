package editor.provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.dalvavo.jomt.jview.CellTextTableModel;

import org.eclipse.emf.edit.provider.IDisposable;

/**
 * A {@link ObservableTableModel} for JTable with just one {@link #setInput(Object) input element} and {@link TableColumns}.
 * <p>
 * The elements of a table model are obtained by {@link #getElements(Object)} from the {@link #getNotifier() notifier}
 * with the {@link #setInput(Object) input element}. So the notifier observes the input
 * element for getting correct data.
 * </p>
 */
public class ElementTableModel extends ObservableTableModel
    implements ViewerRefresher, CellTextTableModel, IDisposable {
  private static final long serialVersionUID = 3269029520396101156L;

  protected ChangeNotifier notifier;
  protected ViewerContentSource propertySource;
  protected TableColumns columns;
  protected Object element;

  /**
   * Constructs this table model.
   *
   * @param notifier
   *          the {@link ChangeNotifier change notifier} and {@link ViewerContentSource content source} for this table
   * @param columns
   *          the {@link TableColumns columns} for this table
   */
  public ElementTableModel(ChangeNotifier notifier, TableColumns columns) {
    // The notifier must also be a ViewerContentSource, otherwise the cast throws
    // ClassCastException.
    this(notifier, (ViewerContentSource) notifier, columns);
  }

  /**
   * Constructs this table model.
   *
   * @param notifier
   *          the {@link ChangeNotifier change notifier} to observe a change of the input element
   * @param propertySource
   *          the {@link ViewerContentSource content source} for this table
   * @param columns
   *          the {@link TableColumns columns} for this table
   */
  public ElementTableModel(ChangeNotifier notifier, ViewerContentSource propertySource,
      TableColumns columns) {
    this.notifier = notifier;
    this.propertySource = propertySource;
    this.columns = columns;
  }

  // public accessor methods
  // -----------------------
  /**
   * Returns the {@link ChangeNotifier} that observes the input element and provides the
   * elements through {@link ChangeNotifier#getElements(Object)}.
   *
   * @return the change notifier
   */
  public ChangeNotifier getNotifier() {
    return notifier;
  }

  /**
   * Sets the given {@code notifier} as the {@link ChangeNotifier} of this model.
   *
   * @param notifier a change notifier
   */
  public void setNotifier(ChangeNotifier notifier) {
    // The old notifier is detached from the current input before the new one is attached to it;
    // with no input, the new notifier is not told of any.
    if (this.notifier != null) {
      this.notifier.inputChanged(null, element, null);
    }
    if (notifier != null && element != null) {
      notifier.inputChanged(this, null, element);
    }
    this.notifier = notifier;
  }

  public ViewerContentSource getPropertySource() {
    return propertySource;
  }

  public void setPropertySource(ViewerContentSource propertySource) {
    this.propertySource = propertySource;
  }

  public TableColumns getColumns() {
    return columns;
  }

  public void setColumns(TableColumns columns) {
    this.columns = columns;
  }

  /**
   * Disposes this object.
   *
   * @see org.eclipse.emf.edit.provider.IDisposable#dispose()
   */
  @Override
  public void dispose() {
    // The notifier is cleared first, so setInput(null) does not notify the disposed notifier;
    // isDisposed depends on this field being null.
    if (notifier != null) {
      notifier.dispose();
      notifier = null;
    }
    setInput(null);
  }

  /**
   * Returns whether this object is disposed of.
   */
  @Override
  public boolean isDisposed() {
    return notifier == null;
  }

  /**
   * Gets the input element of this model.
   */
  public Object getElement() {
    return element;
  }

  /**
   * Inputs are compared by the model's equivalence, so an equivalent input keeps the cache and
   * sends no notification. The cache is dropped before the new input is set.
   */
  @Override
  public void setInput(Object newElement) {
    final Object oldValue = element;
    if (!getEquivalence().equivalent(oldValue, newElement)) {
      clearCache();
      this.element = newElement;

      if (notifier != null) {
        notifier.inputChanged(this, oldValue, newElement);
      }
    }
  }

  @Override
  public void refresh() {
    clearCache();
    fireTableDataChanged();
  }

  /**
   * Only a refresh of the input element itself resyncs the rows; any other element is ignored.
   */
  @Override
  public void refresh(Object element) {
    if (getEquivalence().equivalent(getElement(), element)) {
      syncItems();
    }
  }

  @Override
  public void update(Object element) {
    updateRow(element);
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
  public Class<?> getColumnClass(int columnIndex) {
    return getColumn(columnIndex).getColumnClass(this);
  }

  /**
   * Editability depends only on the column type, not on the row.
   */
  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return getColumn(columnIndex) instanceof TableColumns.EditableColumn;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    final Object userObject = getRowObject(rowIndex);
    return getColumn(columnIndex).getValue(propertySource, userObject);
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    final Object userObject = getRowObject(rowIndex);
    final TableColumns.Column column = getColumn(columnIndex);
    // Values for a column that is not editable are dropped.
    if (column instanceof TableColumns.EditableColumn) {
      ((TableColumns.EditableColumn) column).setValue(propertySource, userObject, aValue);
    }
  }

  /**
   * Returns the text to display for the table {@code cell} in the specified {@code row} and {@code column}.
   *
   * @param row the row of the cell
   * @param column the column of the cell
   * @return the label text to display for the table cell
   */
  public String getCellText(int row, int column) {
    final Object userObject = getRowObject(row);
    return getColumn(column).getText(propertySource, userObject);
  }

  /**
   * An element that is not among the rows fires no event.
   */
  protected void updateRow(Object element) {
    final int index = getRowIndex(element);
    if (index >= 0) {
      fireTableRowsUpdated(index, index);
    }
  }

  protected void clearCache() {
    items = null;
  }

  protected Collection<?> getElements(Object element) {
    return notifier.getElements(element);
  }

  /**
   * Empty when disposed or when the notifier gives null or no elements. A List from the notifier
   * is used as returned; any other collection is copied into an ArrayList.
   */
  @Override
  protected List<Object> backingList() {
    if (notifier == null) {
      return Collections.emptyList();
    }
    final Collection<?> children = getElements(getElement());
    if (children == null || children.isEmpty()) {
      return Collections.emptyList();
    }
    return children instanceof List ? (List<Object>) children : new ArrayList<>(children);
  }

  protected TableColumns.Column getColumn(int columnIndex) {
    return columns.getColumns().get(columnIndex);
  }
}
