package editor.provider;

import org.eclipse.emf.edit.provider.IItemLabelProvider;

/**
 * Label provider keyed by column. Only getFeatureText and getFeatureImage need implementing: getText and
 * getQualifiedText become getFeatureText calls with the two mode keys.
 */
public interface ColumnKeys extends IItemLabelProvider {
    /** Column key used by {@link #getText(Object)}. */
    public static final Object defaultMode = LabelMode.DEFAULT;
    /** Column key used by {@link #getQualifiedText(Object)}. */
    public static final Object qualifiedMode = LabelMode.QUALIFIED;
    
    /**
     * Returns the text of the object in the column represented by {@code column}.
     *
     * @param object  the object
     * @param column  a key representing the kind of column being represented
     * @return        the text of the object under the column
     */
    public String getFeatureText(Object object, Object column);
    
    /**
     * Overrides IItemLabelProvider.getText so EMF callers get the default-mode column.
     */
    @Override
    default String getText(Object object) {
        return getFeatureText(object, defaultMode);
    }
    
    default String getQualifiedText(Object object) {
        return getFeatureText(object, qualifiedMode);
    }
    
    /**
     * Returns the image of the object in the column represented by {@code column}.
     *
     * @param object  the object
     * @param column  a key representing the kind of column being represented
     * @return        an object representing an image for the object under the column
     */
    public Object getFeatureImage(Object object, Object column);
}
