package editor.provider;

import org.eclipse.emf.edit.command.AbstractOverrideableCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

/** 
 * Base for commands that cannot be undone; undo and redo do nothing.
 */
public abstract class NonUndoableCommand extends AbstractOverrideableCommand {

  public NonUndoableCommand(EditingDomain domain) {
    super(domain);
  }

  public NonUndoableCommand(EditingDomain domain, String label) {
    super(domain, label);
  }

  public NonUndoableCommand(EditingDomain domain, String label, String description) {
    super(domain, label, description);
  }

  @Override
  public boolean doCanUndo() {
    return false;
  }

  @Override
  public void doUndo() {
    // nothing doing
  }

  @Override
  public void doRedo() {
    // nothing doing
  }


}
