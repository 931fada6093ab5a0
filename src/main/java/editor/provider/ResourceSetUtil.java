package editor.provider;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Utilities over resource sets.
 */
public final class ResourceSetUtil {

	private ResourceSetUtil() {
	}

	/** Unloads every resource of the set. */
	public static void unloadAll(ResourceSet resourceSet) {
		// The resources stay in the set; only their contents are unloaded.
		for (Resource resource : resourceSet.getResources()) {
			resource.unload();
		}
	}
}
