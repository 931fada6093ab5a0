/*
 * Table column support for a table whose cells show objects from a transactional editing domain.
 * Sorting runs the inherited sort under the domain's runExclusive. Any renderer that the
 * superclass's column configuration installs is replaced by a wrapper that renders through
 * TransactionHelper.exclusive. In both cases, interruption is logged at debug level and the work
 * is skipped.
 */
package editor.provider;

import static java.util.Objects.requireNonNull;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditingDomainTable extends DefaultTableColumns
{

	private static final Logger logger = LoggerFactory.getLogger(EditingDomainTable.class);

	protected final TransactionalEditingDomain editingDomain;

	public EditingDomainTable(final TransactionalEditingDomain domain, final Iterable<Column> columnSet)
	{
		super(columnSet);

		// The domain is required here because both the sorter and the renderer wrappers built
		// later depend on it.
		editingDomain = requireNonNull(domain, "domain"); //$NON-NLS-1$
	}

	protected <M extends TableModel> TransactionalRowSorter<M> createTransactionalSorter()
	{
		return new TransactionalRowSorter<>(editingDomain);
	}

	/**
	 * Hands out the transactional sorter under the plain Sorter type, so callers get the exclusive
	 * sorting without knowing about it.
	 */
	protected Sorter createSorterWrapper()
	{
		return createTransactionalSorter();
	}

	/** {@inheritDoc} */
	@Override
	protected void configureColumn(final Column columnSpec, final TableColumn column, final RowInfo rowInfo, final ViewerContentSource contentSource)
	{
		// The renderer is captured before the superclass runs, so that a renderer it installs can
		// be told apart from one already present. Only a new, non-null renderer is wrapped.
		final TableCellRenderer originalRenderer = column.getCellRenderer();
		super.configureColumn(columnSpec, column, rowInfo, contentSource);

		final TableCellRenderer modifiedRenderer = column.getCellRenderer();
		if (modifiedRenderer != null && modifiedRenderer != originalRenderer)
		{
			column.setCellRenderer(new TransactionalCellRenderer(editingDomain, modifiedRenderer));
		}
	}

	protected static class TransactionalRowSorter<M extends TableModel>
		extends Sorter<M>
	{

		protected final TransactionalEditingDomain editingDomain;

		public TransactionalRowSorter(final TransactionalEditingDomain editingDomain)
		{
			this.editingDomain = requireNonNull(editingDomain, "domain"); //$NON-NLS-1$
		}

		/** {@inheritDoc} */
		@Override
		public void sort()
		{
			try
			{
				// runExclusive runs the sort while holding exclusive access to the domain, so rows
				// are compared under the domain's control.
				editingDomain.runExclusive(this::sortUnderTransaction);
			}
			catch (final InterruptedException e)
			{
				// On interrupt the sort does not happen, and the previous row order stays.
				EditingDomainTable.logger.debug("Interrupted", e);
			}
		}

		protected void sortUnderTransaction()
		{
			super.sort();
		}

	}

	protected static class TransactionalCellRenderer
		implements TableCellRenderer
	{

		protected final TransactionalEditingDomain editingDomain;

		protected final TableCellRenderer delegate;

		public TransactionalCellRenderer(final TransactionalEditingDomain domain, final TableCellRenderer cellRenderer)
		{
			this.editingDomain = requireNonNull(domain, "domain"); //$NON-NLS-1$
			this.delegate = requireNonNull(cellRenderer, "cellRenderer"); //$NON-NLS-1$
		}

		/** {@inheritDoc} */
		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
		{
			try
			{
				return TransactionHelper.exclusive(this.editingDomain, () -> renderComponent(table, value, isSelected, hasFocus, row, column));
			}
			catch (final InterruptedException e)
			{
				logger.debug("Interrupted", e);
			}

			// When exclusive access is interrupted, the delegate itself is returned if it is a
			// Component, still holding whatever it last rendered; otherwise null is returned.
			return this.delegate instanceof Component? (Component) this.delegate: null;
		}

		protected Component renderComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
		{
			return delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}

	}

}
