/*
 * Wraps a PropertySheetSource for use with a transactional editing domain. Reads go through
 * TransactionHelper.submit, and writes happen only when TransactionHelper.canWrite allows them.
 * The reads (is-set, editable value, property value) are awaited; on failure, cancellation or
 * interruption they log and return false or null. Descriptor lookups are not wrapped and go
 * straight to the source. The source's own lookup is used when it implements
 * EditablePropertySource, CompatiblePropertySource or PropertySource; otherwise the wrapper falls
 * back to a search by id or to null.
 */
package editor.provider;

import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditingDomainPropertyDescriptor
	implements PropertySource, EditablePropertySource
{

	private static final Logger logger = LoggerFactory.getLogger(EditingDomainPropertyDescriptor.class);

	private final TransactionalEditingDomain editingDomain;

	private final PropertySheetSource propertySource;

	public EditingDomainPropertyDescriptor(final TransactionalEditingDomain editingDomain, final PropertySheetSource propertySource)
	{
		this.editingDomain = editingDomain;
		this.propertySource = propertySource;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isPropertySet(final Object id)
	{
		return runAndLog(() -> this.propertySource.isPropertySet(id), false, //$NON-NLS-1$
			"get whether the property {0} is set", id);
	}

	/** {@inheritDoc} */
	@Override
	public Object getEditableValue()
	{
		return runAndLog(() -> this.propertySource.getEditableValue(), null, //$NON-NLS-1$
			"get editable value");
	}

	/** {@inheritDoc} */
	@Override
	public List<PropertyElement> getPropertyDescriptors()
	{
		// The descriptor list is read directly, outside any submitted task.
		return this.propertySource.getPropertyDescriptors();
	}

	/** {@inheritDoc} */
	@Override
	public PropertyElement getPropertyDescriptor(final Object id)
	{
		// The source's own lookup is preferred when it has one; otherwise every descriptor is
		// scanned.
		if (propertySource instanceof EditablePropertySource)
		{
			return ((EditablePropertySource) this.propertySource).getPropertyDescriptor(id);
		}

		for (PropertyElement descriptor : this.propertySource.getPropertyDescriptors())
		{
			// Objects.equals lets a null id match a descriptor whose id is null. The first match
			// in list order wins.
			if (Objects.equals(descriptor.getId(), id))
			{
				return descriptor;
			}
		}

		return null;
	}

	public PropertyElement getCompatibleDescriptor()
	{
		if (this.propertySource instanceof CompatiblePropertySource)
		{
			return ((CompatiblePropertySource) this.propertySource).getCompatibleDescriptor();
		}

		return null;
	}

	/** {@inheritDoc} */
	@Override
	public PropertyElement findPropertyDescriptor(final Object id)
	{
		if (this.propertySource instanceof PropertySource)
		{
			return ((PropertySource) this.propertySource).findPropertyDescriptor(id);
		}

		return null;
	}

	/** {@inheritDoc} */
	@Override
	public Object getPropertyValue(final Object id)
	{
		return runAndLog(() -> this.propertySource.getPropertyValue(id), null, //$NON-NLS-1$
			"get value of the property {0}", id);
	}

	/** {@inheritDoc} */
	@Override
	public void resetPropertyValue(final Object id)
	{
		// When canWrite is false, the reset is dropped with nothing logged or thrown.
		if (TransactionHelper.canWrite(this.editingDomain))
		{
			this.propertySource.resetPropertyValue(id);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setPropertyValue(final Object id, final Object value)
	{
		// This uses the same guard as reset: without write access the new value is ignored
		// silently.
		if (TransactionHelper.canWrite(this.editingDomain))
		{
			this.propertySource.setPropertyValue(id, value);
		}
	}

	<V> V runAndLog(final Callable<V> callable, final V defaultValue, final String format, final Object... args)
	{
		// This follows the content provider's pattern: block on the submitted task, log the cause
		// of an ExecutionException, and fall back to defaultValue.
		try
		{
			return TransactionHelper.submit(this.editingDomain, callable)
				.get();
		}
		catch (final InterruptedException e)
		{
			logger.debug("Interrupted", e);
		}
		catch (CancellationException e)
		{
			logger.debug("Cancelled: " + MessageFormat.format(format, args), e);
		}
		catch (final ExecutionException e)
		{
			logger.warn("Failed: " + MessageFormat.format(format, args), e.getCause());
		}

		return defaultValue;
	}

}
