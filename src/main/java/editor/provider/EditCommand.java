package editor.provider;

import org.eclipse.emf.common.command.Command;

/** Marker interface of edit commands.
 *
 */
public interface EditCommand extends Command {
}
