package editor.provider;

import java.util.Comparator;
import java.util.MissingResourceException;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Static utility methods for retrieving labels and images either from an
 * object's own {@link AdapterFactory} or from a given {@link AdapterFactory}.
 */
public class ItemLabels {

    private static final Logger logger = LoggerFactory.getLogger(ItemLabels.class);

    private static final Marker providerMarker = MarkerFactory.getMarker("provider");

    /**
     * Get the text-label from some object's {@link AdapterFactory} provided by an {@link IItemLabelProvider}.
     *
     * @param object The element adaptable to an {@link IItemLabelProvider}.
     * @return The label text or <code>null</code> if not present.
     */
    public static String getText(Object object) {
        // Goes through the object's own editing domain; an object with no domain yields null, not
        // an exception.
        IItemLabelProvider provider = AdapterUtil.adaptObject(object, IItemLabelProvider.class);
        if (provider != null) {
            return provider.getText(object);
        }
        return null;
    }

    /**
     * Get the text-label from an object from an {@link IItemLabelProvider}
     * provided by an {@link AdapterFactory}.
     *
     * @param factory The adapter factory.
     * @param object The element adaptable to an {@link IItemLabelProvider}.
     * @return The label text or <code>null</code> if not present.
     */
    public static String getTextWith(AdapterFactory factory, Object object) {
        IItemLabelProvider provider = AdapterUtil.adapt(factory, object, IItemLabelProvider.class);
        if (provider != null) {
            return provider.getText(object);
        }
        return null;
    }

    /**
     * Get the image from some object's {@link AdapterFactory} provided by an {@link IItemLabelProvider}.
     *
     * @param object The element adaptable to an {@link IItemLabelProvider}.
     * @return The image or <code>null</code> if not present.
     */
    public static Object getImage(Object object) {
        try {
            IItemLabelProvider provider = AdapterUtil.adaptObject(object, IItemLabelProvider.class);
            if (provider == null) {
                return null;
            }
            return provider.getImage(object);
        } catch (MissingResourceException e) {
            logger.warn(providerMarker, "Failed to get image: {}", e.getMessage());
            return ItemLabels.class.getResource("/icons/full/obj16/missing_obj.png");
        } catch (RuntimeException e) {
            logger.error(providerMarker, "Failed to get image for " + object, e);
            return null;
        }
    }

    /**
     * Get the image from an object from an {@link IItemLabelProvider}
     * provided by an {@link AdapterFactory}.
     *
     * @param factory The adapter factory.
     * @param object The element adaptable to an {@link IItemLabelProvider}.
     * @return The image or <code>null</code> if not present.
     */
    public static Object getImageWith(AdapterFactory factory, Object object) {
        try {
            IItemLabelProvider provider = AdapterUtil.adapt(factory, object, IItemLabelProvider.class);
            if (provider == null) {
                return null;
            }
            return provider.getImage(object);
        } catch (MissingResourceException e) {
            logger.warn(providerMarker, "Failed to get image: {}", e.getMessage());
            return ItemLabels.class.getResource("/icons/full/obj16/missing_obj.png");
        } catch (RuntimeException e) {
            logger.error(providerMarker, "Failed to get image for " + object, e);
            return null;
        }
    }

    /**
     * Get the text for a feature of some object.
     * Therefore a {@link ColumnKeys} is obtained by
     * {@link AdapterUtil#adaptObject(Object, Class)} and its label is returned.
     * If the object doesn't provide the respective adapter the method
     * returns the plain label text like {@link #getText(Object)}.
     *
     * @param object An object supported by the object's {@link AdapterFactory} or <code>null</code>.
     * @param feature The identifier of a feature.
     * @return The label text of the requested feature or the plain label text.
     */
    public static String getFeatureText(Object object, Object feature) {
        // Falls back to the plain label when there is no ColumnKeys adapter, so the result is null
        // only if no label provider exists either.
        ColumnKeys columnKeys = AdapterUtil.adaptObject(object, ColumnKeys.class);
        if (columnKeys != null) {
            return columnKeys.getFeatureText(object, feature);
        }
        return getText(object);
    }

