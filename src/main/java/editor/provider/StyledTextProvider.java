package editor.provider;

import javax.swing.text.StyledDocument;

/**
 * Gives the styled text of an element as a Swing document, or null.
 */
public interface StyledTextProvider {

	StyledDocument getStyledDocument(Object element);
}
