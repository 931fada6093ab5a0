/*
 * Ordered collection of content decorator factories, each held with a priority, plus decorator
 * entries that can add factories on demand. insertFactory keeps the list in ascending priority
 * order and refuses a factory that is already present; removeFactory drops the first equal one.
 * getFactoriesFor first lets each entry that decorates the target configure this registry, once
 * per entry. It then returns a new list of all factories in order.
 */
package editor.provider;

import static java.util.Objects.requireNonNull;

import com.google.common.collect.Iterators;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

import editor.provider.ContentDecorator.ContentDecoratorFactory;
import editor.provider.ContentDecorator.ContentDecoratorFactory.DecoratorEntry;
import editor.provider.ContentDecorator.ProviderRegistry;

public class FactoryRegistry
	extends AbstractCollection<ContentDecoratorFactory>
	implements ProviderRegistry
{
	protected final List<FactoryEntry> entries = new ArrayList<>();

	/**
	 * Null for a global registry and non-null for one tied to a provider.
	 */
	protected final String provider;

	protected final List<DecoratorEntry> descriptors = new ArrayList<>();
	
	/**
	 * Entries that have already configured this registry. An entry is added here at most once, so
	 * configure is not repeated for later targets.
	 */
	protected final List<DecoratorEntry> matchedDescriptors = new ArrayList<>();

	/**
	 * Creates a new instance of a global registry.
	 */
	public FactoryRegistry()
	{
		this.provider = null;
	}

	/**
	 * Creates a new instance of a registry associated with the provider.
	 *
	 * @param provider the context provider
	 */
	public FactoryRegistry(final String provider)
	{
		this.provider = requireNonNull(provider, "provider"); //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<ContentDecoratorFactory> iterator()
	{
		// Its remove takes out the entry, so the inherited clear, removeAll and retainAll work.
		return Iterators.transform(entries.iterator(), entry -> entry.factory);
	}

	/** {@inheritDoc} */
	@Override
	public int size()
	{
		return entries.size();
	}

	/** {@inheritDoc} */
	@Override
	public boolean insertFactory(final ContentDecoratorFactory factory, final int priority)
	{
		requireNonNull(factory, "factory"); //$NON-NLS-1$

		// Example with priorities [1, 3, 3, 5] and a new priority of 3: the last entry whose
		// priority is at most 3 is at index 2, so insertIndex becomes 3 and the new factory lands
		// after both 3s and before 5. Equal priorities therefore keep their insertion order. A new
		// priority of 0 leaves insertIndex at 0.
		int insertIndex = 0;
		for (ListIterator<FactoryEntry> iterator = this.entries.listIterator(); iterator.hasNext();)
		{
			final FactoryEntry entry = iterator.next();
			// A duplicate is refused before anything is added, whatever its priority.
			if (factory.equals(entry.factory))
			{
				return false;
			}

			if (priority >= entry.priority)
			{
				insertIndex = iterator.nextIndex();
			}
		}

		this.entries.add(insertIndex, new FactoryEntry(factory, priority));
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean removeFactory(final ContentDecoratorFactory factory)
	{
		for (Iterator<FactoryEntry> iterator = this.entries.iterator(); iterator.hasNext();)
		{
			final FactoryEntry entry = iterator.next();
			// entry.factory is never null because FactoryEntry requires it, so a null argument
			// matches nothing and false is returned.
			if (entry.factory.equals(factory))
			{
				iterator.remove();
				return true;
			}
		}

		return false;
	}

	static class FactoryEntry
	{
		final ContentDecoratorFactory factory;
		final int priority;

		/**
		 * Creates a new instance of the entry.
		 *
		 * @param factory the factory
		 * @param priority the priority
		 */
		protected FactoryEntry(final ContentDecoratorFactory factory, final int priority)
		{
			requireNonNull(factory, "factory"); //$NON-NLS-1$

			this.factory = factory;
			this.priority = priority;
		}
	}

	public void addDescriptor(DecoratorEntry descriptor)
	{
		this.descriptors.add(requireNonNull(descriptor, "descriptor")); //$NON-NLS-1$
	}

	public List<DecoratorEntry> getDescriptors()
	{
		return Collections.unmodifiableList(this.descriptors);
	}

	@Override
	public List<ContentDecoratorFactory> getFactoriesFor(final Object target)
	{
		requireNonNull(target, "target"); //$NON-NLS-1$

		for (final DecoratorEntry descriptor : this.descriptors)
		{
			// contains uses equals, so equal entries configure the registry only once between
			// them.
			if (!this.matchedDescriptors.contains(descriptor) && descriptor.isDecorating(target))
			{
				descriptor.configure(this);
				this.matchedDescriptors.add(descriptor);
			}
		}
		
		// The returned list holds every registered factory in priority order, not only those added
		// for this target.
		return this.entries.stream()
			.map(entry -> entry.factory)
			.collect(Collectors.toList());
	}

}