    /**
     * Get the text for a feature of some object.
     * Therefore a {@link ColumnKeys} is obtained from the given factory and its label is returned.
     * If the object doesn't provide the respective adapter the method
     * returns the plain label text like {@link #getTextWith(AdapterFactory, Object)}.
     *
     * @param factory The adapter factory.
     * @param object An object supported by the factory or <code>null</code>.
     * @param feature The identifier of a feature.
     * @return The label text of the requested feature or the plain label text.
     */
    public static String getFeatureTextWith(AdapterFactory factory, Object object, Object feature) {
        ColumnKeys columnKeys = AdapterUtil.adapt(factory, object, ColumnKeys.class);
        if (columnKeys != null) {
            return columnKeys.getFeatureText(object, feature);
        }
        return getTextWith(factory, object);
    }

    /**
     * Get the qualified label of some object.
     * Therefore a {@link ColumnKeys} is obtained by
     * {@link AdapterUtil#adaptObject(Object, Class)} and its label is returned.
     * If the object doesn't provide the respective adapter the method
     * returns the plain label text like {@link #getText(Object)}.
     *
     * @param object An object supported by the object's {@link AdapterFactory} or <code>null</code>.
     * @return The qualified label or the plain label text.
     */
    public static String getQualifiedText(Object object) {
        ColumnKeys columnKeys = AdapterUtil.adaptObject(object, ColumnKeys.class);
        if (columnKeys != null) {
            return columnKeys.getQualifiedText(object);
        }
        return getText(object);
    }

    /**
     * Get the qualified label of some object.
     * Therefore a {@link ColumnKeys} is obtained from the given factory and its label is returned.
     * If the object doesn't provide the respective adapter the method
     * returns the plain label text like {@link #getTextWith(AdapterFactory, Object)}.
     *
     * @param factory The adapter factory.
     * @param object An object supported by the factory or <code>null</code>.
     * @return The qualified label or the plain label text.
     */
    public static String getQualifiedTextWith(AdapterFactory factory, Object object) {
        ColumnKeys columnKeys = AdapterUtil.adapt(factory, object, ColumnKeys.class);
        if (columnKeys != null) {
            return columnKeys.getQualifiedText(object);
        }
        return getTextWith(factory, object);
    }

    /**
     * Get the text for a {@link LabelFormat#NAME} label of some object.
     * Therefore a {@link ColumnKeys} is obtained by
     * {@link AdapterUtil#adaptObject(Object, Class)} and its label is returned.
     * If the object doesn't provide the respective adapter the method
     * returns the plain label text like {@link #getText(Object)}.
     *
     * @param object An object supported by the object's {@link AdapterFactory} or <code>null</code>.
     * @return The {@link LabelFormat#NAME} label or the plain label text.
     */
    public static String getNameText(Object object) {
        ColumnKeys columnKeys = AdapterUtil.adaptObject(object, ColumnKeys.class);
        if (columnKeys != null) {
            // The NAME feature key asks ColumnKeys for its name column instead of the full label.
            return columnKeys.getFeatureText(object, LabelFormat.NAME);
        }
        return getText(object);
    }

    /**
     * Get the text for a {@link LabelFormat#NAME} label of some object.
     * Therefore a {@link ColumnKeys} is obtained from the given factory and its label is returned.
     * If the object doesn't provide the respective adapter the method
     * returns the plain label text like {@link #getTextWith(AdapterFactory, Object)}.
     *
     * @param factory The adapter factory.
     * @param object An object supported by the factory or <code>null</code>.
     * @return The {@link LabelFormat#NAME} label or the plain label text.
     */
    public static String getNameTextWith(AdapterFactory factory, Object object) {
        ColumnKeys columnKeys = AdapterUtil.adapt(factory, object, ColumnKeys.class);
        if (columnKeys != null) {
            return columnKeys.getFeatureText(object, LabelFormat.NAME);
        }
        return getTextWith(factory, object);
    }

