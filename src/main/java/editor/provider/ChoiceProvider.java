/*
 * Declares one lookup of the selectable values for an object's feature.
 */
package editor.provider;

import java.util.Collection;

public interface ChoiceProvider {
	
	Collection<?> getChoices(Object object, Object feature);

}
