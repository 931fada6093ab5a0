package editor.provider;

import javax.swing.JTextArea;

/**
 * Text area of a multi-line property editor.
 */
public class PropertyTextArea extends JTextArea {
	/**
	 * Fixed serial version; the class adds no state to JTextArea.
	 */
	private static final long serialVersionUID = 1L;
}
