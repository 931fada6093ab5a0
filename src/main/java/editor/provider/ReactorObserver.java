/*
 * Extends the feature observer to drive reactors. For each class it is told about, it starts
 * observing the class's feature paths and activates each applicable reactor descriptor once,
 * subscribing to that descriptor's paths. Path changes seen for a reactor are only recorded.
 * Later, createReactorCommand turns the recorded changes into at most one command per reactor and
 * empties the record. All path subscription handles are collected in one disposable so dispose can
 * release them together.
 */
package editor.provider;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.command.IdentityCommand;
import org.eclipse.emf.common.util.UniqueEList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.Disposable;
import org.eclipse.emf.edit.provider.IChangeNotifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observes elements for invoking {@link Reactor}s.
 */
public class ReactorObserver extends FeatureObserver {
    private static final Logger LOG = LoggerFactory.getLogger(ReactorObserver.class);
    
    protected final Disposable disposable = new Disposable();
    
    /**
     * Values in these maps are the keys themselves; only the presence of a key matters, as a
     * record that its registration already ran.
     */
    protected final Map<EClass, Object> classObservers = new HashMap<>();
    protected final Map<ContentPath, Object> featurePathObservers = new HashMap<>();
    protected final Map<Reactor.ReactorDescriptor, Object> reactorObservers = new HashMap<>();
    /**
     * HashMultimap stores each change once per reactor; entries pile up until the next call to
     * createReactorCommand.
     */
    protected final Multimap<Reactor<Object>, ObjectPath.PathChange> pendingReactorObjects = HashMultimap.create();

    public ReactorObserver(EditingDomain domain) {
        super(domain);
    }

    public ReactorObserver(EditingDomain domain, ObjectPath pathObserver) {
        super(domain, pathObserver);
    }

    public ReactorObserver(EditingDomain domain, ObjectPath pathObserver, IChangeNotifier changeNotifier) {
        super(domain, pathObserver, changeNotifier);
    }

    /**
     * Observes reactors for the argument object.
     * @param obj the object to observe
     */
    public void observeObjectClass(EObject obj) {
        observeClass(obj.eClass());
    }
    
    /**
     * Observes reactors for objects belong to the argument class.
     * Note that the argument class is a hint to observe the class.
     * 
     * @param eClass the class to observe
     */
    public void observeClass(EClass eClass) {
        // computeIfAbsent runs registration only the first time a class is seen; later calls for
        // the same class do nothing.
        classObservers.computeIfAbsent(eClass, c -> {
            registerClassFeatures(c);
            return c;
        });
    }
    
    @Override
    public void dispose() {
        super.dispose();
        
        featurePathObservers.clear();
        reactorObservers.clear();
        disposable.dispose();
    }

    public Command createReactorCommand() {
        try {
            CompoundCommand reactorCommand = new CompoundCommand();
            // One list is reused for every reactor and cleared after each; FastCompare drops
            // duplicates by identity, so an object that changed through several paths is passed
            // once.
            List<Object> objects = new UniqueEList.FastCompare<>();
            
            for (Reactor<Object> reactor : pendingReactorObjects.keySet()) {
                collectReactorObjects(reactor, pendingReactorObjects.get(reactor), objects);
                
                // A reactor whose recorded changes yield no acceptable objects is skipped without
                // being called.
                if (!objects.isEmpty()) {
                    Command command = reactor.createCommand(domain, objects);
                    // Null and the identity command both count as nothing to do.
                    if (command != null && command != IdentityCommand.INSTANCE) {
                        reactorCommand.append(command);
                    }
                    
                    objects.clear();
                }
            }
            
            // Returns null when no reactor produced a command; a single command comes back without
            // the compound around it.
            return reactorCommand.isEmpty() ? null : reactorCommand.unwrap();
            
        } finally {
            // Recorded changes are discarded even when a reactor throws, so a failed round is not
            // replayed.
            pendingReactorObjects.clear();
        }
        
    }
    
    protected void registerClassFeatures(EClass eClass) {
        for (ContentPath path : FeatureDescriptorProvider.DEFAULT.getFeaturePaths(eClass)) {
            observeFeaturePath(path);
        }
        
        for (Reactor.ReactorDescriptor descriptor : Reactor.ReactorDescriptor.ReactorDescriptorProvider.DEFAULT
                .getDescriptors(eClass)) {
            // The map is keyed by descriptor, so a descriptor that applies to several classes is
            // activated only once.
            reactorObservers.computeIfAbsent(descriptor, k -> {
                activateReactor(descriptor.getReactor(), descriptor.getFeaturePaths());
                return k;
            });
        }
    }

    protected void observeFeaturePath(ContentPath featurePath) {
        featurePathObservers.computeIfAbsent(featurePath, k -> {
            LOG.debug("Start observing a feature path {}", k);
            // Adding the handle to the shared disposable lets dispose release it.
            disposable.add(this.observePath(k));
            return k;
        });
    }
    
    protected void activateReactor(Reactor<?> reactor, Iterable<ContentPath> featurePaths) {
        // The reactor that gets used is the one returned by ObjectInitializer, not the
        // descriptor's instance.
        reactor = (Reactor<?>)ObjectInitializer.initialize(reactor);
        LOG.debug("Activating the reactor {}", reactor);
        
        @SuppressWarnings("unchecked")
        Reactor<Object> objectReactor = (Reactor<Object>)reactor; 
        for (ContentPath path : featurePaths) {
            LOG.debug("Start observing a reactor feature path {} for {}", path, objectReactor);
            
            disposable.add(
                    pathObserver.addPathListener(path, c -> {
                        // The listener only records the change; no command is built until
                        // createReactorCommand runs.
                        pendingReactorObjects.put(objectReactor, c);
                    }));
        }
    }
    
    protected void collectReactorObjects(Reactor<?> reactor, 
            Collection<ObjectPath.PathChange> pathChanges, Collection<Object> targetObjects) {
        
        TypeToken<?> objectType = reactorObjectType(reactor);
        for (ObjectPath.PathChange c : pathChanges) {
            for (EObject obj : c.getChangedObjects()) {
                // Objects the domain's edit policy rejects are skipped silently; accepted objects
                // of the wrong runtime type are skipped with a warning.
                if (!isAcceptable(obj)) continue;
                if (objectType.isSupertypeOf(obj.getClass())) {
                    targetObjects.add(obj);
                
                } else {
                    LOG.warn("Ignores unacceptable object for {}: {}", reactor, obj);
                }
            }
        }
    }
    
    private TypeToken<?> reactorObjectType(Reactor<?> reactor) {
        TypeToken<? extends Reactor> typeToken = TypeToken.of(reactor.getClass());
        
        // The type argument comes from the way the reactor's class implements Reactor. For
        // example, a class implementing Reactor<Foo> yields Foo, so only Foo instances are
        // collected. The loop returns the first argument immediately, and a raw implementation
        // falls through to Object, which accepts everything.
        Type reactorIface = typeToken.getSupertype(Reactor.class).getType();
        if (reactorIface instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) reactorIface).getActualTypeArguments();
            for (Type a : args) {
                return TypeToken.of(a);
            }
        }
        
        return TypeToken.of(Object.class);
    }
    
}
