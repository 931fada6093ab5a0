package editor.provider;

/**
 * Marks editors of many-valued properties.
 */
public interface MultiValueEditor extends PropertyEditor {
}
