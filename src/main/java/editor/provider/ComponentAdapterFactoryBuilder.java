/*
 * Extends the tree-table builder so that the adapter factory it uses can be replaced or wrapped. A
 * factory passed to setDecoratedFactory wins. Otherwise the inherited factory goes through the
 * optional decorator on first request, and the result is kept. disposeTreeTable also disposes a
 * DecoratorAdapterFactory found on the tree table.
 */
package editor.provider;

import java.util.Objects;
import java.util.function.Function;

import net.dalvavo.jomt.jview.TreeTable;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.DecoratorAdapterFactory;

public class ComponentAdapterFactoryBuilder<Builder extends TreeTableBuilder<?>> extends TreeTableBuilder<Builder> {
    protected AdapterFactory decoratedAdapterFactory;
    protected Function<AdapterFactory, AdapterFactory> factoryDecorator;

    protected ComponentAdapterFactoryBuilder(EditingDomain editingDomain) {
        super(editingDomain);
    }

    public static ComponentAdapterFactoryBuilder<?> create(EditingDomain editingDomain) {
        return new ComponentAdapterFactoryBuilder<>(editingDomain);
    }

    public static void disposeTreeTable(TreeTable treeTable) {
        if (treeTable == null) {
            return;
        }
        // The factory is read before the tree table is disposed, and only a
        // DecoratorAdapterFactory is disposed afterwards.
        AdapterFactory factory = TreeTableBuilder.adapterFactoryOf(treeTable);
        TreeTableBuilder.disposeTreeTable(treeTable);
        if (factory instanceof DecoratorAdapterFactory) {
            ((DecoratorAdapterFactory) factory).dispose();
        }
    }

    public Builder setDecoratedFactory(AdapterFactory decoratedFactory) {
        // Once this is set, getAdapterFactory returns this factory and consults neither the
        // inherited factory nor the decorator.
        this.decoratedAdapterFactory = Objects.requireNonNull(decoratedFactory);
        return (Builder) self;
    }

    public Builder setFactoryDecorator(Function<AdapterFactory, AdapterFactory> factoryDecorator) {
        this.factoryDecorator = factoryDecorator;
        return (Builder) self;
    }

    @Override
    protected AdapterFactory getAdapterFactory() {
        // Computed once: a decorator set after the first call has no effect, because the cached
        // value is returned from then on.
        if (decoratedAdapterFactory == null) {
            AdapterFactory factory = super.getAdapterFactory();
            if (this.factoryDecorator != null) {
                decoratedAdapterFactory = this.factoryDecorator.apply(factory);
            } else {
                decoratedAdapterFactory = factory;
            }
        }
        return decoratedAdapterFactory;
    }
}
