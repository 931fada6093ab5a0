package editor.provider;

import java.util.MissingResourceException;

import javax.swing.Icon;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * A label provider facade for an adapter factory
 * for injecting contextual markup into the labels.
 */
public class AdapterLabelProvider extends TransactionalLabelProvider {

	protected final Object element;

	private static final Logger logger = LoggerFactory.getLogger(AdapterLabelProvider.class);

	private static final Marker marker = MarkerFactory.getMarker("provider"); //$NON-NLS-1$

	/**
	 * Initializes me with my context element.
	 * 
	 * @param domain
	 *            an editing domain, on which to serialize access to the element
	 * @param adapterFactory
	 *            the factory for my delegate label provider
	 * @param element
	 *            the context element for markup
	 */
	public AdapterLabelProvider(TransactionalEditingDomain domain, AdapterFactory adapterFactory, Object element) {
		super(domain, adapterFactory);

		this.element = element;
	}

	/**
	 * Queries my context element.
	 * 
	 * @return my context element
	 */
	public Object getElement() {
		return element;
	}

	/**
	 * Falls back to the delegate whenever the adapter gives no column keys, or the resolved or
	 * localized text is null, so a label is never left empty just because markup is unavailable.
	 */
	@Override
	protected String loadText(Object object) {
		String result = null;

		// The keys are looked up on each call rather than cached, so a different adapter factory
		// state can change the text from one call to the next.
		Object keys = adapterFactory.adapt(object, ColumnKeys.class);
		if (keys instanceof ColumnKeys) {
			result = resolveText((ColumnKeys) keys, object);

			if (result != null) {
				result = localize(result);

				if (result != null) {
					return result;
				}
			}
		}

		return super.loadText(object);
	}

	/**
	 * Same fallback order as the text: column-key image first, then the delegate's icon when no
	 * keys exist or the image cannot be converted.
	 */
	@Override
	protected Icon loadIcon(Object object) {
		Icon result = null;
		Object image;

		Object keys = adapterFactory.adapt(object, ColumnKeys.class);
		if (keys instanceof ColumnKeys) {
			image = resolveImage((ColumnKeys) keys, object);

			if (image != null) {
				result = toIcon(image);
				if (result != null) {
					return result;
				}
			}
		}

		return super.loadIcon(object);
	}

	/**
	 * Resolves my label text.
	 * 
	 * @param keys
	 *            the column keys from which to resolve the text
	 * @param object
	 *            an object whose label to resolve
	 * 
	 * @return the label text
	 */
	protected String resolveText(ColumnKeys keys, Object object) {
		return keys.getFeatureText(object, element);
	}

	/**
	 * Resolves my label image.
	 * 
	 * @param keys
	 *            the column keys from which to resolve the image
	 * @param object
	 *            an object whose label to resolve
	 * 
	 * @return the image object, or {@code null} if it could not be obtained
	 */
	protected Object resolveImage(ColumnKeys keys, Object object) {
		// A missing resource degrades to a placeholder image URL, while any other runtime failure
		// yields null and so falls back to the delegate icon.
		try {
			return keys.getFeatureImage(object, element);
		} catch (MissingResourceException e) {
			logger.warn(marker, "Failed to get image: {}", e.getMessage());

			// return a 'missing image' icon
			return this.getClass().getResource("/icons/full/obj16/missing_obj.png"); //$NON-NLS-1$
		} catch (RuntimeException e) {
			logger.error(marker, "Failed to get image for " + object, e);

			return null;
		}
	}

}
