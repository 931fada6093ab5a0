/*
 * Tree builder whose adapter factory can be supplied directly or wrapped. setDecoratedFactory
 * fixes the factory outright. Otherwise the inherited factory goes through the optional decorator
 * on first request, and the result is kept. disposeTree also disposes a DecoratorAdapterFactory
 * found on the tree.
 */
package editor.provider;

import java.util.Objects;
import java.util.function.Function;

import javax.swing.JTree;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.DecoratorAdapterFactory;

public class TreeAdapterFactoryBuilder<Builder extends TreeBuilder<?>> extends TreeBuilder<Builder> {
    protected AdapterFactory decoratedAdapterFactory;
    protected Function<AdapterFactory, AdapterFactory> factoryDecorator;

    protected TreeAdapterFactoryBuilder(EditingDomain editingDomain) {
        super(editingDomain);
    }

    public static TreeAdapterFactoryBuilder<?> create(EditingDomain editingDomain) {
        return new TreeAdapterFactoryBuilder<>(editingDomain);
    }

    public static void disposeTree(JTree tree) {
        if (tree == null) {
            return;
        }
        AdapterFactory factory = TreeBuilder.adapterFactoryOf(tree);
        // The factory is read before the tree is disposed, and only a DecoratorAdapterFactory is
        // disposed afterwards.
        TreeBuilder.disposeTree(tree);
        if (factory instanceof DecoratorAdapterFactory) {
            ((DecoratorAdapterFactory) factory).dispose();
        }
    }

    public Builder setDecoratedFactory(AdapterFactory decoratedFactory) {
        // A null factory is rejected with NullPointerException. An explicit factory bypasses the
        // decorator entirely.
        Objects.requireNonNull(decoratedFactory, "decoratedAdapterFactory");
        this.decoratedAdapterFactory = decoratedFactory;
        return (Builder) self;
    }

    public Builder setFactoryDecorator(Function<AdapterFactory, AdapterFactory> factoryDecorator) {
        // A null decorator means the inherited factory is used as is.
        this.factoryDecorator = factoryDecorator;
        return (Builder) self;
    }

    @Override
    protected AdapterFactory getAdapterFactory() {
        // Cached after the first call, so later changes to the decorator are ignored.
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
