package editor.provider;

/**
 * A text component that sets its text in its own way.
 */
public interface TextHolder {
	/**
	 * Sets the text in the component's own way; notify is passed on as given.
	 */
	void setTextValue(String text, boolean notify);
}
