package editor.provider;

/**
 * Supplies a type name for an object, separate from its label.
 */
public interface TypeLabelProvider {
    /**
     * Returns a text naming the type of the given object.
     *
     * @param object the object to represent
     * @return a {@link String} naming the type of the object
     */
    public String getTypeText(Object object);
}
