/*
 * Answers feature texts, qualified texts and feature images for an element by looking up a
 * ColumnKeys through findProvider and passing the same element and feature on to it. The public
 * methods only forward to protected fetch methods that subclasses can override, and the lookup is
 * repeated on every call.
 */
package editor.provider;

/**
 * A label provider delegating feature texts, qualified texts and feature images
 * to the {@link ColumnKeys} found for an element.
 */
public abstract class DelegatingLabelProvider extends LabelProviderBase {

    public String getFeatureText(Object element, Object feature) {
        return fetchFeatureText(element, feature);
    }

    public String getQualifiedText(Object element) {
        return fetchQualifiedText(element);
    }

    public Object getFeatureImage(Object element, Object feature) {
        return fetchFeatureImage(element, feature);
    }

    protected String fetchFeatureText(Object element, Object feature) {
        ColumnKeys keys = findProvider(element, ColumnKeys.class);
        if (keys != null) {
            return keys.getFeatureText(element, feature);
        }
        // Returns null rather than the plain text when no ColumnKeys is found, whereas
        // ItemLabels.getFeatureText falls back to getText.
        return null;
    }

    protected String fetchQualifiedText(Object element) {
        ColumnKeys keys = findProvider(element, ColumnKeys.class);
        if (keys != null) {
            return keys.getQualifiedText(element);
        }
        return null;
    }

    protected Object fetchFeatureImage(Object element, Object feature) {
        ColumnKeys keys = findProvider(element, ColumnKeys.class);
        if (keys != null) {
            return keys.getFeatureImage(element, feature);
        }
        return null;
    }
}
