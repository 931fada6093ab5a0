package editor.provider;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

/**
 * Provides a resource URI for an {@link EObject}.
 *
 */
public interface ResourceUriProvider {

    /**
     * Gives the URI of the resource that holds the object.
     */
    URI getResourceUri(EObject eObject);
    
    /**
     * Tells whether the object is stored in a resource.
     */
    boolean hasResource(EObject eObject);
    
}
