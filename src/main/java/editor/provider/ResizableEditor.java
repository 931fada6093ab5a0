package editor.provider;

/**
 * Marks editors whose component can be given a size in rows and columns.
 */
public interface ResizableEditor {
}
