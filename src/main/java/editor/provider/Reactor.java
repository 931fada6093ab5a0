package editor.provider;

import java.util.Collection;
import java.util.List;

import net.dalvavo.emf.edit.EMFEditExtensionPlugin;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * Creates commands for objects whose observed feature paths changed.
 */
public interface Reactor<T> {
    /**
     * Binds a reactor to the classes it applies to and to the feature paths whose changes trigger
     * it.
     */
    public static interface ReactorDescriptor {
        boolean appliesTo(EClass eClass);
        
        Reactor<?> getReactor();

        List<ContentPath> getFeaturePaths();

        public static interface ReactorDescriptorProvider {
            ReactorDescriptorProvider DEFAULT = EMFEditExtensionPlugin.getReactorRegistry();

            /**
             * Returns descriptors applicable to {@link EClass}.
             * 
             * @param eClass the registered class
             * @return descriptors applicable to the class
             */
            Iterable<ReactorDescriptor> getDescriptors(EClass eClass);
        }
    }
    
    /**
     * <p>Creates a {@link Command} for the argument objects in a friendly way.
     * 
     * <p>The default implementation combines individual object's command
     * into compound command.
     *  
     * @param domain the editing domain
     * @param objects the FeatureChange's notifier
     * @return composed command of {@link #createCommandFor(EditingDomain, Object)}.
     * 
     * @see CompoundCommand
     */
    default Command createCommand(EditingDomain domain, Collection<T> objects) {
        // The largest result index is passed so the unwrapped compound reports results from every
        // appended command.
        CompoundCommand command = new CompoundCommand(Integer.MAX_VALUE);
        for (T obj : objects) {
            // Commands that cannot execute, null included, are left out.
            command.appendIfCanExecute(createCommandFor(domain, obj));
        }
        // Null when no object produced an executable command, so callers can tell that no command
        // exists.
        return command.isEmpty() ? null : command.unwrap();
    }

    /**
     * <p>Creates a {@link Command} for the argument object.
     * 
     * <p>The default implementation always returns null.
     * 
     * @param domain the editing domain
     * @param object the FeatureChange's notifier
     * @return command for changing the notifier.
     */
    default Command createCommandFor(EditingDomain domain, T object) {
        // Implementations must override this or createCommand; otherwise the reactor never
        // produces a command.
        return null;
    }
}
