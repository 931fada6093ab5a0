/*
 * Base for commands that make a model object distinguishable when it is not already, for example
 * by renaming it with makeUniqueName. Subclasses decide whether the object is already
 * distinguished and build a candidate command for a seed, and createCommand tries seeds until a
 * candidate can execute. The compound factory runs its own appended commands first, then appends
 * and executes a distinguish command from the domain for each target object.
 */
package editor.provider;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Collection;
import java.util.Objects;
import java.util.Random;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandWrapper;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.domain.EditingDomain;

public abstract class DistinguishCommandWrapper extends CommandWrapper {

    /**
     * A shared pattern with no grouping or decimals; makeUniqueName clones it before changing its
     * parse setting, so the shared instance stays unchanged.
     */
    private static final NumberFormat integerFormat = new DecimalFormat("0");
    protected static final String distinguishLabel = "Distinguish";
    protected static final String distinguishDescription = "Make object distinguishable if it is not";

    protected EditingDomain domain;
    protected EObject object;

    public static CompoundCommand createDistinguishCommand(EditingDomain domain) {
        return createDistinguishCommands(domain, null);
    }

    public static CompoundCommand createDistinguishCommands(EditingDomain domain, Collection<?> objects) {
        return new CompoundCommand() {
            @Override
            public Command unwrap() {
                return this;    // keep this instance so that execute() below is used
            }
            @Override
            public void execute() {
                // The appended commands run first so that, when no objects were given, their
                // results can serve as the targets.
                super.execute();
                Collection<?> targets = objects != null ? objects : getResult();
                for (Object obj : targets) {
                    CommandParameter parameter = new CommandParameter(obj);
                    // Only distinguish commands that can execute are run and kept in this
                    // compound, so they undo together with it.
                    appendAndExecute(domain.createCommand(DistinguishCommandWrapper.class, parameter));
                }
            }
        };
    }

    public DistinguishCommandWrapper(EditingDomain domain, EObject object) {
        super(distinguishLabel, distinguishDescription);
        this.domain = domain;
        this.object = object;
    }

    public EditingDomain getDomain() {
        return domain;
    }

    public Object getObject() {
        return object;
    }

    public static boolean isDistinguishable(EditingDomain domain, EObject obj, EObject owner) {
        return isDistinguishableWithLabel(domain, obj, owner, null);
    }

    public static boolean isDistinguishableWithLabel(EditingDomain domain, EObject obj, EObject owner, String label) {
        // The owner becomes the parameter's owner, obj its feature and the label its value.
        CommandParameter parameter = new CommandParameter(owner, obj, label);
        Command command = domain.createCommand(DistinguishCommandWrapper.class, parameter);
        // When the domain builds some other kind of command, the object counts as distinguishable.
        return command instanceof DistinguishCommandWrapper ? ((DistinguishCommandWrapper) command).isAlreadyDistinguished() : true;
    }

    /* Create Name Change command, if different name is found.
     * Tries 100 sequential seeds first, then 100 random ones.
     */
    protected Command createCommand() {
        if (isAlreadyDistinguished()) {
            return UnexecutableCommand.INSTANCE;
        }
        int count = 0;
        // Seeds 0 to 99 are tried in order. For example, a subclass that names objects through
        // makeUniqueName would try item_0, item_1 and so on for a name item.
        for (; count < 100; count++) {
            Command command = createCandidateCommand(count);
            if (command.canExecute()) {
                return command;
            } else {
                // Each rejected candidate is disposed before the next one is tried.
                command.dispose();
            }
        }

        Random random = new Random();
        for (int i = 0; i < 100; i++) {
            // After 100 sequential failures, up to 100 random long seeds are tried, and if all of
            // them fail the result is unexecutable.
            Command command = createCandidateCommand(random.nextLong());
            if (command.canExecute()) {
                return command;
            } else {
                command.dispose();
            }
        }
        return UnexecutableCommand.INSTANCE;
    }

    protected abstract boolean isAlreadyDistinguished();

    protected abstract Command createCandidateCommand(Object seed);

    protected String makeUniqueName(String name, Object seed) {
        String nameStr = Objects.toString(name, "");
        int index = nameStr.lastIndexOf('_');
        // index > 0 requires text before the underscore, so a name _7 becomes _7_ followed by the
        // seed instead of having its suffix replaced.
        if (index > 0) {
            ParsePosition pos = new ParsePosition(index + 1);
            NumberFormat format = (NumberFormat) integerFormat.clone();
            format.setParseIntegerOnly(true);
            Number number = format.parse(nameStr, pos);
            // The suffix counts only when its digits run to the end of the name. With seed 5,
            // item_12 gives item_5, while item_12x gives item_12x_5.
            if (number != null && pos.getIndex() == nameStr.length()) {
                return nameStr.substring(0, index + 1) + format.format(seed);
            } // Integer is at end of name
        }
        return nameStr + "_" + seed;
    }

}
