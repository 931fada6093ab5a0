package editor.provider;

import java.util.Collection;
import java.util.Set;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * Interface to define specialized command creation,
 * setter, testers for executability, and the determination
 * of executable items.
 * 
 *
 */
public interface CommandCreator {

	/**
	 * Creates a command for a target object.
	 */
	Command createCommand(Object object, EditingDomain domain, Class<? extends Command> commandClass, CommandParameter commandParameter);

	/**
	 * Sets a single value.
	 */
	void setValue(EditingDomain domain, Object object, Object value);
	
	/**
	 * Whether the command can be executed on the given elements.
	 */
	boolean canExecuteCommand(EditingDomain domain, Class<? extends Command> commandType, Object targetType, Set<?> modelElements);

	/**
	 * Replaces all the values for an object.
	 */
	Object replaceAll(EditingDomain domain, Object object, Object feature, Collection<?> modelElements);

	/**
	 * Retrieves the value for a feature of an object.
	 */
	Collection<?> getValues(EditingDomain domain, Object modelElement, Object feature);

    /**
     * Replaces a single value of the feature on the new target.
     */
    Object replaceValue(EditingDomain domain, Object newtarget, Object feature, Object value);

    /**
     * Runs a command of the given type for the value and feature; the flag selects whether a
     * specialized command creator is used.
     */
    Object executeCommand(EditingDomain domain, Object value, Object feature, Object commandType, boolean specializeCommandCreator);

    /**
     * Narrows the model elements to those the command type can be applied to for the target type.
     */
    <E> Set<E> getCommandTargets(EditingDomain domain, Class<? extends Command> commandType, Object targetType, Collection<E> modelElements);
	
}
