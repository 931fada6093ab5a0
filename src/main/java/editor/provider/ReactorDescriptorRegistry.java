package editor.provider;

import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.emf.ecore.EClass;

/**
 * <p>
 * A registry maps from {@link EClass} to a set of {@link Reactor.ReactorDescriptor}
 * . These descriptors are provided to manage sets of paths as {@link ContentPath}.
 * </p>
 * <p>
 * It hold a list of {@link Reactor.ReactorDescriptor} that are applicable to
 * {@link EClass}. A client can register a descriptor to the registry, and every
 * {@link ReactorObserver} tries to activate descriptors if and only if the
 * descriptor is applicable to EObject located in its domain.
 * </p>
 */
public class ReactorDescriptorRegistry
        implements Reactor.ReactorDescriptor.ReactorDescriptorProvider, Iterable<Reactor.ReactorDescriptor> {
    /**
     * Writes are synchronized; an iteration reads a snapshot, so another thread may add or remove
     * meanwhile.
     */
    protected final List<Reactor.ReactorDescriptor> descriptors = new CopyOnWriteArrayList<>();

    @Override
    public Iterator<Reactor.ReactorDescriptor> iterator() {
        return Collections.unmodifiableList(descriptors).iterator();
    }
    
    public synchronized boolean addDescriptor(Reactor.ReactorDescriptor descriptor) {
        Objects.requireNonNull(descriptor, "descriptor");
        // Duplicates are allowed; the same descriptor may be added twice.
        return descriptors.add(descriptor);
    }
    
    public synchronized boolean removeDescriptor(Reactor.ReactorDescriptor descriptor) {
        return descriptors.remove(descriptor);
    }

    @Override
    public synchronized Iterable<Reactor.ReactorDescriptor> getDescriptors(EClass eClass) {
        // Returns a live filtered view: it reads the list when iterated, after the lock is
        // released, and reflects later registrations.
        return Iterables.filter(descriptors, descriptor -> descriptor.appliesTo(eClass));
    }

}
