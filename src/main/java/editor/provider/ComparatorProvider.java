package editor.provider;

import java.util.Comparator;

/**
 * Provides a {@link Comparator} for an object.
 * 
 *
 */
public interface ComparatorProvider {
	
	/**
	 * Creates a comparator for the given object.
	 * It is expected to accept objects, but not parameterized with the most
	 * specific type.
	 */
	Comparator<Object> createComparator(Object object);

}
