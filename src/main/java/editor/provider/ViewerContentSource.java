package editor.provider;

/**
 * The source that the columns of a viewer read their cell values through; it is handed to each
 * {@link TableColumns.Column} as it is.
 */
public interface ViewerContentSource {
}
