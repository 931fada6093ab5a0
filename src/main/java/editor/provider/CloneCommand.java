package editor.provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A command that clones all of the given objects along with their recursively
 * contained children and adds the clones to their owners.
 */
public class CloneCommand extends CompoundCommand {

  private static final Logger logger = LoggerFactory.getLogger(CloneCommand.class);

  /**
   * Creates a new clone command. Upon execution, the {@code sourceObjects}
   * are cloned within the {@code domain} and the clones are added to the
   * copies of the sources' parents.
   *
   * @param domain the editing domain
   * @param sourceObjects the objects to clone
   * @return the clone command
   */
  public static Command create(EditingDomain domain, Collection<?> sourceObjects) {
    FilteredCopyCommand.TrackingCopyHelper copyHelper = new FilteredCopyCommand.TrackingCopyHelper();
    return new CloneCommand(domain, sourceObjects, copyHelper);
  }

  protected static final String NAME = "Clone";
  protected static final String DESCRIPTION = "Create a recursive copy of the objects and their children and add them to their owner";

  /** The editing domain in which this command executes. */
  protected EditingDomain domain;

  /** The objects to clone. */
  protected Collection<?> sourceObjects;

  /** The copy helper mapping original objects to clones. */
  protected FilteredCopyCommand.TrackingCopyHelper cloneHelper;

  public CloneCommand(EditingDomain domain, Collection<?> sourceObjects, FilteredCopyCommand.TrackingCopyHelper cloneHelper) {
    super(NAME, DESCRIPTION);
    this.domain = domain;
    this.sourceObjects = sourceObjects;
    this.cloneHelper = cloneHelper;
  }

  /** Queries the {@linkplain #domain}. */
  public EditingDomain getDomain() {
    return domain;
  }

  /** Queries the {@linkplain #sourceObjects}. */
  public Collection<?> getSourceObjects() {
    return sourceObjects;
  }

  @Override
  protected boolean prepare() {
    if ((domain == null) // no domain
            || (sourceObjects == null) // no sources objects
            || (cloneHelper == null) // no copy helper
            ) {
      return false;
    }

    for (Object sourceObject : sourceObjects) {
      // the parent of each source object must be writable
      if (isReadOnlyTarget(domain.getParent(sourceObject))) {
        return false;
      }
      append(FilteredCopyCommand.createCopy(domain, sourceObject, cloneHelper));
    }

    return super.prepare();
  }

  @Override
  public void execute() {
    super.execute();

    // the owners are the copied source objects
    Map<Object, List<EObject>> originalsByOwner = cloneHelper.groupByOwner();

    // Do two passes. First collect the clones per target container, then add them.
    Map<EObject, List<EObject>> containerTargetToInsertCloneMap = new LinkedHashMap<>();
    for (Map.Entry<Object, List<EObject>> entry : originalsByOwner.entrySet()) {
      // The copy target of the parent of the group's key
      EObject containerExpected = getParentCopyTarget(entry.getKey());

      // Only the topmost originals of the group are considered
      List<EObject> originals = EcoreUtil.filterDescendants(entry.getValue());
      for (EObject original : originals) {
        EObject clone = cloneHelper.getCopy(original);

        if (clone != null) {
          EObject containerActual = getParentCopyTarget(original);
          EObject containerTarget = (containerActual != null) ? containerActual : containerExpected;

          EReference containmentFeature = original.eContainmentFeature();
          if ((containmentFeature != null)
                  && (containmentFeature.isMany())
                  && (original.eContainer() == containerActual)) {
            // A clone already in the original's container and feature needs no add.
            if ((clone.eContainer() == containerActual) // already in the desired parent
                    && (clone.eContainmentFeature() == containmentFeature) // and feature
                    ) {
              continue;
            }

            // Try to insert the clone right behind the original.
            // If it fails, the clone is added with the others below.
            int targetIndex = (((List<?>) containerActual.eGet(containmentFeature)).indexOf(original)) + 1;
            Command addCommand = AddCopyCommand.createAt(domain, containerTarget, containmentFeature, clone, targetIndex, cloneHelper);

            if (appendAndExecute(addCommand)) {
              continue;
            }
          }

          containerTargetToInsertCloneMap.computeIfAbsent(containerTarget, k -> new ArrayList<>()).add(clone);
        }
      }
    }

    // Add the remaining clones to their target containers.
    //
    for (Map.Entry<EObject, List<EObject>> entry : containerTargetToInsertCloneMap.entrySet()) {
      EObject containerTarget = entry.getKey();
      List<EObject> clones = entry.getValue();
      Command addToOwnerCommand = AddCopyCommand.createForCollection(domain, containerTarget, null, clones, cloneHelper);

      if (!appendAndExecute(addToOwnerCommand)) {
        logger.error("Failed to add cloned object(s) {} to {}", clones, containerTarget);

        // Commands already appended have run; the failure is only logged and thrown, not rolled
        // back here.
        throw new IllegalStateException("Clone command failed");
      }
    }

    // Finally, destroy the objects marked by the copy helper
    Collection<EObject> markedObjects = cloneHelper.getMarkedObjects();
    if (!markedObjects.isEmpty()) {
      Command destroyCommand = DeleteDependentsCommand.createForCollection(domain, markedObjects);
      appendAndExecute(destroyCommand);
    }
  }

  protected EObject getParentCopyTarget(Object object) {
    Object parent = domain.getParent(object);
    if (parent instanceof EObject) {
      // False: the parent's copy target is looked up without resolving proxies.
      return cloneHelper.getCopyTarget((EObject) parent, false);
    }

    return null;
  }

  protected boolean isReadOnlyTarget(Object object) {
    if (object instanceof EObject) {
      return domain.isReadOnly(((EObject) object).eResource());
    } else if (object instanceof Resource) {
      return domain.isReadOnly((Resource) object);
    }
    // Parents that are neither objects nor resources are treated as writable.
    return false;
  }

}
