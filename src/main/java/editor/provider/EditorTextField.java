package editor.provider;

import javax.swing.JTextField;

/**
 * Text field of a text property editor.
 */
public class EditorTextField extends JTextField {
	/**
	 * Fixed because JTextField is Serializable; this class adds no state.
	 */
	private static final long serialVersionUID = 1L;
}
