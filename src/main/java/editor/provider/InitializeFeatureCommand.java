/*
 * Sets a feature of an owner to a value that a ValueProvider computes when the wrapped command is
 * built. Callers normally use the static factories, which ask the editing domain for a command of
 * this class, so the item providers decide what is actually created.
 */
package editor.provider;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandWrapper;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

public class InitializeFeatureCommand extends CommandWrapper {

    private static final String commandLabel = "InitializeCommand";
    private static final String commandDescription = "initialize feature value";

    protected EditingDomain domain;
    protected Object owner;
    protected Object feature;
    protected ValueProvider valueProvider;

    public static Command createInitializeCommand(EditingDomain domain, Object owner, Object feature) {
        // The feature travels as the parameter's feature, and the value is null.
        return domain.createCommand(InitializeFeatureCommand.class, new CommandParameter(owner, feature, null));
    }

    public static Command createInitializeCommandOptional(final EditingDomain domain, final Object owner, final Object feature, boolean suppress) {
        if (suppress) {
            // With suppress set, the domain's command is requested inside the wrapper's
            // createCommand instead of here.
            return new GuardedCommandWrapper() {
                protected Command createCommand() {
                    return InitializeFeatureCommand.createInitializeCommand(domain, owner, feature);
                }
            };
        } else {
            return InitializeFeatureCommand.createInitializeCommand(domain, owner, feature);
        }
    }

    public InitializeFeatureCommand(EditingDomain domain, Object owner, Object feature, ValueProvider valueProvider) {
        super(commandLabel, commandDescription);
        this.domain = domain;
        this.owner = owner;
        this.feature = feature;
        this.valueProvider = valueProvider;
    }

    protected Command createCommand() {
        // The value is requested when the inner command is built, not at construction, and
        // valueProvider must be non-null.
        Object value = valueProvider.provideValue(owner, feature);
        return SetCommand.create(domain, owner, feature, value);
    }


    public interface ValueProvider {
        public Object provideValue(Object object, Object feature);
    }
}
