/*
 * Reads extension contributions that declare feature paths over EMF models and turns them into
 * propagation and reactor descriptors. readElement dispatches top-level package, propagation and
 * reactor elements. A package element checks its namespace URI against the package registry and
 * hands its nested children a context holding that URI; a top-level propagation or reactor gets a
 * context with no URIs. At read time each path's segments are checked only for URI syntax,
 * fragment shape and package registration. FeaturePathContext resolves the real EClasses and
 * features later, when a descriptor is asked for a ContentPath; accepted descriptors go into the
 * plugin's static registries when those are set.
 */
package net.dalvavo.emf.edit;

import editor.provider.ContentPath;
import editor.provider.ExtensionRegistryReader;
import editor.provider.FeatureObserver;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.plugin.RegistryReader;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FeaturePathObserverRegistryReader extends ExtensionRegistryReader
{
  private static final Logger LOG = LoggerFactory.getLogger(FeaturePathObserverRegistryReader.class);

  /**
   * Extension point id; the constructor pairs it with the plugin's symbolic name to select which
   * contributions are read.
   */
  public static final String EXTENSION_POINT = "featurePathObservers"; //$NON-NLS-1$
  
  static final String ELEMENT_PACKAGE = "package"; //$NON-NLS-1$
  
  static final String ELEMENT_REACTOR = "reactor"; //$NON-NLS-1$
  
  static final String ELEMENT_PROPAGATION = "propagation"; //$NON-NLS-1$
  
  static final String ELEMENT_PATH = "path"; //$NON-NLS-1$
  
  static final String ELEMENT_SEGMENT = "segment"; //$NON-NLS-1$
  
  static final String ATTR_URI = "uri"; //$NON-NLS-1$
  
  static final String ATTR_CLASS = "class"; //$NON-NLS-1$
  
  static final String ATTR_INCLUSIVE = "inclusive"; //$NON-NLS-1$
  
  static final String ATTR_ECLASS = "eClass"; //$NON-NLS-1$
  
  static final String ATTR_FEATURE = "feature"; //$NON-NLS-1$
  
  static final String ATTR_INVERSE = "inverse"; //$NON-NLS-1$
  
  /**
   * Used at read time to check namespace URIs, and handed to every FeaturePathContext so the same
   * registry serves later resolution.
   */
  private final EPackage.Registry packageRegistry;
  
  public FeaturePathObserverRegistryReader(IExtensionRegistry registry)
  {
    // Defaults to the global EPackage registry.
    this(registry, EPackage.Registry.INSTANCE);
  }
  
  public FeaturePathObserverRegistryReader(IExtensionRegistry registry, EPackage.Registry packageRegistry)
  {
    super(registry, EMFEditExtensionPlugin.getPlugin().getSymbolicName(), EXTENSION_POINT);
    this.packageRegistry = Objects.requireNonNull(packageRegistry, "packageRegistry"); //$NON-NLS-1$
  }

  /**
   * Unknown element names are logged and skipped, so one bad entry does not stop the remaining
   * contributions from being read.
   */
  protected void readElement(IConfigurationElement element)
  {
    switch (element.getName())
    {
      case ELEMENT_PACKAGE:
        readPackage(element);
        break;
      case ELEMENT_PROPAGATION:
        readPropagations(element, createContext(element));
        break;
      case ELEMENT_REACTOR:
        readReactor(element, createContext(element));
        break;
      default:
        logError(element, Messages.FeaturePathObserverRegistryReader_unexpectedElement);
        break;
    }
  }
  
  /**
   * A missing or unregistered uri returns before any child is read, so the whole nested block is
   * dropped.
   */
  protected void readPackage(IConfigurationElement element)
  {
    final String uri = element.getAttribute(ATTR_URI);
    if (uri == null)
    {
      logMissingAttribute(element, ATTR_URI);
      return;
    }
    
    if (!packageRegistry.containsKey(uri))
    {
      logError(element, 
        NLS.bind(Messages.FeaturePathObserverRegistryReader_objectNotExist, "EPackage", uri)); //$NON-NLS-1$
      return;
    }
    
    final FeaturePathContext context = createContext(element);
    // Recording the namespace URI lets relative class references in the nested paths resolve
    // against this package.
    context.add(uri);
    
    // All children share this one context object, so each nested descriptor sees the same URI
    // list.
    for (IConfigurationElement child : element.getChildren())
    {
      switch (child.getName())
      {
        case ELEMENT_PROPAGATION:
          readPropagations(child, context);
          break;
        case ELEMENT_REACTOR:
          readReactor(child, context);
          break;
        default:
          logError(element, Messages.FeaturePathObserverRegistryReader_unexpectedElement);
          break;
      }
    }
  }
  
  /**
   * Returns null when no path survived, and in that case nothing is added to the propagation
   * registry.
   */
  protected List<Propagation> readPropagations(IConfigurationElement element, FeaturePathContext context)
  {
    final List<Propagation> propagations = new ArrayList<>();
    for (IConfigurationElement child : element.getChildren())
    {
      switch (child.getName())
      {
	      case ELEMENT_PATH:
	        final FeaturePath path = readPath(child, context);
	        if (path != null)
	        {
	          // A single non-inclusive segment is warned about but still kept as a propagation.
	          if (path.size() == 1 && !path.isInclusive())
	          {
	            // useless and meaningless propagation, but still recognize
	            logWarning(child, Messages.FeaturePathObserverRegistryReader_uselessPropagation, null);
	          }
	          
	          propagations.add(new Propagation(context, path));
	        }
	        break;
	      default:
	        logError(child, Messages.FeaturePathObserverRegistryReader_unexpectedElement);
	        break;
      }
    }
    
    // Every path was rejected or absent; returning null here also skips registration.
    if (propagations.isEmpty())
    {
      logError(element, 
        NLS.bind(Messages.FeaturePathObserverRegistryReader_empty, "<propagation>", "<path>")); //$NON-NLS-1$
      return null;
    }
    
    // When the static registry is null, the list is returned but not registered anywhere.
    if (EMFEditExtensionPlugin.propagationRegistry != null)
    {
      EMFEditExtensionPlugin.propagationRegistry.addAll(propagations);
    }
    return propagations;
  }
  
  protected Reactor readReactor(IConfigurationElement element, FeaturePathContext context)
  {
    // The class attribute is required here because Reactor later instantiates that class on
    // demand.
    final String classAttr = element.getAttribute(ATTR_CLASS);
    if (classAttr == null)
    {
      logMissingAttribute(element, ATTR_CLASS);
      return null;
    }
    
    final Reactor descriptor = new Reactor(element, context);
    for (IConfigurationElement child : element.getChildren())
    {
      switch (child.getName())
      {
	      case ELEMENT_PATH:
	        final FeaturePath path = readPath(child, context);
	        if (path != null)
	        {
	          descriptor.getPaths().add(path);
	        }
	        break;
	      default:
	        logError(child, Messages.FeaturePathObserverRegistryReader_unexpectedElement);
	        break;
      }
    }
    
    if (descriptor.getPaths().isEmpty())
    {
      logError(element, 
        NLS.bind(Messages.FeaturePathObserverRegistryReader_empty, "<reactor>", "<path>")); //$NON-NLS-1$
      return null;
    }
    
    if (EMFEditExtensionPlugin.reactorRegistry != null)
    {
      EMFEditExtensionPlugin.reactorRegistry.addDescriptor(descriptor);
    }
    return descriptor;
  }
  
  protected FeaturePath readPath(IConfigurationElement element, FeaturePathContext context)
  {
    // Boolean.parseBoolean yields false for a missing attribute or any value other than "true"
    // (ignoring case), so inclusive is opt-in.
    final boolean inclusive = Boolean.parseBoolean(element.getAttribute(ATTR_INCLUSIVE));
    final FeaturePath path = new FeaturePath(inclusive);
    for (IConfigurationElement child : element.getChildren())
    {
      switch (child.getName())
      {
	      case ELEMENT_SEGMENT:
	        final Segment segment = readSegment(child);
	        if (segment != null)
	        {
	          path.add(segment);
	        }
	        break;
	      default:
	        logError(child, Messages.FeaturePathObserverRegistryReader_unexpectedElement);
	        break;
      }
    }
    
    // Also reached when every segment was rejected by readSegment, not only when the path has no
    // children.
    if (path.isEmpty())
    {
      logError(element, 
        NLS.bind(Messages.FeaturePathObserverRegistryReader_empty, "<path>", "<segment>")); //$NON-NLS-1$
      return null;
    }
    
    // validate the context URI
    final Segment segment = path.get(0);
    // The context URI is the first segment's class URI, given explicitly or inferred from its
    // feature fragment; it is null, for example, for an inverse first segment without eClass, and
    // such a path is rejected.
    final URI contextUri = path.getContextUri();
    if (contextUri == null)
    {
      logError(element, NLS.bind(Messages.FeaturePathObserverRegistryReader_noContextClass, segment.getFeatureUri()));
      return null;
    }
    String uri;
    // A relative class URI can only be resolved through a package context, so it needs a non-empty
    // context; its package check is then left to resolution, which setting uri to null arranges.
    if (contextUri.isRelative())
    {
      if (context.isEmpty())
      {
        logError(element, NLS.bind(Messages.FeaturePathObserverRegistryReader_unqualifiedRelativeClass, contextUri));
        return null;
      }
      uri = null;
    }
    else uri = contextUri.trimFragment().toString();
    
    if (uri != null && !packageRegistry.containsKey(uri))
    {
      logError(element, 
        NLS.bind(Messages.FeaturePathObserverRegistryReader_objectNotExist, "EPackage", uri)); //$NON-NLS-1$
      return null;
    }
    return path;
  }
  
  /**
   * The eClass attribute is optional, while feature is required; a URI that fails to parse drops
   * the segment, but a badly shaped fragment only produces a warning.
   */
  protected Segment readSegment(IConfigurationElement element)
  {
    URI eClassUri = null;
    final String eClassAttr = element.getAttribute(ATTR_ECLASS);
    if (eClassAttr != null)
    {
      eClassUri = createURI(element, eClassAttr);
      if (eClassUri == null)
      {
        return null;
      }
      
      validateEClassFragment(element, eClassUri);
    }
    
    final String featureAttr = element.getAttribute(ATTR_FEATURE);
    if (featureAttr == null)
    {
      logMissingAttribute(element, ATTR_FEATURE);
      return null;
    }
    final URI featureUri = createURI(element, featureAttr);
    if (featureUri == null)
    {
      return null;
    }
    
    validateFeatureFragment(element, featureUri);
    
    final boolean inverse = Boolean.parseBoolean(element.getAttribute(ATTR_INVERSE));
    return new Segment(eClassUri, featureUri, inverse);
  }
  
  private FeaturePathContext createContext(IConfigurationElement element)
  {
    String pluginName = element.getContributor().getName();
    return new FeaturePathContext(packageRegistry, pluginName);
  }
  
  /**
   * URI.createURI throws IllegalArgumentException for a malformed string; this is logged and null
   * is returned so the caller drops the segment.
   */
  private URI createURI(IConfigurationElement element, String uriString)
  {
    try
    {
      return URI.createURI(uriString);
    }
    catch (IllegalArgumentException e)
    {
      logException(element, NLS.bind(Messages.FeaturePathObserverRegistryReader_parseURIFailed, uriString), e);
    }
    return null;
  }
  
  /**
   * Accepted fragments look like "//Foo" or "//sub/Foo": a leading slash, any number of "/name"
   * package steps, then a final "/Name".
   */
  private void validateEClassFragment(IConfigurationElement element, URI uri)
  {
    if (uri.hasFragment() && !Pattern.matches("^/(/[\\w]*)*/[\\w]+$", uri.fragment())) //$NON-NLS-1$
    {
      logWarning(element, NLS.bind(Messages.FeaturePathObserverRegistryReader_fragmentFormatEClass, uri), null);
    }
  }
  
  /**
   * Unlike the class pattern, at least one step precedes the last name, so "//Foo/bar" matches
   * while "//bar" draws a warning.
   */
  private void validateFeatureFragment(IConfigurationElement element, URI uri)
  {
    if (uri.hasFragment() && !Pattern.matches("^/(/[\\w]*)+/[\\w]+$", uri.fragment())) //$NON-NLS-1$
    {
      logWarning(element, NLS.bind(Messages.FeaturePathObserverRegistryReader_fragmentFormatFeature, uri), null);
    }
  }
  
  /**
   * Ordered list of namespace URIs against which relative class references are resolved, plus the
   * registry for lookups and the contributor name used as the plugin id in error statuses.
   */
  public static class FeaturePathContext extends ArrayList<String>
  {
    protected final String pluginName;
    
    protected final EPackage.Registry packageRegistry;
    
    public FeaturePathContext(EPackage.Registry packageRegistry, String pluginName)
    {
      this.packageRegistry = packageRegistry;
      this.pluginName = pluginName;
    }
    
    /**
     * A relative URI is tried against every context URI with a fragment from toFragment (for
     * example "Foo" becomes "//Foo"); an absolute URI is tried only against its own namespace URI.
     * The input class is tested first, then all of its supertypes, so a subclass of the declared
     * class also matches.
     */
    public boolean matchesEClass(EClass input, URI uri)
    {
      Collection<String> uris;
      String fragment;
      if (uri.isRelative())
      {
        uris = this;
        fragment = toFragment(uri);
      }
      else
      {
        uris = Collections.singleton(uri.trimFragment().toString());
        fragment = uri.fragment();
      }
      
      if (matchesClass(input, uris, fragment))
      {
        return true;
      }
      for (EClass superType : input.getEAllSuperTypes())
      {
        if (matchesClass(superType, uris, fragment))
        {
          return true;
        }
      }
      return false;
    }
    
    /**
     * Walks from the class's package up through its super packages; for each one whose namespace
     * URI is in the set, the fragment is looked up in that package's resource and compared by
     * identity with the class, so a class in a subpackage can match under its root package's URI.
     */
    protected boolean matchesClass(EClass eClass, Collection<String> uris, String fragment)
    {
      for (EPackage eContext = eClass.getEPackage(); eContext != null; eContext = eContext.getESuperPackage())
      {
        if (uris.contains(eContext.getNsURI()))
        {
          final Resource resource = eContext.eResource();    
          if (resource != null && eClass == resource.getEObject(fragment))
          {
            return true;
          }
        }
      }
      return false;
    }
    
    /**
     * Create a dynamic feature path amount the EMF-based model content objects.
     */
    public ContentPath createFeaturePath(FeaturePath path) throws CoreException
    {
      final ContentPath.Builder builder = ContentPath.builder();
      builder.inclusive(path.isInclusive());
      
      // The first segment always has a class URI, since readPath rejects paths whose first segment
      // has no context URI, so the null tail is never cast and used there.
      EClassifier tail = null;
      for (Segment segment : path)
      {
        tail = addSegment(builder, tail, segment.getEClassUri(), segment.getFeatureUri(), segment.isInverse());
      }
      return builder.build();
    }
    
    @Override
    public String toString()
    {
      return MoreObjects.toStringHelper(this)
        .add("uris", subList(0, size())) //$NON-NLS-1$
        .toString();
    }
    
    /**
     * Resolves one segment, adds it to the builder and returns the classifier the following
     * segment starts from.
     */
    protected EClassifier addSegment(ContentPath.Builder builder, EClassifier tail, URI eClassUri, URI featureUri, boolean inverse) 
      throws CoreException
    {
      // A previous segment that ended on a non-class type, such as an attribute's data type,
      // cannot be continued.
      if (tail != null && !(tail instanceof EClass))
      {
        throw new CoreException(createStatus(NLS.bind(Messages.FeaturePathObserverRegistryReader_extraSegment, featureUri)));
      }
      
      // Without an explicit class URI the segment continues from the previous segment's result
      // type.
      final EClass eClass = eClassUri != null ? resolveEClass(tail, eClassUri) : (EClass)tail;
      try
      {
        // An inverse step goes from the referenced class back to the reference's owner, so the
        // declaring class becomes the next tail.
        if (inverse)
        {
          final EReference reference = resolveFeature(EReference.class, eClass, featureUri);
          builder.addInverse(eClass, reference);
          return reference.getEContainingClass();
        }
        else
        {
          final EStructuralFeature feature = resolveFeature(EStructuralFeature.class, eClass, featureUri);
          final EClass eContainingClass = feature.getEContainingClass();
          // isSuperTypeOf is also true for the same class. When the feature is declared on eClass
          // or a subtype, that declaring class is used; when it is inherited from a supertype,
          // eClass is used, so the builder gets the more specific of the two.
          if (eClass.isSuperTypeOf(eContainingClass))
          {
            builder.add(eContainingClass, feature);
          }
          else
          {
            builder.add(eClass, feature);
          }
          // For an attribute this is a data type, so any further segment fails the tail check.
          return feature.getEType();
        }
      }
      catch (IllegalArgumentException e)
      {
        throw new CoreException(createStatusWithCause(
          NLS.bind(Messages.FeaturePathObserverRegistryReader_addSegmentFailed, featureUri), e));
      }
    }
    
    /**
     * A relative class URI is searched first in the tail's resource and then in the context
     * packages; an absolute one is looked up directly in its package.
     */
    protected EClass resolveEClass(EClassifier tail, URI uri) throws CoreException
    {
      if (uri.isRelative())
      {
        final String fragment = toFragment(uri);
        return resolveInContext(EClass.class, uri, tail, fragment);
      }
      return resolveEModelElement(EClass.class, uri);
    }
    
    /**
     * Three forms are handled: a fragment-only URI like "#//Foo/bar" is reattached to the base of
     * eClass's own URI; a bare name like "bar" is looked up by name on eClass, including inherited
     * features; anything else is resolved as an absolute URI.
     */
    protected <T extends EStructuralFeature> T resolveFeature(Class<T> type, EClass eClass, URI uri) throws CoreException
    {
      // resolve as the absolute URI relative to the path context
      if (uri.hasFragment() && uri.trimFragment().isEmpty())
      {
        return resolveEModelElement(type, EcoreUtil.getURI(eClass).appendFragment(uri.fragment()));
      }
      else if (uri.isRelative() && !uri.hasFragment())
      {
        final EStructuralFeature result = eClass.getEStructuralFeature(uri.toString());
        if (type.isInstance(result))
        {
          return type.cast(result);
        }
        else
        {
          throw new CoreException(createStatus(
            NLS.bind(Messages.FeaturePathObserverRegistryReader_objectNotExistInContext, type.getSimpleName(), uri)));
        }
      }
      else
      {
        return resolveEModelElement(type, uri);
      }
    }
    
    /**
     * Namespace URI selects the package, and the fragment is resolved inside that package's
     * resource; a missing object and an object of the wrong type raise different errors.
     */
    protected <T extends EModelElement> T resolveEModelElement(Class<T> type, URI uri) throws CoreException
    {
      final EPackage ePackage = findEPackage(uri.trimFragment().toString());
      final EObject element = ePackage.eResource().getEObject(uri.fragment());
      if (element == null)
      {
        throw new CoreException(createStatus(
          NLS.bind(Messages.FeaturePathObserverRegistryReader_objectNotExist, type.getSimpleName(), uri)));
      }
      else if (!type.isInstance(element))
      {
        throw new CoreException(createStatus(
          NLS.bind(Messages.FeaturePathObserverRegistryReader_incompatibleObject, type.getSimpleName(), element)));
      }
      return type.cast(element);
    }
    
    /**
     * The tail's own resource is tried first and then each context package in list order; the
     * first object of the requested type wins. An unregistered context URI makes findEPackage
     * throw, which ends the search.
     */
    protected <T extends EModelElement> T resolveInContext(Class<T> type, URI uri, EClassifier tail, String fragment)
      throws CoreException
    {
      if (tail != null)
      {
        EObject result = tail.eResource().getEObject(fragment);
        if (type.isInstance(result))
        {
          return type.cast(result);
        }
      }
      for (String nsUri : this)
      {
        final EPackage ePackage = findEPackage(nsUri);
        final EObject result = ePackage.eResource().getEObject(fragment);
        if (type.isInstance(result))
        {
          return type.cast(result);
        }
      }
      throw new CoreException(createStatus(
        NLS.bind(Messages.FeaturePathObserverRegistryReader_objectNotExistInContext, type.getSimpleName(), uri)));
    }
    
    protected EPackage findEPackage(String nsUri) throws CoreException
    {
      final EPackage ePackage = packageRegistry.getEPackage(nsUri);
      if (ePackage == null)
      {
        throw new CoreException(createStatus(
          NLS.bind(Messages.FeaturePathObserverRegistryReader_objectNotExist, "EPackage", nsUri))); //$NON-NLS-1$
      }
      return ePackage;
    }
    
    /**
     * A bare name such as "Foo" becomes "//Foo", the Ecore fragment of a top-level classifier.
     */
    private String toFragment(URI uri)
    {
      if (uri.hasFragment())
      {
        return uri.fragment();
      }
      else
      {
        return "//" + uri.toString(); //$NON-NLS-1$
      }
    }
    
    /**
     * The status is attributed to the contributing plugin rather than to this plugin.
     */
    private IStatus createStatus(String message)
    {
      return new Status(IStatus.ERROR, pluginName, message);
    }
    
    private IStatus createStatusWithCause(String message, Throwable cause)
    {
      return new Status(IStatus.ERROR, pluginName, message, cause);
    }
  }

  /**
   * Pairs one path with its context; each resolve call builds a new ContentPath, with no caching.
   */
  public static class Propagation implements FeatureObserver.FeatureDescriptorProvider.FeatureDescriptor
  {
    protected final FeaturePathContext context;
    
    protected final FeaturePath path;
    
    public Propagation(FeaturePathContext context, FeaturePath path)
    {
      this.context = context;
      this.path = path;
    }
    
    @Override
    public ContentPath resolve(EClass input)
    {
      // A null input skips the class check; a non-matching class yields null instead of a path.
      if (input != null && !context.matchesEClass(input, path.getContextUri()))
      {
        return null;
      }
      
      try
      {
        final ContentPath contentPath = context.createFeaturePath(path);
        LOG.debug("A propagation feature path {} has created.", contentPath);
        return contentPath;
      }
      catch (CoreException e)
      {
        // Resolution errors are rethrown unchecked because resolve declares no checked exception.
        throw new WrappedException(e);
      }
    }
    
    @Override
    public String toString()
    {
      return MoreObjects.toStringHelper(this)
        .add("path", path) //$NON-NLS-1$
        .toString();
    }
  }

  /**
   * Holds the declared paths, the lazily created reactor instance and the lazily built content
   * paths. Every accessor of the caches is synchronized, so the paths are built and the class is
   * instantiated at most once per descriptor across threads.
   */
  public static class Reactor extends RegistryReader.PluginClassDescriptor implements editor.provider.Reactor.ReactorDescriptor
  {
    protected final List<FeaturePath> paths = new ArrayList<>();
    
    protected final FeaturePathContext context;
    
    protected editor.provider.Reactor<?> instance;
    
    protected List<ContentPath> featurePaths;
    
    public Reactor(IConfigurationElement element, FeaturePathContext context)
    {
      super(element, ATTR_CLASS);
      this.context = context;
    }
    
    public List<FeaturePath> getPaths()
    {
      return paths;
    }
    
    @Override
    public synchronized boolean appliesTo(EClass eClass)
    {
      // Before getFeaturePaths has run, only the declared context classes are matched, which
      // avoids resolving paths early; afterwards the resolved source classes are used, so a class
      // matches when it is one of them or a subtype.
      if (this.featurePaths == null)
      {
        // check only the context URIs first
        for (FeaturePath path : paths)
        {
          if (context.matchesEClass(eClass, path.getContextUri()))
          {
            return true;
          }
        }
      }
      else
      {
        // check the real feature paths
        for (ContentPath path : this.featurePaths)
        {
          if (path.getSourceClass().isSuperTypeOf(eClass))
          {
            return true;
          }
        }
      }
      
      LOG.trace("The reactor {} is not applicable to {}", element.getAttribute(attributeName), eClass);
      return false;
    }

    @Override
    public synchronized editor.provider.Reactor<?> getReactor()
    {
      if (instance == null)
      {
        // createInstance loads the class named by the class attribute from the contributing
        // plugin; the cast assumes it implements the reactor interface.
        instance = (editor.provider.Reactor<?>)createInstance();
      }
      return instance;
    }

    @Override
    public synchronized List<ContentPath> getFeaturePaths()
    {
      if (this.featurePaths == null)
      {
        LOG.debug("Initializing the reactor paths for {}", element.getAttribute(attributeName));
        // The cache is assigned only after every path resolves, so a failure leaves it null and
        // the next call tries again.
        final List<ContentPath> featurePaths = new ArrayList<>();
        try
        {
          for (FeaturePath path : paths)
          {
            final ContentPath contentPath = context.createFeaturePath(path);
            LOG.debug("A Reactor feature path {} has created.", contentPath);
            featurePaths.add(contentPath);
          }
        }
        catch (CoreException e)
        {
          throw new WrappedException(e);
        }
        
        this.featurePaths = featurePaths;
      }
      return this.featurePaths;
    }
    
    @Override
    public String toString()
    {
      return MoreObjects.toStringHelper(this)
        .add(attributeName, element.getAttribute(attributeName))
        .add("paths", paths) //$NON-NLS-1$
        .toString();
    }
  }

  /**
   * Ordered segments plus the inclusive flag; the first segment's class URI is the path's context
   * URI.
   */
  public static class FeaturePath extends ArrayList<Segment>
  {
    protected final boolean inclusive;
    
    public FeaturePath(boolean inclusive)
    {
      this.inclusive = inclusive;
    }
    
    /**
     * @return {@code true} if inclusive; {@code false} otherwise.
     */
    public boolean isInclusive()
    {
      return inclusive;
    }
    
    public URI getContextUri()
    {
      // get(0) throws on an empty list; readPath checks for emptiness before calling this.
      return get(0).getEClassUri();
    }

    @Override
    public String toString()
    {
      return MoreObjects.toStringHelper(this)
        .add("segments", subList(0, size())) //$NON-NLS-1$
        .add("inclusive", inclusive) //$NON-NLS-1$
        .toString();
    }
  }

  /**
   * Value object for one path step; its class URI is stored already inferred, so getEClassUri may
   * differ from what was configured.
   */
  public static class Segment
  {
    protected final URI eClassUri;
    
    protected final URI featureUri;
    
    protected final boolean inverse;
    
    public Segment(URI eClassUri, URI featureUri, boolean inverse)
    {
      this.eClassUri = inferEClassUri(eClassUri, featureUri, inverse);
      this.featureUri = featureUri;
      this.inverse = inverse;   
    }
    
    public URI getEClassUri()
    {
      return eClassUri;
    }
    
    public URI getFeatureUri()
    {
      return featureUri;
    }
    
    public boolean isInverse()
    {
      return inverse;
    }
    
    URI inferEClassUri(URI eClassUri, URI featureUri, boolean inverse)
    {
      if (eClassUri != null)
      {
        return eClassUri;
      }
      // infer the containing class by trimming the last segment of the feature fragment
      else if (!inverse)
      {
        String fragment = featureUri.fragment();
        if (fragment != null)
        {
          int index = fragment.lastIndexOf('/');
          if (index >= 0)
          {
            fragment = fragment.substring(0, index);
            return featureUri.trimFragment().appendFragment(fragment);
          }
        }
      }
      return null;
    }
    
    @Override
    public String toString()
    {
      return MoreObjects.toStringHelper(this)
        .add("eClass", eClassUri) //$NON-NLS-1$
        .add("feature", featureUri) //$NON-NLS-1$
        .add("inverse", inverse) //$NON-NLS-1$
        .toString();
    }
  }
}
