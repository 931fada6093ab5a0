package editor.provider;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Warns about registered adapter factories whose supported type cannot be loaded.
 */
public class PluginInitializer {

    /**
     * Logs a warning for each entry in the global adapter factory descriptor registry whose
     * supported type name cannot be loaded as a Java class.
     */
    private static final Logger LOG =
            LoggerFactory.getLogger(PluginInitializer.class);

    public static void checkRegisteredTypes() {
        // Registry keys are collections; only those with exactly two String entries are checked,
        // the first taken as the URI and the second as the type name.
        for (Collection<?> key : ((Map<Collection<?>, ?>)
                ComposedAdapterFactory.Descriptor.Registry.INSTANCE).keySet()) {
            if (key.size() == 2) {
                Iterator<?> iterator = key.iterator();
                Object uri = iterator.next();
                Object typeName = iterator.next();
                if (uri instanceof String && typeName instanceof String) {
                    checkTypeExists((String)uri, (String)typeName);
                }
            }
        }
    }

    private static void checkTypeExists(String uri, String typeName) {
        try {
            // Loading a class this way also runs its static initializer.
            Class.forName(typeName);
        } catch (ClassNotFoundException _x) {
            LOG.warn("A java type for <factory uri=\"{}\" supportedTypes=\"{}\"> is not found",
                    uri, typeName);
        }
    }

}
