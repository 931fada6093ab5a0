package editor.provider;

/**
 * Determines the type of label to be provided.
 */
enum LabelMode {

    /**
     * A default label representation.
     */
    DEFAULT,
    /**
     * A fully-qualified label representation.
     */
    QUALIFIED;
}
