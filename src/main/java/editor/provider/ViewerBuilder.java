/*
 * Fluent base for building a Swing viewer with its content provider, label provider, font and
 * transfer handler. The setters return self typed as the concrete builder, so chained calls keep
 * subclass methods available. Providers that are not set explicitly are created on demand from the
 * adapter factory. That factory is the explicit one, or else the one of an
 * AdapterFactoryEditingDomain. Subclasses create and configure the component.
 */
package editor.provider;

import java.awt.Font;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import net.dalvavo.golf.widget.StyledLabelProvider;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;

public abstract class ViewerBuilder<Builder extends ViewerBuilder<?, ?, ?, ?>, Component extends JComponent, ContentProvider extends AsyncViewerContentProvider, LabelProvider extends StyledLabelProvider> {

	/**
	 * Unchecked cast of this, which is correct only when each subclass passes itself as Builder.
	 */
	protected final Builder self = cast(this);

	protected final EditingDomain editingDomain;
	protected AdapterFactory adapterFactory;
	protected ContentProvider contentProvider;
	protected LabelProvider labelProvider;
	protected Font font;
	protected TransferHandler transferHandler;
	protected PropertyHandler.HandlerLookup handlerLookup;

	/**
	 * Both constructors set this one shared instance, and setTransferHandler replaces it for a
	 * single builder.
	 */
	protected static final TransferHandler defaultTransferHandler = new TreeTableTransferHandler();

	public ViewerBuilder() {
		// No domain here, so an adapter factory must be set, or getAdapterFactory throws.
		this.editingDomain = null;
		this.setTransferHandler(defaultTransferHandler);
	}

	public ViewerBuilder(EditingDomain domain) {
		this.editingDomain = Objects.requireNonNull(domain, "domain");
		this.setTransferHandler(defaultTransferHandler);
	}

	public abstract Component createComponent();

	public abstract Component configureComponent(Component component);

	public Builder setAdapterFactory(AdapterFactory adapterFactory) {
		this.adapterFactory = adapterFactory;
		return this.self;
	}

	public Builder setContentProvider(ContentProvider contentProvider) {
		this.contentProvider = contentProvider;
		return this.self;
	}

	public Builder setLabelProvider(LabelProvider labelProvider) {
		this.labelProvider = labelProvider;
		return this.self;
	}

	public Builder setFont(Font font) {
		this.font = font;
		return this.self;
	}

	public Builder setTransferHandler(TransferHandler transferHandler) {
		this.transferHandler = transferHandler;
		return this.self;
	}

	public Builder setHandlerLookup(PropertyHandler.HandlerLookup handlerLookup) {
		this.handlerLookup = handlerLookup;
		return this.self;
	}

	protected AdapterFactory getAdapterFactory() {
		if (this.adapterFactory != null) {
			return this.adapterFactory;
		}
		if (this.editingDomain instanceof AdapterFactoryEditingDomain) {
			return ((AdapterFactoryEditingDomain) this.editingDomain).getAdapterFactory();
		}
		// Thrown when no factory was set and the domain is absent or is not an
		// AdapterFactoryEditingDomain.
		throw new IllegalStateException("Missing AdapterFactory");
	}

	protected ContentProvider getContentProvider() {
		if (this.contentProvider != null) {
			return this.contentProvider;
		}
		// While none is set, each call creates a new provider and does not store it.
		return this.createContentProvider();
	}

	protected ContentProvider createContentProvider() {
		AdapterFactory factory = this.getAdapterFactory();
		AsyncViewerContentProvider provider = new AsyncViewerContentProvider(factory);
		if (handlerLookup != null) {
			// The editing context is set only when a handler lookup was given.
			provider.setEditingContext(handlerLookup);
		}
		return ViewerBuilder.cast(provider);
	}

	protected LabelProvider getLabelProvider(Component component) {
		if (this.labelProvider != null) {
			return this.labelProvider;
		}
		return this.createLabelProvider(component);
	}

	protected LabelProvider createLabelProvider(Component component) {
		AdapterFactory factory = this.getAdapterFactory();
		ItemDisplayProvider provider = new ItemDisplayProvider(factory);
		// The component's font and colors are read at this call and passed to the new provider.
		provider.setFont(component.getFont());
		provider.setForeground(component.getForeground());
		provider.setBackground(component.getBackground());
		return ViewerBuilder.cast(provider);
	}

	@SuppressWarnings("unchecked")
	static <T> T cast(Object o) {
		return (T) o;
	}
}
