package editor.provider;

import java.util.List;

import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * Provides additional {@link CommandFactory command factories} for objects of an
 * {@link EditingDomain editing domain}.
 *
 */
public interface CommandFactoryProvider {

	/**
	 * Retrieves a list of additional command factories for an object.
	 */
	List<CommandFactory> getCommandFactories(EditingDomain domain, Object object);
	
}
