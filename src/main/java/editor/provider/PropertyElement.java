package editor.provider;

/**
 * One property of a property sheet source, known by its id.
 */
public interface PropertyElement {
	/**
	 * The id under which the sheet source reads, sets and resets this property.
	 */
	Object getId();
}
