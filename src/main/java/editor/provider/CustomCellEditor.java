package editor.provider;

/**
 * Marks editors that show the value beside a button opening an edit dialog.
 */
public interface CustomCellEditor extends PropertyEditor {
}