    /**
     * Get the image for a feature of some object.
     * Therefore a {@link ColumnKeys} is obtained by
     * {@link AdapterUtil#adaptObject(Object, Class)} and its image is returned.
     * If the object doesn't provide the respective adapter the method
     * returns the plain label image like {@link #getImage(Object)}.
     *
     * @param object An object supported by the object's {@link AdapterFactory} or <code>null</code>.
     * @param feature The identifier of a feature.
     * @return The image of the requested feature or the plain label image.
     */
    public static Object getFeatureImage(Object object, Object feature) {
        try {
            // Only the ColumnKeys lookup is inside the try; the fallback getImage call below
            // handles its own failures.
            ColumnKeys columnKeys = AdapterUtil.adaptObject(object, ColumnKeys.class);
            if (columnKeys != null) {
                return columnKeys.getFeatureImage(object, feature);
            }
        } catch (MissingResourceException e) {
            logger.warn(providerMarker, "Failed to get image({}): {}", feature, e.getMessage());
            return ItemLabels.class.getResource("/icons/full/obj16/missing_obj.png");
        } catch (RuntimeException e) {
            logger.error(providerMarker, "Failed to get image(" + feature + ") for " + object, e);
            return null;
        }
        // Reached only when no ColumnKeys adapter was found; failures caught above return at once
        // and skip this fallback.
        return getImage(object);
    }

    /**
     * Get the image for a feature of some object.
     * Therefore a {@link ColumnKeys} is obtained from the given factory and its image is returned.
     * If the object doesn't provide the respective adapter the method
     * returns the plain label image like {@link #getImageWith(AdapterFactory, Object)}.
     *
     * @param factory The adapter factory.
     * @param object An object supported by the factory or <code>null</code>.
     * @param feature The identifier of a feature.
     * @return The image of the requested feature or the plain label image.
     */
    public static Object getFeatureImageWith(AdapterFactory factory, Object object, Object feature) {
        try {
            ColumnKeys columnKeys = AdapterUtil.adapt(factory, object, ColumnKeys.class);
            if (columnKeys != null) {
                return columnKeys.getFeatureImage(object, feature);
            }
        } catch (MissingResourceException e) {
            logger.warn(providerMarker, "Failed to get image({}): {}", feature, e.getMessage());
            return ItemLabels.class.getResource("/icons/full/obj16/missing_obj.png");
        } catch (RuntimeException e) {
            logger.error(providerMarker, "Failed to get image(" + feature + ") for " + object, e);
            return null;
        }
        return getImageWith(factory, object);
    }

    /**
     * Get the type-label from some object's {@link AdapterFactory} provided by an {@link TypeLabelProvider}.
     *
     * @param object The element adaptable to an {@link TypeLabelProvider}.
     * @return The type-label or <code>null</code> if not present.
     */
    public static String getTypeText(Object object) {
        TypeLabelProvider provider = AdapterUtil.adaptObject(object, TypeLabelProvider.class);
        if (provider != null) {
            return provider.getTypeText(object);
        }
        return null;
    }

    /**
     * Get the type-label of some object from a {@link TypeLabelProvider} provided by the given {@link AdapterFactory}.
     *
     * @param factory The adapter factory.
     * @param object The element adaptable to an {@link TypeLabelProvider}.
     * @return The type-label or <code>null</code> if not present.
     */
    public static String getTypeTextWith(AdapterFactory factory, Object object) {
        TypeLabelProvider provider = AdapterUtil.adapt(factory, object, TypeLabelProvider.class);
        if (provider != null) {
            return provider.getTypeText(object);
        }
        return null;
    }

    /**
     * Compare objects by their label texts obtained from the given factory.
     *
     * @param <T> The type of the compared objects.
     * @param factory The adapter factory.
     * @param textComparator The comparator for the label texts.
     * @return A comparator of the objects.
     */
    public static <T> Comparator<T> textComparator(AdapterFactory factory, Comparator<? super String> textComparator) {
        // Each comparison looks the labels up again through the factory; null labels reach
        // textComparator as they are, so it must accept null.
        return Comparator.comparing(o -> getTextWith(factory, o), textComparator);
    }

    /**
     * Compare objects by the label texts of a feature obtained from the given factory.
     *
     * @param <T> The type of the compared objects.
     * @param factory The adapter factory.
     * @param featureKey The identifier of the feature.
     * @param textComparator The comparator for the label texts.
     * @return A comparator of the objects.
     */
    public static <T> Comparator<T> textComparator(AdapterFactory factory, Object featureKey, Comparator<? super String> textComparator) {
        // Same as the plain text comparator, but compares the label of the given feature.
        return Comparator.comparing(o -> getFeatureTextWith(factory, o, featureKey), textComparator);
    }
}
