package editor.provider;

/**
 * Selects how much of an element's name and qualification a label shows.
 */
public enum LabelFormat {
    
    /**
     * Just the element name.
     */
    NAME,
    /**
     * Just the element type name.
     */
    TYPE,
    /**
     * Just the element name as displayed in the model tree.
     */
    MODEL_TREE,
    /**
     * Just the element name as displayed in the model list.
     */
    MODEL_LIST,
    
    /**
     * Full label.
     */
    FULL,

    /**
     * Fully qualified label.
     */
    FULLY_QUALIFIED,
    
    /**
     * At least some qualifier.
     */
    PARTIALLY_QUALIFIED;

}
