package editor.provider;

/**
 * A property sheet source that offers a descriptor for callers of the older property API.
 */
public interface CompatiblePropertySource {
	/**
	 * Returns one descriptor for the whole source, not one per property.
	 */
	PropertyElement getCompatibleDescriptor();
}
