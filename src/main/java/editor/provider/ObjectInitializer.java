package editor.provider;

import java.util.ServiceLoader;

/**
 * Prepares an object created from an extension before use. Initializers are found as services
 * of this type and applied in turn; each may return another instance in place of the object.
 */
public interface ObjectInitializer {

	Object initializeObject(Object object);

	static Object initialize(Object object) {
		// A new ServiceLoader on each call, so services are looked up again every time; with none,
		// the object comes back unchanged.
		for (ObjectInitializer initializer : ServiceLoader.load(ObjectInitializer.class)) {
			object = initializer.initializeObject(object);
		}
		return object;
	}
}
