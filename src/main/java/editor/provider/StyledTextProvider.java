package editor.provider;

/**
 * Gives the styled text of an element as a Swing document.
 */
public interface StyledTextProvider {
}
