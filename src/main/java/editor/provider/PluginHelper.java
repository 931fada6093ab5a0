package editor.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.emf.common.EMFPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plug-in helper that works without an OSGi bundle: the symbolic name, base URL, strings and
 * images come from the location the resource class was loaded from (its class-path root, with
 * META-INF/MANIFEST.MF, plugin.properties and icons/), and entries are logged through SLF4J.
 */
public class PluginHelper extends EMFPlugin.InternalHelper {

	protected final Class<?> resourceClass;

	protected URL baseURL;

	protected String symbolicName;

	public PluginHelper(Plugin plugin) {
		this(plugin, plugin.getClass());
	}

	public PluginHelper(Plugin plugin, Class<?> resourceClass) {
		super(plugin);
		this.resourceClass = resourceClass;
	}

	/**
	 * The class-path root (directory or archive) holding the resource class.
	 */
	@Override
	public URL getBaseURL() {
		if (baseURL == null) {
			// The class file's path under its root: a.b.C gives a/b/C.class.
			String path = resourceClass.getName().replace('.', '/') + ".class";
			String url = resourceClass.getResource("/" + path).toString();
			try {
				// Cutting that path off leaves the root: file:/x/classes/a/b/C.class gives
				// file:/x/classes/, and jar:file:/x.jar!/a/b/C.class gives jar:file:/x.jar!/.
				baseURL = new URL(url.substring(0, url.length() - path.length()));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return baseURL;
	}

	/**
	 * The Bundle-SymbolicName of the manifest at the base URL, or the resource class's package
	 * name when there is none.
	 */
	@Override
	public String getSymbolicName() {
		if (symbolicName == null) {
			String name = null;
			try (InputStream in = new URL(getBaseURL(), "META-INF/MANIFEST.MF").openStream()) {
				name = new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName");
			} catch (IOException e) {
				// no manifest
			}
			// Attributes after the first ';' of the header are dropped.
			symbolicName = name != null ? name.split(";")[0].trim() : resourceClass.getPackageName();
		}
		return symbolicName;
	}

	@Override
	public String getString(String key, boolean translate) {
		ResourceBundle bundle = translate ? resourceBundle : untranslatedResourceBundle;
		if (bundle == null) {
			// A null parent means only the base URL is searched, so another plugin.properties on
			// the class path is never picked up. The no-fallback control keeps a missing bundle
			// for the asked locale from falling back to the default locale.
			bundle = ResourceBundle.getBundle("plugin", translate ? Locale.getDefault() : Locale.ROOT,
					new URLClassLoader(new URL[] { getBaseURL() }, null),
					ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
			if (translate) {
				resourceBundle = bundle;
			} else {
				untranslatedResourceBundle = bundle;
			}
		}
		// Throws MissingResourceException when the key is absent.
		return bundle.getString(key);
	}

	@Override
	public String getString(String key, Object[] substitutions, boolean translate) {
		return MessageFormat.format(getString(key, translate), substitutions);
	}

	/**
	 * The URL of icons/key under the base URL, with ".gif" added when the key has no extension.
	 */
	@Override
	public Object getImage(String key) throws IOException {
		// Key full/obj16/Foo gives icons/full/obj16/Foo.gif; a dot anywhere in the key, even in a
		// folder name, counts as an extension.
		URL url = new URL(getBaseURL(), "icons/" + key + (key.indexOf('.') < 0 ? ".gif" : ""));
		// Opened and closed at once, so a missing image throws IOException here rather than later.
		url.openStream().close();
		return url;
	}

	@Override
	public void log(Object logEntry) {
		// The symbolic name serves as the logger name.
		Logger logger = LoggerFactory.getLogger(getSymbolicName());
		if (logEntry instanceof IStatus) {
			JobUtils.logStatus(logger, (IStatus) logEntry);
		} else if (logEntry instanceof Throwable) {
			logger.error(String.valueOf(logEntry), (Throwable) logEntry);
		} else {
			logger.info(String.valueOf(logEntry));
		}
	}
}
