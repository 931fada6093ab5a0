/*
 * Supplies tree, label, property and command behavior for EMF model objects on top of
 * ItemProviderAdapter, adding an extension "definition" property, eAnnotations children and a
 * ParentReferenceCache that can replace the computed parent and children and that sees every
 * notification except eAnnotations changes. Property descriptors and children features are built
 * once per provider instance and cached in the inherited lists. Command requests go through
 * createWrappedCommand, which unwraps the parameter and picks a factory method by exact command
 * class, falling back to createCommand, which handles further classes before deferring to the
 * superclass. Name-based labels, matching and replacement depend on getNameFeature, which returns
 * null here.
 */
package editor.provider;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import net.dalvavo.emf.common.ecore.EObjectChecks;
import net.dalvavo.emf.common.ecore.EditPolicy;
import net.dalvavo.model.extension.ExtensionFactory;
import net.dalvavo.model.extension.ExtensionPackage;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.UniqueEList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.provider.EModelElementItemProvider;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.command.CopyCommand;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.emf.edit.provider.ItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.ItemPropertyDescriptorDecorator;
import org.eclipse.emf.edit.provider.ItemProviderAdapter;
import org.eclipse.emf.edit.provider.ViewerNotification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtendedModelElementItemProvider extends ItemProviderAdapter
        implements InitializeFeatureCommand.ValueProvider, ColumnKeys, PatternMatcher,
        TypeLabelProvider, PropertyDescriptorProvider {

  /**
   * Used only to record a proxy that fails to resolve in resolveProxy.
   */
  private static final Logger logger =
          LoggerFactory.getLogger(ExtendedModelElementItemProvider.class);

  /**
   * Shared by all instances and built with a null adapter factory, it serves only to borrow the
   * eAnnotations children feature list in getChildrenFeatures.
   */
  private static final EModelElementItemProvider modelElementItemProvider =
          new EModelElementItemProvider(null);

  /**
   * Per-provider cache that decides the final parent and children, receives notifications and
   * supplies the parent feature used by createSetFeatureCommand.
   */
  protected ParentReferenceCache delegate = new ParentReferenceCache();

  public ExtendedModelElementItemProvider(AdapterFactory adapterFactory) {
    super(adapterFactory);
  }

  @Override
  public List<IItemPropertyDescriptor> getPropertyDescriptors(Object object) {
    // The list is built only on the first call and then reused for every object, so the extension
    // descriptor is appended exactly once. super creates the list when it is null, which is what
    // lets the add in addDefinitionPropertyDescriptor succeed.
    if (itemPropertyDescriptors == null) {
      super.getPropertyDescriptors(object);
      addDefinitionPropertyDescriptor(object);
    }
    return itemPropertyDescriptors;
  }

  /**
   * Creates a throwaway Extension object only to obtain its "definition" descriptor from the root
   * adapter factory, then wraps that descriptor in an ExtensionPropertyDescriptor with no resource
   * locator. If there is no root factory, or the adapter found is not a property source, no
   * descriptor is added.
   */
  protected void addDefinitionPropertyDescriptor(Object object) {
    AdapterFactory adapterFactory = getRootAdapterFactory();
    if (adapterFactory != null) {
      EObject element = ExtensionFactory.eINSTANCE.createExtension();
      Adapter source = adapterFactory.adapt(element, IItemPropertySource.class);
      if (source instanceof IItemPropertySource) {
        // adapt attaches the item provider to the temporary object; clearing its adapters detaches
        // it again, leaving the object with no adapters once the descriptor has been taken.
        element.eAdapters().clear();
        IItemPropertyDescriptor descriptor = ((IItemPropertySource) source)
                .getPropertyDescriptor(element, "definition");
        this.itemPropertyDescriptors.add(new ExtensionPropertyDescriptor(
                adapterFactory, null, ExtensionPackage.Literals.EXTENSION__DEFINITION, descriptor));
      }
    }
  }

  @Override
  protected Collection<? extends EStructuralFeature> getChildrenFeatures(
          Object object) {
    // The list is cached after the first call, so the EModelElement test is decided by the first
    // object passed. If that object is not an EModelElement, the eAnnotations feature is never
    // added for later objects.
    if (childrenFeatures == null) {
      super.getChildrenFeatures(object);
      if (object instanceof EModelElement) {
        childrenFeatures.addAll(modelElementItemProvider.getChildrenFeatures(object));
      }
    }
    return childrenFeatures;
  }


  @Override
  public Object getParent(Object object) {
    // The container-based parent from super is passed to the cache, which returns the parent to
    // show. The super result is supplied as the alternative value.
    Object parent = super.getParent(object);
    return delegate.getFeatureValueOr(this, object, parent);
  }

  @Override
  public Collection<?> getChildren(Object object) {
    // The children computed by super go through the cache, which returns the collection the viewer
    // actually gets.
    Collection<?> children = super.getChildren(object);
    return delegate.resolveChildren(this, object, children);
  }



  @Override
  public void notifyChanged(Notification notification) {
    Object notifier = notification.getNotifier();
    // An eAnnotations change on a model element only triggers a content refresh (contentRefresh
    // true, label update false) and returns early. Neither the cache nor super.notifyChanged sees
    // it.
    if (notifier instanceof EModelElement) {
      switch (notification.getFeatureID(EModelElement.class)) {
        case EcorePackage.EMODEL_ELEMENT__EANNOTATIONS:
          fireNotifyChanged(new ViewerNotification(
                  notification, notification.getNotifier(), true, false));
          return;
      }
    }
    // The cache sees every other notification before the base handling runs, so the parent and
    // children it serves already reflect the change.
    delegate.notifyChanged(this, notification);
    super.notifyChanged(notification);
  }



  @Override
  protected void collectNewChildDescriptors(
          Collection<Object> newChildDescriptors, Object object) {
    super.collectNewChildDescriptors(newChildDescriptors, object);
    // After the inherited descriptors, model elements get one more choice: a new EAnnotation for
    // the eAnnotations feature.
    if (object instanceof EModelElement) {
      newChildDescriptors.add(createChildParameter(
              EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
              EcoreFactory.eINSTANCE.createEAnnotation()));
    }
  }

  /**
   * Keys are compared by identity, not equals. For example, LabelFormat.TYPE yields getTypeText,
   * and any unknown key, including null, falls back to getText.
   */
  public String getFeatureText(Object object, Object key) {
    if (key == ColumnKeys.qualifiedMode) {
      return getQualifiedText(object);
    }
    if (key == LabelFormat.NAME) {
      return getFeatureText(object);
    }
    if (key == LabelFormat.TYPE) {
      return getTypeText(object);
    }
    if (key == LabelFormat.FULL) {
      return getFullText(object);
    }
    return getText(object);
  }

  /**
   * The column key has no effect; every column shows the item image.
   */
  public Object getFeatureImage(Object object, Object columnKey) {
    return getImage(object);
  }

  /**
   * Returns the qualified text; by default the item text.
   */
  public String getQualifiedText(Object object) {
    return getText(object);
  }

  /**
   * Returns the default display text
   * This can be the feature value based on {@link #getNameFeature()}.
   * Otherwise, the normal item text will be used (e.g., {@link #getText(Object)})
   */
  public String getFeatureText(Object object) {
    // With getNameFeature returning null, this always falls through to getText.
    if (object instanceof EObject) {
      EObject node = (EObject) object;
      EStructuralFeature feature = getNameFeature();
      if (feature != null) {
        // Objects.toString with a null default returns null for an unset name, so an unset name
        // gives null text rather than the item text.
        return Objects.toString(getFeatureValue(node, feature), null);
      }
    }
    return getText(object);
  }

  /**
   * Returns only the name as the default
   */
  public String getFullText(Object object) {
    return getFeatureText(object);
  }

  /**
   * Builds each descriptor as a CustomPropertyDescriptor, passing every argument through
   * unchanged.
   */
  protected ItemPropertyDescriptor createItemPropertyDescriptor(
          AdapterFactory adapterFactory, ResourceLocator resourceLocator,
          String displayName, String description,
          EStructuralFeature feature, boolean isSettable, boolean multiLine,
          boolean sortChoices, Object staticImage, String category,
          String[] filterFlags) {
    return new CustomPropertyDescriptor(
            adapterFactory, resourceLocator,
            displayName, description,
            feature, isSettable,
            multiLine, sortChoices,
            staticImage, category, filterFlags);
  }

  @Override
  public IItemPropertyDescriptor getPropertyDescriptor(
          Object object, Object feature) {
    // A feature that maps to a variant URI is looked up through its handler. The handler turns the
    // URI into a base URI string, the descriptor for that string is looked up recursively, and the
    // handler then decorates it.
    URI variantUri = VariantUriResolver.toVariantUri(feature);
    if (variantUri != null) {
      VariantUriResolver handler = VariantUriResolver.resolveHandler(variantUri);
      if (handler != null) {
        String baseUriString = handler.formatUri(variantUri);
        if (baseUriString != null) {
          IItemPropertyDescriptor descriptor = getPropertyDescriptor(object, baseUriString);
          if (descriptor != null) {
            // The decorated result is returned as is, even when it is null; once a base descriptor
            // is found there is no fallback to super. With the default decorateDescriptorWith,
            // this path yields null.
            return decorateDescriptorWith(object, descriptor, handler);
          }
        }
      }
    }
    return super.getPropertyDescriptor(object, feature);
  }

  /**
   * Returns the default property descriptor (a specified name feature descriptor)
   */
  public IItemPropertyDescriptor getPropertyDescriptor(Object object) {
    // Without a name feature there is no default descriptor, and null is returned.
    EStructuralFeature nameFeature = getNameFeature();
    if (nameFeature != null) {
      return getPropertyDescriptor(object, nameFeature);
    }
    return null;
  }

  /**
   * Returns the name feature descriptor decorated for the given key, or the default
   * property descriptor if there is no such decoration.
   */
  public IItemPropertyDescriptor getFeaturePropertyDescriptor(
          Object object, Object key) {
    // When no decoration applies, getPropertyDescriptor(Object) repeats the name-feature lookup
    // and returns the undecorated descriptor, or null if there is no name feature.
    EStructuralFeature nameFeature = getNameFeature();
    if (nameFeature != null) {
      IItemPropertyDescriptor propertyDescriptor = getPropertyDescriptor(object, nameFeature);
      if (propertyDescriptor != null) {
        // Decoration is attempted only for alias keys; otherwise, or when decoration yields null,
        // the undecorated name descriptor is returned through getPropertyDescriptor(Object).
        IItemPropertyDescriptor decorated = decorateDescriptor(object, propertyDescriptor, key);
        if (decorated != null) {
          return decorated;
        }
      }
    }
    return getPropertyDescriptor(object);
  }

  protected IItemPropertyDescriptor decorateDescriptor(
          Object object, IItemPropertyDescriptor descriptor, Object key) {
    // An AliasKey is passed to the VariantUriResolver overload of decorateDescriptorWith. Any
    // other key, including null, gives null, which tells the caller to fall back.
    if (key instanceof AliasKey) {
      return decorateDescriptorWith(object, descriptor, (AliasKey) key);
    }
    return null;
  }

  protected IItemPropertyDescriptor decorateDescriptorWith(
          Object object, IItemPropertyDescriptor descriptor, VariantUriResolver key) {
    // Default hook that returns null, so no variant or alias decoration happens unless this method
    // is overridden.
    return null;
  }

  protected IItemPropertyDescriptor createDecoratedDescriptor(
          Object object, Object decorate) {
    // The object is adapted through the root adapter factory to a PropertyDescriptorSource;
    // without one, there is nothing to decorate and null is returned.
    PropertyDescriptorSource source = AdapterUtil.adapt(
            getRootAdapterFactory(), object, PropertyDescriptorSource.class);
    if (source == null) {
      return null;
    }
    // A null decorate value selects the source's default descriptor; any other value is passed as
    // the feature key.
    IItemPropertyDescriptor descriptor =
            decorate == null ? source.getPropertyDescriptor(object)
                    : source.getPropertyDescriptor(object, decorate);
    if (descriptor == null) {
      return null;
    }
    // The decorator is built with the object itself as its target.
    return new ItemPropertyDescriptorDecorator(object, descriptor);
  }



  public boolean matches(Object object, Pattern pattern) {
    // Non-EObjects never match. With the default string features, which need a name feature, no
    // object matches at all.
    if (!(object instanceof EObject)) {
      return false;
    }
    EObject node = (EObject) object;
    for (EStructuralFeature feature : getStringFeatures()) {
      if (!feature.isMany()) {
        // find accepts a match anywhere in the text: pattern "ab" matches "cabd". An unset value
        // is tested as "", so a pattern such as "^$" matches an object whose name is null.
        if (pattern.matcher(Objects.toString(node.eGet(feature), "")).find()) {
          return true;
        }
      } else {
        // A many-valued feature matches if any single element, converted to a string, contains a
        // match.
        if (((Collection<?>) node.eGet(feature)).stream()
                .anyMatch(v -> pattern.matcher(Objects.toString(v, "")).find())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Writes through eSet directly, so the change does not pass through an editing domain command.
   * Every string feature is rewritten, whether it matched or not.
   */
  public void replaceMatches(Object object, Pattern pattern, String replacement) {
    if (!(object instanceof EObject)) {
      return;
    }
    EObject node = (EObject) object;
    for (EStructuralFeature feature : getStringFeatures()) {
      if (!feature.isMany()) {
        // A null single value is replaced as "", so with pattern "x" and replacement "y" an unset
        // name becomes "".
        node.eSet(feature, pattern.matcher(Objects.toString(node.eGet(feature), ""))
                .replaceAll(replacement));
      } else {
        // The list is rebuilt with every element converted to a string and replaced, then set as
        // the feature's new contents, keeping the original order.
        Collection<?> values = (Collection<?>) node.eGet(feature);
        List<Object> replaced = new ArrayList<>();
        for (Object value : values) {
          replaced.add(pattern.matcher(Objects.toString(value, ""))
                  .replaceAll(replacement));
        }
        node.eSet(feature, replaced);
      }
    }
  }

  /**
   * Returns the features which hold strings
   */
  protected List<EStructuralFeature> getStringFeatures() {
    // Holds at most one feature: the name feature, and only when its type's instance class is
    // exactly String.
    List<EStructuralFeature> stringFeatures = new ArrayList<>();
    EStructuralFeature nameFeature = getNameFeature();
    if (nameFeature != null && nameFeature.getEType().getInstanceClass() == String.class) {
      stringFeatures.add(nameFeature);
    }
    return stringFeatures;
  }

  /**
   * Returns the structural feature for the name of this object
   */
  protected EStructuralFeature getNameFeature() {
    // Default of null; this turns off name-based text, the default descriptor, matching and
    // replacement.
    return null;
  }

  public boolean isRemovalBlocked(
          EditingDomain domain, Object object,
          Map<EStructuralFeature, Object> removeMap,
          Collection<?> removedObjects) {
    // The object must be an EObject, or this cast throws ClassCastException. A true result means
    // the removal is blocked.
    EObject node = (EObject) object;
    // If the object's container is itself being removed, the removal is blocked at once and the
    // feature values are not checked.
    if (isContainerInCollection(domain, node, removedObjects)) {
      return true;
    }
    for (Map.Entry<EStructuralFeature, Object> entry : removeMap.entrySet()) {
      EStructuralFeature feature = entry.getKey();
      Object value = entry.getValue();
      // This check runs only when assertions are enabled; a null value would otherwise reach
      // isBelowLowerBound, where a many-valued feature would fail on values.size().
      assert value != null : "values must not be null";
      // The first feature whose removal is blocked ends the loop with true.
      if (isFeatureValueBlocked(domain, node, feature, value, removedObjects)) {
        return true;
      }
    }
    return false;
  }

  protected boolean isContainerInCollection(EditingDomain domain,
          EObject object, Collection<?> collection) {
    // Uses contains on the given collection, so the comparison follows that collection's equality
    // rules; a root object's null container matches only if the collection holds null.
    return collection.contains(object.eContainer());
  }

  protected boolean isFeatureValueBlocked(
          EditingDomain domain, EObject object, EStructuralFeature feature,
          Object value, Collection<?> removedObjects) {
    // The default rule is the feature's lower bound alone; the domain and the other removed
    // objects are not consulted here.
    return isBelowLowerBound(object, feature, value, feature.getLowerBound());
  }

  protected boolean isBelowLowerBound(EObject object,
          EStructuralFeature feature, Object value, int lowerBound) {
    // For a many-valued feature, value must be the collection of elements being removed. Example:
    // lower bound 1 and 3 current values; removing 2 leaves 1, which is not below 1, so the
    // removal is allowed. Removing 3 leaves 0, so it is blocked.
    if (lowerBound > 0) {
      if (feature.isMany()) {
        Collection<?> values = (Collection<?>) value;
        Collection<?> featureValues = (Collection<?>) object.eGet(feature);
        int remain = featureValues.size() - values.size();
        return lowerBound > remain;
      } else {
        // Any single-valued feature with a positive lower bound is blocked, whatever value is
        // given.
        return true;
      }
    } else {
      return false;
    }
  }

  /**
   * Default hook that adds no remove descriptors.
   */
  public void collectRemoveDescriptors(
          EditingDomain domain, Object object, Collection<Object> cmdDescs) {
    // noop
  }

  /**
   * Default hook that adds no move descriptors.
   */
  public void collectMoveDescriptors(
          EditingDomain domain, Object object, Collection<Object> cmdDescs) {
    // noop
  }

  public Collection<?> getReferencingObjects(Object object) {
    // Returns a shared, immutable empty set.
    return Collections.emptySet();
  }

  public Object resolveCommandValue(Object owner, Object feature, Object value) {
    // Default of null for every input.
    return null;
  }

  /**
   * Returns an empty list unless given an EObject and an EClass.
   */
  public Collection<?> getInverseReferenceValues(Object object, Object featureType) {
    List<Object> values = new ArrayList<>();
    if (object instanceof EObject && featureType instanceof EClass) {
      EObject node = (EObject) object;
      EClass type = (EClass) featureType;
      // FastCompare checks identity, so an object that refers to the node through several features
      // or settings is wrapped only once, in the order the settings are first met.
      Collection<EObject> referrers = new UniqueEList.FastCompare<>();

      AdapterFactory rootFactory = getRootAdapterFactory();
      for (EStructuralFeature.Setting setting : getInverseReferenceSettings(node)) {
        if (type.isInstance(setting.getEObject())
                && referrers.add(setting.getEObject())) {
          // Each referrer is wrapped as a property value tied to this provider and the root
          // adapter factory, so a viewer can show it with its own label and image.
          values.add(new ItemPropertyDescriptor.PropertyValueWrapper(
                  rootFactory, object, setting.getEObject(), this));
        }
      }
    }
    return values;
  }

  protected Collection<EStructuralFeature.Setting> getInverseReferenceSettings(EObject object) {
    // Uses the cross reference adapter installed on the object when there is one.
    ECrossReferenceAdapter crossRef = ECrossReferenceAdapter.getCrossReferenceAdapter(object);
    if (crossRef != null) {
      return crossRef.getInverseReferences(object);
    } else {
      // Without one, the fallback scans only the content tree of the object itself, so referrers
      // outside that tree are not found.
      return EcoreUtil.UsageCrossReferencer.find(object, object);
    }
  }

  /**
   * Creates the command for the given type through the specific factory methods,
   * falling back to {@link #createCommand}, and wraps it.
   */
  public Command createWrappedCommand(
          Object owner, EditingDomain domain,
          Class<? extends Command> commandType, CommandParameter parameter) {
    Command command = null;
    CommandParameter originalParameter = parameter;
    // The unwrapped parameter drives the factory methods, and the original is kept for
    // wrapCommand. Classes are compared with ==, so subclasses of the listed command types never
    // match here.
    parameter = unwrapCommandValues(parameter, commandType);
    if (commandType == CopyCommand.class) {
      command = createCopyCommandFor(owner, domain, parameter);
    } else if (commandType == ContextualAddCommand.class) {
      command = createAddCommandFor(owner, domain, parameter);
    } else if (commandType == ResolveCopyCommand.class) {
      command = createClearCommandFor(owner, domain, parameter);
    } else if (commandType == SetValueCommand.class) {
      command = createSetCommandFor(owner, domain, parameter);
    } else if (commandType == ContainerResolveCommand.class) {
      command = createUnsetCommandFor(owner, domain, parameter);
    }
    if (command == null) {
      // A null result, including any command type not listed above, goes to createCommand with the
      // already unwrapped parameter, which createCommand unwraps again.
      return createCommand(owner, domain, commandType, parameter);
    }
    return wrapCommand(command, owner, commandType, parameter, originalParameter);
  }

  public Comparator<Object> getComparator(Object object) {
    // Uses this provider's own adapter factory, not the root one. It adapts the provider itself,
    // and a result that is this provider is ignored, so the provider never delegates to itself.
    if (adapterFactory != null) {
      Object adapter = adapterFactory.adapt(this, ComparatorProvider.class);
      if (adapter != this && adapter instanceof ComparatorProvider) {
        return ((ComparatorProvider) adapter).createComparator(object);
      }
    }
    return null;
  }



  /**
   * Default hook that does nothing before a value is set.
   */
  public void prepareSetValue(EditingDomain domain, Object object, Object value) {
    // noop
  }

  public boolean isCopyAllowed(EditingDomain domain, Class<? extends Command> command,
          Object owner, Set<Object> selection) {
    // Only CopyCommand is ever considered, and by default isCopyAllowedFor refuses it, so this
    // returns false unless that method is overridden.
    if (command == CopyCommand.class) {
      return isCopyAllowedFor(domain, owner, selection);
    } else {
      return false;
    }
  }

  public Object createCopyHelper(EditingDomain domain, Object owner,
          Object object, Collection<?> collection) {
    // Default of null; no copy helper is created.
    return null;
  }

  public Collection<?> getChangeableReferences(
          EditingDomain domain, Object object, Object value) {
    List<Object> references = new ArrayList<>();
    // Returns an empty list for a value that is not an EObject.
    if (value instanceof EObject) {
      EObject node = (EObject) value;
      for (EStructuralFeature feature : getAllReferences(domain, object, node)) {
        // getAllReferences is typed for any structural feature, so this instanceof test skips
        // attributes that an override might return.
        if (feature instanceof EReference) {
          if (isReferenceChangeable(domain, object, node, (EReference) feature)) {
            references.add(feature);
          }
        }
      }
    }
    return references;
  }

  protected Collection<? extends EStructuralFeature> getAllReferences(
          EditingDomain domain, Object object, EObject value) {
    // Includes inherited references and containments of the value's class, not of the object.
    return value.eClass().getEAllReferences();
  }

  protected boolean isReferenceChangeable(EditingDomain domain, Object object,
          EObject value, EReference feature) {
    // A reference is changeable here only if it is changeable, not derived, and neither excluded
    // nor hidden according to ReferenceUtil.
    return feature.isChangeable() && !feature.isDerived()
            && !ReferenceUtil.isExcludedReference(feature)
            && !ReferenceUtil.isHiddenReference(feature);
  }

  public Object resolveCopyTarget(
          EditingDomain domain, Object owner, Object object, Object value) {
    if (object instanceof EObject && value instanceof EObject) {
      // The value is first resolved, by default through resolveProxy; if that gives null, the
      // whole result is null.
      EObject newValue = resolveReferencedObject(
              domain, owner, (EObject) object, (EObject) value);
      if (newValue != null) {
        // allMatch is true for an empty list, so with the default getAdditionalChildren the
        // resolved value is returned. Otherwise copyObject runs for each extra child until one
        // returns null, which makes the result null.
        if (getAdditionalChildren(object).stream().allMatch(
                o -> CommandDispatch.copyObject(domain, owner, o) != null)) {
          return newValue;
        }
      }
    }
    return null;
  }

  protected List<?> getAdditionalChildren(Object object) {
    // Default of an immutable empty list, adding no extra children to copy.
    return Collections.emptyList();
  }

  protected Object getOwnerObject(CommandParameter parameter) {
    // Only an OwnedCommandParameter carries an owner. For any other parameter the command
    // constructors receive null as the owner.
    if (parameter instanceof OwnedCommandParameter) {
      OwnedCommandParameter ownedParameter = (OwnedCommandParameter) parameter;
      return ownedParameter.getOwnerObject();
    }
    return null;
  }

  @Override
  public Command createCommand(
          Object owner, EditingDomain domain, Class<? extends Command> commandType,
          CommandParameter parameter) {
    CommandParameter originalParameter = parameter;
    // As in createWrappedCommand, classes are matched with ==. Each handled type is wrapped with
    // both the unwrapped and the original parameter, while any other type goes to super with the
    // unwrapped parameter only.
    parameter = unwrapCommandValues(parameter, commandType);
    if (commandType == InitializeFeatureCommand.class) {
      Command command = createInitializeFeatureCommand(
              domain, parameter.getEOwner(), parameter.getEStructuralFeature());
      // The command is given this provider as its value provider, so initial values come from
      // provideValue.
      return wrapCommand(command, owner, commandType, parameter, originalParameter);
    } else if (commandType == AbstractObjectCommand.class) {
      Command command = createUnexecutableCommandFor(domain, parameter.getEOwner());
      return wrapCommand(command, owner, commandType, parameter, originalParameter);
    } else if (commandType == DistinguishCommandWrapper.class) {
      Command command = createUnexecutableCommand(domain, parameter.getEOwner(), parameter.getFeature(), parameter.getValue());
      return wrapCommand(command, owner, commandType, parameter, originalParameter);
    } else if (commandType == SetParentCommand.class) {
      Command command;
      // With an explicit feature, the value is set at the given index. Without one, the target
      // feature is taken from the parent reference cache.
      if (parameter.getEStructuralFeature() != null) {
        command = createIndexedSetValueCommand(domain, parameter.getEOwner(),
                parameter.getEStructuralFeature(), parameter.getValue(),
                parameter.getIndex());
      } else {
        command = createSetFeatureCommand(domain, parameter);
      }
      return wrapCommand(command, owner, commandType, parameter, originalParameter);
    } else if (commandType == FilteredCopyCommand.class) {
      // The parameter's value must be a CopyCommand.Helper, or this cast throws
      // ClassCastException.
      Command command = createCopyCommand(domain, parameter.getEOwner(),
              (CopyCommand.Helper) parameter.getValue());
      return wrapCommand(command, owner, commandType, parameter, originalParameter);
    } else if (commandType == AddCopyCommand.class) {
      Command command;
      // With a feature, the children are first distinguished and then added. Without one, the
      // inherited factorAddCommand builds the add from the parameter, again after the distinguish
      // commands.
      if (parameter.getEStructuralFeature() != null) {
        command = createAddCopyCommand(domain, parameter.getEOwner(),
                parameter.getEStructuralFeature(), parameter.getCollection(),
                parameter.getIndex(), (CopyCommand.Helper) parameter.getValue());
      } else {
        command = createFactoryAddCommand(domain, parameter);
      }
      return wrapCommand(command, owner, commandType, parameter, originalParameter);
    }
    return super.createCommand(owner, domain, commandType, parameter);
  }

  protected Command createInitializeFeatureCommand(EditingDomain domain,
          EObject object, EStructuralFeature feature) {
    return new InitializeFeatureCommand(domain, object, feature, this);
  }

  @Override
  public Object provideValue(Object object, Object feature) {
    // Every object and feature get SetCommand.UNSET_VALUE.
    return SetCommand.UNSET_VALUE;
  }

  protected Command createUnexecutableCommand(
          EditingDomain domain, EObject owner, Object feature, Object value) {
    // Returns the shared command that can never execute, whatever the arguments are.
    return UnexecutableCommand.INSTANCE;
  }

  protected Command createSetValueCommand(
          EditingDomain domain, EObject owner, EStructuralFeature feature,
          Object value) {
    // Same as an indexed set with NO_INDEX, which createIndexedSetValueCommand routes here.
    return new SetParentCommand(domain, owner, feature, value, CommandParameter.NO_INDEX);
  }

  protected Command createIndexedSetValueCommand(
          EditingDomain domain, EObject owner, EStructuralFeature feature,
          Object value, int index) {
    // Example: NO_INDEX goes through createSetValueCommand, so an override of that method also
    // covers plain sets, while index 2 builds a SetParentCommand at index 2 directly.
    if (index == CommandParameter.NO_INDEX) {
      return createSetValueCommand(domain, owner, feature, value);
    }
    return new SetParentCommand(domain, owner, feature, value, index);
  }

  protected Command createSetFeatureCommand(
          EditingDomain domain, CommandParameter parameter) {
    EObject owner = parameter.getEOwner();
    EStructuralFeature parentFeature = getParentFeature(owner);
    // With no parent feature known to the cache, the set cannot execute.
    if (parentFeature == null) {
      return UnexecutableCommand.INSTANCE;
    }
    Object value = parameter.getValue();
    // UNSET_VALUE skips the type check, so unsetting is allowed whatever the feature's type. Any
    // other value must be an instance of the feature's type, or the command cannot execute.
    if (value != SetCommand.UNSET_VALUE) {
      if (!isValidValue(owner, parentFeature, value)) {
        return UnexecutableCommand.INSTANCE;
      }
    }
    return createIndexedSetValueCommand(domain, owner, parentFeature,
            value, parameter.getIndex());
  }

  protected EStructuralFeature getParentFeature(Object object) {
    return delegate.getParentFeature(object);
  }

  protected boolean isValidValue(EObject object, EStructuralFeature feature, Object value) {
    // Checks the value as one instance of the feature's type through EClassifier.isInstance.
    return feature.getEType().isInstance(value);
  }

  protected Command createCopyCommand(EditingDomain domain,
          EObject object, CopyCommand.Helper helper) {
    // Passes on the domain's optimize-copy setting.
    return new FilteredCopyCommand(domain, object, helper, domain.getOptimizeCopy());
  }

  protected Command createAddCopyCommand(
          EditingDomain domain, EObject owner, EStructuralFeature feature,
          Collection<?> children, int index, CopyCommand.Helper helper) {
    // The distinguish commands come first, so they run before the add. unwrap returns the add
    // command alone when no distinguish commands were created.
    CompoundCommand command = DistinguishCommandWrapper.createDistinguishCommands(domain, children);
    command.append(createAddCommand(domain, owner, feature, children, index));
    return command.unwrap();
  }

  protected Command createFactoryAddCommand(
          EditingDomain domain, CommandParameter parameter) {
    CompoundCommand command = DistinguishCommandWrapper.createDistinguishCommands(
            domain, parameter.getCollection());
    command.append(factorAddCommand(domain, parameter));
    return command.unwrap();
  }

  protected Command createCreateCopyCommand(
          EditingDomain domain, EObject value, CopyCommand.Helper helper) {
    // Builds a ChildrenCopyCommand for the value with the given helper.
    return new ChildrenCopyCommand(domain, value, helper);
  }

  protected Command createCopyCommandFor(Object owner, EditingDomain domain,
          CommandParameter parameter) {
    // The owner comes from the parameter, not from the method argument; the parameter value must
    // be a CopyCommand.Helper.
    return createCopyCommandForOwner(domain, getOwnerObject(parameter),
            parameter.getEOwner(), (CopyCommand.Helper) parameter.getValue());
  }

  protected Command createCopyCommandForOwner(
          EditingDomain domain, Object owner, EObject eOwner, CopyCommand.Helper helper) {
    // The command gets both the owner object from the parameter and the EMF owner, plus the
    // domain's optimize-copy setting.
    return new RecursiveCopyCommand(domain, owner, eOwner, helper, domain.getOptimizeCopy());
  }

  protected Command createAddCommandFor(Object owner, EditingDomain domain,
          CommandParameter parameter) {
    Object ownerObject = getOwnerObject(parameter);
    EStructuralFeature feature = parameter.getEStructuralFeature();
    // With an explicit feature, the collection is added at the parameter's index. Without one,
    // ContextualAddCommand builds the command from the whole parameter.
    if (feature != null) {
      return createContextualAddCommand(
              domain, ownerObject,
              parameter.getEOwner(), feature,
              parameter.getCollection(), parameter.getIndex());
    } else {
      return createAddCommandFromParameter(domain, ownerObject, parameter);
    }
  }

  protected Command createContextualAddCommand(
          EditingDomain domain, Object owner, EObject eOwner,
          EStructuralFeature feature, Collection<?> collection, int index) {
    return new ContextualAddCommand(domain, owner, eOwner, feature, collection, index);
  }

  protected Command createAddCommandFromParameter(
          EditingDomain domain, Object owner, CommandParameter parameter) {
    return ContextualAddCommand.createFromParameter(domain, parameter);
  }

  protected Command createInitializeCopyCommand(
          EditingDomain domain, EObject object, CopyCommand.Helper helper) {
    // Objects that copy attributes only get an attribute copy; all others also have their
    // references initialized.
    if (EObjectChecks.copiesAttributesOnly(object)) {
      return new AttributeCopyCommand(domain, object, helper);
    } else {
      return new InitializeReferencesCopyCommand(domain, object, helper);
    }
  }

  protected Iterable<EReference> getContainmentReferences(
          EObject object, Object child) {
    // Guava returns a lazy view, so the filter runs again on each iteration. Only many-valued,
    // changeable containments whose type accepts the child are kept.
    return Iterables.filter(object.eClass().getEAllContainments(),
            r -> r.isMany() && r.isChangeable() && r.getEType().isInstance(child));
  }

  protected Command createClearCommandFor(Object owner, EditingDomain domain,
          CommandParameter parameter) {
    // Builds a ResolveCopyCommand for the parameter's collection, with the owner taken from the
    // parameter.
    return createClearCommand(domain, getOwnerObject(parameter), parameter.getCollection());
  }

  protected Command createClearCommand(
          EditingDomain domain, Object owner, Collection<?> collection) {
    return new ResolveCopyCommand(domain, owner, collection);
  }

  protected Command createSetCommandFor(Object owner, EditingDomain domain,
          CommandParameter parameter) {
    Object ownerObject = getOwnerObject(parameter);
    EObject target = parameter.getEOwner();
    Object value = parameter.getValue();
    int index = parameter.getIndex();
    EStructuralFeature feature;
    // An explicit feature wins; otherwise the inherited getSetFeature infers one from the target
    // and the value.
    if (parameter.getEStructuralFeature() != null) {
      feature = parameter.getEStructuralFeature();
    } else {
      feature = getSetFeature(target, value);
    }
    return createSetCommandAt(
            domain, ownerObject, target, value, feature, index);
  }

  protected Command createSetCommandAt(EditingDomain domain, Object owner,
          EObject eOwner, Object value, EStructuralFeature feature, int index) {
    // NO_INDEX selects the constructor without an index, through createSetCommandWithValue, so an
    // override of that method covers only unindexed sets.
    if (index == CommandParameter.NO_INDEX) {
      return createSetCommandWithValue(domain, owner, eOwner, feature, value);
    } else {
      return new SetValueCommand(domain, owner, eOwner, feature, value, index);
    }
  }

  protected Command createSetCommandWithValue(EditingDomain domain, Object owner,
          EObject eOwner, EStructuralFeature feature, Object value) {
    // Builds a SetValueCommand without an index.
    return new SetValueCommand(domain, owner, eOwner, feature, value);
  }

  protected Command createUnsetCommandFor(Object owner, EditingDomain domain,
          CommandParameter parameter) {
    // Builds a ContainerResolveCommand for the parameter's EMF owner, with the owner object taken
    // from the parameter.
    return createUnsetCommand(domain, getOwnerObject(parameter), parameter.getEOwner());
  }

  protected Command createUnsetCommand(EditingDomain domain, Object owner, EObject object) {
    return new ContainerResolveCommand(domain, owner, object);
  }

  protected boolean isCopyAllowedFor(EditingDomain domain,
          Object owner, Set<Object> selections) {
    // Default of false, which makes isCopyAllowed false for every command.
    return false;
  }

  protected EObject resolveReferencedObject(
          EditingDomain domain, Object owner, EObject object, EObject value) {
    // By default the referenced value is only resolved; the owner and object have no effect.
    return resolveProxy(domain, value);
  }

  /**
   * Returns the object as is if it is not a proxy and accepted for the domain;
   * otherwise resolves it as a proxy, returning {@code null} if it cannot be resolved.
   */
  protected EObject resolveProxy(EditingDomain domain, EObject node) {
    // A non-proxy object is returned unchanged only when the edit policy accepts it for this
    // domain; otherwise it falls through, and having no proxy URI, gives null.
    if (!node.eIsProxy() && EditPolicy.isAccessible(domain, node)) {
      return node;
    }
    // Only an InternalEObject exposes its proxy URI; any other proxy gives null.
    if (node.eIsProxy() && node instanceof InternalEObject) {
      InternalEObject proxy = (InternalEObject) node;
      URI proxyURI = proxy.eProxyURI();
      ResourceSet resourceSet = domain.getResourceSet();
      // Trimming the fragment gives the resource URI. Loading is tried only if that resource is
      // already in the set or exists, so a missing resource gives null rather than a failed load.
      if (isResourceAvailable(resourceSet, proxyURI.trimFragment())) {
        try {
          // Loads the resource on demand. Any runtime failure during loading or lookup is logged
          // at info level and gives null.
          return resourceSet.getEObject(proxyURI, true);
        } catch (RuntimeException e) {
          logger.info("Failed to resolve proxy", e);
          return null;
        }
      }
    }
    return null;
  }

  protected boolean isResourceAvailable(ResourceSet resourceSet, URI uri) {
    // A resource already in the set counts without touching storage; otherwise the set's URI
    // converter checks existence, with no options.
    return resourceSet.getResource(uri, false) != null
        || resourceSet.getURIConverter().exists(uri, null);
  }

  public Object adjustValue(EditingDomain domain,
          Object owner, Object feature, Object value, boolean commit) {
    // Returns the value unchanged, whether or not commit is set.
    return value;
  }

  protected static <E> boolean addIfNonNull(Collection<E> collection, E value) {
    // Null is never added. Otherwise the collection's own result is returned, so adding a value a
    // Set already holds gives false.
    return value != null && collection.add(value);
  }

  protected static <E> boolean addIfInstance(Collection<? super E> collection,
          Object value, Class<E> type) {
    // The instance test guards the cast: a value of another type, or null, is skipped and gives
    // false.
    return type.isInstance(value) && collection.add(type.cast(value));
  }

  protected Command createUnexecutableCommandFor(EditingDomain domain, EObject owner) {
    // Returns the shared command that can never execute.
    return UnexecutableCommand.INSTANCE;
  }


  public Set<Object> createCopyTargetSet(EditingDomain domain, Class<? extends Command> commandType,
          Object owner, Collection<?> collection) {
    // Returns a new, empty, mutable set on each call.
    return Sets.newHashSet();
  }

  public URI getResourceURI(EObject object) {
    // Default of null; no resource URI is given for any object.
    return null;
  }

  public boolean isExternalReference(EObject object) {
    // Default of false for every object.
    return false;
  }

  @Override
  public String getTypeText(Object object) {
    // Makes no change to the inherited type text.
    return super.getTypeText(object);
  }

  public Object getStyledText(Object object) {
    // Default of null; no styled text is given.
    return null;
  }

}
