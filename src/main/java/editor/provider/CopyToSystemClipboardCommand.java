package editor.provider;

import java.awt.AWTError;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.io.IOException;
import java.util.Collection;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.command.CopyCommand;
import org.eclipse.emf.edit.command.CopyToClipboardCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class CopyToSystemClipboardCommand extends CopyToClipboardCommand {

  private static final Logger logger = LoggerFactory.getLogger(CopyToSystemClipboardCommand.class);

  private static Marker clipboardMarker = MarkerFactory.getMarker("clipboard");

  /**
   * Null when no system clipboard is available, for example in a headless environment; copying
   * then still works but skips the clipboard.
   */
  protected static final Clipboard systemClipboard = retrieveSystemClipboard();

  /**
   * Creates a command that copies the given <code>sourceObjects</code> and
   * also puts the copies into the system clipboard.
   *
   * @param domain the editing domain
   * @param sourceObjects the objects to copy
   */
  public CopyToSystemClipboardCommand(EditingDomain domain, Collection<?> sourceObjects) {
    super(domain, sourceObjects);
  }

  @Override
  public void doExecute() {
    logger.trace(clipboardMarker, "doExecute()");
    
    super.doExecute();
    
    transferToClipboard();
  }

  @Override
  protected boolean prepare() {
    // The copy command is built from the filtered sources, while sourceObjects keeps the
    // unfiltered collection.
    Collection<?> sourceObjects = filterSourceObjects(this.sourceObjects);
    
    copyCommand = createCopyCommand(domain, sourceObjects);

    return copyCommand.canExecute();
  }

  /**
   * Run all filters on the {@code sourceObjects} specified to this command.  
   *
   * @param sourceObjects
   * @return The source objects filtered.
   */
  protected Collection<?> filterSourceObjects(Collection<?> sourceObjects) {
    // This implementation returns the sourceObjects as they are; subclasses
    // may override it.
    return sourceObjects;
  }

  protected void transferToClipboard() {
    // The copies live in a temporary resource, which stays loaded for the domain clipboard; the
    // copy command unloads it when it is disposed.
    Resource resource = ClipboardCopyCommand.resourceOf(copyCommand);

    if (resource != null) {
      setClipboardContents(resource.getContents());
    }

  }

  protected void setClipboardContents(Collection<EObject> modelObjects) {
    // Nothing is put on the clipboard for no clipboard, no copies or an empty copy.
    if ((systemClipboard == null) || (modelObjects == null) || (modelObjects.isEmpty())) {
      return;
    }

    try {
      logger.debug(clipboardMarker, "Copying XMI into system clipboard");

      XmiDataFlavors xmiDataFlavors = new XmiDataFlavors(modelObjects);
      systemClipboard.setContents(xmiDataFlavors, xmiDataFlavors);
    } catch (IllegalStateException | IOException e) {
      logger.warn(clipboardMarker, "Failed to update clipboard Contents", e);
    }
  }

  protected Command createCopyCommand(EditingDomain domain, Collection<?> sourceObjects) {
    return buildCopyCommand(domain, sourceObjects, createHelper());
  }

  protected CopyCommand.Helper createHelper() {
    return new CopyCommand.Helper();
  }

  protected Command buildCopyCommand(EditingDomain domain, Collection<?> sourceObjects, CopyCommand.Helper helper) {
    return new ClipboardCopyCommand(domain, sourceObjects, helper);
  }

  private static Clipboard retrieveSystemClipboard() {
    try {
      return Toolkit.getDefaultToolkit().getSystemClipboard();
    } catch (HeadlessException he) {
      logger.debug(clipboardMarker, "Failed to retrieve system clipboard", he);
    } catch (AWTError ae) {
      logger.warn(clipboardMarker, "Failed to retrieve system clipboard", ae);
    }
    return null;
  }

}
