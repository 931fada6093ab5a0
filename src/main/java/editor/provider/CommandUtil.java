package editor.provider;

import com.google.common.collect.Iterators;

import java.util.Collections;
import java.util.Iterator;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandWrapper;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.command.IdentityCommand;
import org.eclipse.emf.common.util.AbstractTreeIterator;

/**
 * Utility methods that manipulate and analyze {@link Command} instances.
 * 
 * @see Command
 * @see CompoundCommand
 * @see CommandWrapper
 * @see IdentityCommand
 */
public class CommandUtil {

  /**
   * Conveniently execute a command if it {@linkplain Command#canExecute can
   * execute} and then dispose of it, in any case.
   * 
   * @param command a command to execute
   * @return whether the {@code command} executed; {@code false} if it was not
   *         executable or {@code null}
   */
  public static boolean executeAndDispose(Command command) {
    // The command is disposed on both paths, so the caller must not reuse it.
    if (command != null) {
      if (command.canExecute()) {
        command.execute();
        command.dispose();
        return true;
      } else {
        command.dispose();
      }
    }

    return false;
  }

  /**
   * Chains two commands (using {@link Command#chain}), or returns the
   * {@code second} if the {@code first} is {@code null}.
   *
   * @param first  the first command. May be {@code null}
   * @param second the second command
   * @return the command that executes both commands, the {@code first} if a {@linkplain IdentityCommand#INSTANCE
   * 		identity} {@code second} was given, or the {@code second} if the {@code first} is {@code null}
   * @see Command#chain
   * @see IdentityCommand#INSTANCE
   */
  public static Command chain(Command first, Command second) {
    if (first == null) {
      return second;
    }

    // An identity second adds nothing, so first is returned unchained.
    if (second != IdentityCommand.INSTANCE) {
      return first.chain(second);
    }

    return first;
  }

  /**
   * Chain two commands (using {@link #chain}), or return just the first if the
   * second is {@code null}.
   *
   * @param first  the first command
   * @param second the second command. May be {@code null}
   * @return the command that executes both commands, or the {@code first} if
   * the {@code second} is {@code null}
   * @see #chain
   */
  public static Command chainIfNotNull(Command first, Command second) {
    return (second != null) ? chain(first, second): first;
  }

  /**
   * Conditionally chain two commands (using {@link #chain}), or return just
   * the first if the {@code second} command is not {@linkplain Command#canExecute
   * executable}, in which case the {@code second} command is
   * {@linkplain Command#dispose disposed of}.
   *
   * @param first  the first command
   * @param second the second command. May be {@code null}
   * @return the command that executes both commands, or the {@code first} if
   * the {@code second} is not executable
   * @see #chain
   * @see Command#dispose
   */
  public static Command chainIfExecutable(Command first, Command second) {
    if (second != null) {
      if (second.canExecute()) {
        return chain(first, second);
      } else {
        second.dispose();
      }
    }

    return first;
  }

  /**
   * Obtains an iterable for all {@linkplain Command}s contained in a {@code root}
   * command tree, iterating in pre-order (parent commands before their children).
   *
   * @param root a command, which may be a {@link CompoundCommand}
   *
   * @return an iterable over the {@code root} command and all commands in its
   * command tree
   *
   * @see #getAllCommandsOfType(Command, Class)
   */
  public static Iterable<Command> getAllCommands(Command root) {
    // Each iteration creates a new tree iterator, so the iterable can be traversed more than once.
    return () -> (new CommandTreeIterator(root, true));
  }

  /**
   * Obtains a sub-set of the {@link #getAllCommands} containing only those
   * commands that are instances of a particular {@code type}.
   *
   * @param root the root of a command tree in which to find commands, which may
   *                be {@link CompoundCommand}
   * @param type the superclass of commands to include
   * @param <T>  the type of commands included
   *
   * @return the {@code root} command and all direct and indirect sub-commands
   * of that type
   *
   * @see #getAllCommands(Command)
   */
  public static <T extends Command> Iterable<T> getAllCommandsOfType(Command root, Class<T> type) {
    return () -> Iterators.filter(new CommandTreeIterator(root, true), type);
  }

  //
  // Nested types
  //

  /**
   * An implementation of the {@link CompoundCommand} tree iteration used by
   * {@link CommandUtil#getAllCommands(Command)}.
   */
  static class CommandTreeIterator extends AbstractTreeIterator<Command> {

    private static final long serialVersionUID = 1L;

    CommandTreeIterator(Object root, boolean includeRoot) {
      super(root, includeRoot);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Iterator<? extends Command> getChildren(Object object) {
      // Compound children and a wrapper's inner command are walked, so nested commands are found
      // at any depth.
      if (object instanceof CompoundCommand) {
        return ((CompoundCommand) object).getCommandList().iterator();
      } else if (object instanceof CommandWrapper) {
        return Collections.singleton(((CommandWrapper) object).getCommand()).iterator();
      } else {
        return Collections.emptyIterator();
      }
    }

  }

}
