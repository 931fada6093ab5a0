/*
 * Table builder whose inherited adapter factory goes through an optional decorator on first
 * request, with the result kept. disposeTable also disposes a DecoratorAdapterFactory found on the
 * table.
 */
package editor.provider;

import java.util.function.Function;

import javax.swing.JTable;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.DecoratorAdapterFactory;

public class TableAdapterFactoryBuilder<Builder extends TableBuilder<?>> extends TableBuilder<Builder> {
    /**
     * In this class it is set only by getAdapterFactory, because this builder has no setter for
     * it.
     */
    protected AdapterFactory decoratedAdapterFactory;
    protected Function<AdapterFactory, AdapterFactory> factoryDecorator;

    protected TableAdapterFactoryBuilder(EditingDomain editingDomain) {
        super(editingDomain);
    }

    public static TableAdapterFactoryBuilder<?> create(EditingDomain editingDomain) {
        return new TableAdapterFactoryBuilder<>(editingDomain);
    }

    public static void disposeTable(JTable table) {
        if (table == null) {
            return;
        }
        AdapterFactory factory = TableBuilder.adapterFactoryOf(table);
        TableBuilder.disposeTable(table);
        // The factory is read before the table is disposed; other factory types are left alone.
        if (factory instanceof DecoratorAdapterFactory) {
            ((DecoratorAdapterFactory) factory).dispose();
        }
    }

    public Builder setFactoryDecorator(Function<AdapterFactory, AdapterFactory> factoryDecorator) {
        this.factoryDecorator = factoryDecorator;
        return (Builder) self;
    }

    @Override
    protected AdapterFactory getAdapterFactory() {
        // Computed once, so changing the decorator after the first call has no effect.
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
