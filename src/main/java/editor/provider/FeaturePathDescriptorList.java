/*
 * Holds a mixed list of content paths and lazy descriptors and answers which paths apply to a
 * given class. Each lookup resolves descriptors against the requested class and replaces them in
 * place with the resulting path, so later lookups reuse it. Descriptors that fail with a
 * WrappedException are logged and removed. A path is returned when the edit policy finds its
 * source class compatible with the class asked about.
 */
package editor.provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import net.dalvavo.emf.common.ecore.EditPolicy;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.EClass;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeaturePathDescriptorList extends BasicEList.FastCompare<Object>
        implements FeatureObserver.FeatureDescriptorProvider {
    private static final Logger LOG = LoggerFactory.getLogger(FeaturePathDescriptorList.class);

    @Override
    public Collection<ContentPath> getFeaturePaths(EClass eClass) {
        List<ContentPath> result = new ArrayList<>();

        ListIterator<Object> itr = listIterator();
        while (itr.hasNext()) {
            Object next = itr.next();

            if (next instanceof FeatureObserver.FeatureDescriptorProvider.FeatureDescriptor) {
                try {
                    ContentPath path = ((FeatureObserver.FeatureDescriptorProvider.FeatureDescriptor) next)
                            .resolve(eClass);
                    // A descriptor that resolves to null stays in the list and is tried again on
                    // the next lookup, which may be for another class.
                    if (path == null) {
                        continue;
                    }

                    // From now on the stored path is used for every class, not only the one that
                    // first resolved it.
                    itr.set(path);
                    next = path;

                } catch (WrappedException e) {
                    LOG.warn("Ignores a feature path descriptor", e);
                    itr.remove();
                    continue;
                }
            }

            if ((next instanceof ContentPath) 
                    && EditPolicy.isCompatible(((ContentPath) next).getSourceClass(), eClass)) {

                result.add((ContentPath) next);
            }
        }

        // An empty result returns the shared immutable empty list; otherwise callers get a
        // read-only view.
        return result.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(result);
    }

    @Override
    protected Object validate(int index, Object object) {
        object = super.validate(index, object);
        // Only when debug logging is enabled is each descriptor added resolved once with a null
        // class as an early check; either way the descriptor itself, not a path, is what gets
        // stored.
        return (shouldResolve() && (object instanceof FeatureObserver.FeatureDescriptorProvider.FeatureDescriptor))
                ? resolveDescriptor(index, (FeatureObserver.FeatureDescriptorProvider.FeatureDescriptor) object)
                : object;
    }
    
    protected boolean shouldResolve() {
        return LOG.isDebugEnabled();
    }

    protected Object resolveDescriptor(int index, FeatureObserver.FeatureDescriptorProvider.FeatureDescriptor object) {
        try {
            object.resolve(null);
            return object;

        } catch (WrappedException ex) {
            LOG.warn("Found a invalid cfeature path descriptor", ex);
            return object;
        }
    }

}
