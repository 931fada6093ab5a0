package editor.provider;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * Creates the XMI resources that clipboard contents are saved into and loaded from.
 */
public final class ResourceFactory {

	private ResourceFactory() {
	}

	/** A new XMI resource in no resource set; its URI names no other resource, so it can be unloaded. */
	public static Resource createResource() {
		// Each call gives a new resource; the fixed URI is registered in no resource set.
		return new XMIResourceImpl(URI.createURI("clipboard:/clipboard.xmi"));
	}
}
