package editor.provider;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import net.dalvavo.emf.common.ecore.EObjectCopier;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * Command to initialize or update the value of a given feature (or all
 * features, if not given) of the {@linkplain SynchronizeCommand#getOwner owner}
 * object from the corresponding feature of a
 * {@linkplain SynchronizeCommand#getCounterpart counterpart} object.
 */
public class SynchronizeCommand extends CompoundCommand {

  /**
   * Create a command to synchronize all settable
   * {@link EStructuralFeature}s of an {@code owner} object with those of a
   * corresponding {@code counterpart} object.
   *
   * @param domain       the command's editing domain
   * @param owner        the object to synchronize
   * @param counterpart  the object to copy values from
   * @return a command to synchronize the owner with the counterpart
   */
  public static Command create(EditingDomain domain, EObject owner, EObject counterpart) {
    return new SynchronizeCommand(domain, owner, null, counterpart);
  }

  /**
   * Create a command to synchronize a single {@link EStructuralFeature} of an
   * {@code owner} object with the corresponding {@code counterpart} feature.
   *
   * @param domain       the command's editing domain
   * @param owner        the object to synchronize
   * @param feature      the feature to synchronize
   * @param counterpart  the object to copy values from
   * @return a command to synchronize the specified owner feature with the
   * corresponding counterpart feature
   */
  public static Command createForFeature(EditingDomain domain, EObject owner, EStructuralFeature feature, EObject counterpart) {
    return new SynchronizeCommand(domain, owner, Collections.singletonList(feature), counterpart);
  }

  /**
   * Create a command to synchronize the values of {@link EStructuralFeature}s
   * of an {@code owner} object with those of a corresponding {@code
   * counterpart} object.
   *
   * @param domain       the command's editing domain
   * @param owner        the object to synchronize
   * @param features     the features to synchronize
   * @param counterpart  the object to copy values from
   * @return a command to synchronize the specified owner features with the
   * corresponding counterpart feature
   */
  public static Command createForFeatures(EditingDomain domain, EObject owner, Collection<EStructuralFeature> features, EObject counterpart) {
    return new SynchronizeCommand(domain, owner, features, counterpart);
  }

  /** The editing domain in which the command is constructed. */
  protected EditingDomain domain;

  /** The object to be synchronized. */
  protected EObject owner;

  /** The features to be synchronized. */
  protected Collection<EStructuralFeature> features;

  /** The object with value(s) to be synchronized to the {@code owner}. */
  protected EObject counterpart;

  public SynchronizeCommand(EditingDomain domain, EObject owner, Collection<EStructuralFeature> features, EObject counterpart) {
    super("SynchronizeCommand", "Synchronize object features");

    this.domain = domain;
    this.owner = owner;
    this.features = features;
    this.counterpart = counterpart;
  }

  /**
   * Queries the editing domain in which the command is constructed.
   *
   * @return the command's editing domain
   */
  public EditingDomain getDomain() {
    return domain;
  }

  /**
   * Queries the object to be synchronized.
   *
   * @return the owner of attributes to synchronize
   */
  public EObject getOwner() {
    return owner;
  }

  /**
   * Queries the features to be synchronized.
   *
   * @return the features to synchronize, or {@code null} or empty to
   * synchronize all features
   */
  public Collection<EStructuralFeature> getFeatures() {
    return features;
  }

  /**
   * Queries the counterpart object with values to be synchronized to the
   * {@code owner}.
   *
   * @return the object with source feature values
   */
  public EObject getCounterpart() {
    return counterpart;
  }

  /**
   * {@inheritDoc}
   *
   * This command can execute if it has valid construction parameters.
   */
  @Override
  protected boolean prepare() {
    // Without a domain or owner no set commands can be built, so the command is not executable;
    // the features are never inspected in that case.
    if ((domain == null) || (owner == null)) {
      return false;
    }

    // The SetCommands are appended while preparing, so canExecute() reflects the current owner and
    // counterpart state; an owner already in sync yields an empty compound, which the superclass
    // reports as not executable.
    for (EStructuralFeature feature : getEffectiveFeatures()) {
      if (isSyncable(feature)) {
        syncFeature(feature);
      }
    }

    return super.prepare();
  }

  protected Collection<EStructuralFeature> getEffectiveFeatures() {
    // A null or empty feature collection means all features of the owner's class, including
    // inherited ones.
    return ((features == null) || features.isEmpty()) ? owner.eClass().getEAllStructuralFeatures() : features;
  }

  /**
   * Queries whether a feature is synchronizable by this command. A
   * synchronizable feature is changeable ({@link EStructuralFeature#isChangeable()})
   * and has no eOpposite unless it is a containment reference.
   *
   * @param feature  a feature to check (of the {@linkplain
   *                 #getEffectiveFeatures effective features})
   * @return {@code true} if the {@code feature} is synchronizable; {@code false}, otherwise
   * @see #getEffectiveFeatures()
   */
  protected boolean isSyncable(EStructuralFeature feature) {
    if (!feature.isChangeable()) {
      return false;
    }

    EStructuralFeature.Internal featureInternal = (EStructuralFeature.Internal) feature;
    // Non-containment references with an opposite are skipped, because setting them would also
    // change the opposite end on other objects.
    if ((featureInternal.getEOpposite() != null) && !featureInternal.isContainment()) {
      return false;
    }

    return true;
  }

  protected void syncFeature(EStructuralFeature feature) {
    // Check whether the counterpart is capable of having a value
    if (feature.getEContainingClass().isInstance(counterpart)) {
      // An unset counterpart feature is mirrored by unsetting the owner, but only when the owner
      // has it set, so no empty set command is appended.
      if (isSet(counterpart, feature)) {
        // The owner possibly needs to be synchronized
        Object ownerValue = owner.eGet(feature);
        Object counterpartValue = counterpart.eGet(feature);

        // Compare the values and append a command, if necessary
        if (!isEqualValue(feature, ownerValue, counterpartValue)) {
          // Only values that differ are prepared, so containment values are copied only when a set
          // command is actually needed.
          Object prepared = prepareValue(feature, counterpartValue);
          append(SetCommand.create(domain, owner, feature, prepared));
        }
      } else if (isSet(owner, feature)) {
        append(SetCommand.create(domain, owner, feature, SetCommand.UNSET_VALUE));
      }
    } else if (isSet(owner, feature)) {
      // Unset features that the counterpart cannot support
      append(SetCommand.create(domain, owner, feature, SetCommand.UNSET_VALUE));
    }
  }

  protected Object prepareValue(EStructuralFeature feature, Object value) {
    if (((EStructuralFeature.Internal) feature).isContainment()) {
      // Contained values are copied rather than taken from the counterpart
      EObjectCopier copier = new EObjectCopier();
      if (feature.isMany()) {
        // Contained values are copied because an object has only one container; setting the
        // counterpart's own children would move them out of the counterpart.
        value = copier.copyAll((Collection<?>) value);
      } else {
        value = copier.copy((EObject) value);
      }
    }

    return value;
  }

  protected boolean isSet(EObject object, EStructuralFeature feature) {
    return object.eIsSet(feature);
  }

  protected boolean isEqualValue(EStructuralFeature feature, Object value1, Object value2) {
    // Containment and single-valued references compare by identity, so a containment value always
    // counts as different and is copied again; many-valued non-containment lists compare
    // element-wise by equals.
    if ((feature instanceof EReference) && (((EReference) feature).isContainment() || !feature.isMany())) {
      // Identity is sufficient
      return value1 == value2;
    }

    // Attributes and many-valued non-containment references are compared by equality
    return Objects.equals(value1, value2);
}

}
