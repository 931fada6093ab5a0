/*
 * Builds add-copy commands through an editing domain. Each factory funnels into
 * createForCollectionAt, which packs the owner, the feature, the copy helper as the parameter
 * value, the collection and an index into a CommandParameter, then asks the domain to create a
 * command for this class. The class itself only supplies a label and description, so the concrete
 * command depends on the domain's command creation.
 */
package editor.provider;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.emf.common.command.AbstractCommand;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.command.CopyCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * A command that adds the given <code>objects</code> to the given
 * <code>feature</code> of the <code>owner</code>. The factory methods create
 * it through the editing domain, passing the {@link CopyCommand.Helper} as the
 * parameter value.
 */
public abstract class AddCopyCommand extends AbstractCommand {

  protected static final String NAME = "Add Copy";
  protected static final String DESCRIPTION = "Insert the copy objects into the feature of the owner";

  public AddCopyCommand() {
    super(NAME, DESCRIPTION);
  }

  public static Command create(EditingDomain domain, Object owner, Object feature, Object object, CopyCommand.Helper copyHelper) {
    // NO_INDEX requests no explicit position.
    return createAt(domain, owner, feature, object, CommandParameter.NO_INDEX, copyHelper);
  }

  public static Command createAt(EditingDomain domain, Object owner, Object feature, Object object, int index, CopyCommand.Helper copyHelper) {
    // A single object is wrapped in a singleton collection so that every factory shares one path.
    return createForCollectionAt(domain, owner, feature, Collections.singleton(object), index, copyHelper);
  }

  public static Command createForCollection(EditingDomain domain, Object owner, Object feature, Collection<?> collection, CopyCommand.Helper copyHelper) {
    return createForCollectionAt(domain, owner, feature, collection, CommandParameter.NO_INDEX, copyHelper);
  }

  public static Command createForCollectionAt(EditingDomain domain, Object owner, Object feature, Collection<?> collection, int index, CopyCommand.Helper copyHelper) {
    CommandParameter param = new CommandParameter(owner, feature, copyHelper, collection, index);
    return domain.createCommand(AddCopyCommand.class, param);
  }
}
