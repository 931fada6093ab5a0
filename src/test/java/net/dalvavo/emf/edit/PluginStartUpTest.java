/*
 * Tests that the EMF edit plug-ins start outside OSGi and read the extensions declared in the test
 * resources. ensureInitialized() must run before the plug-in singletons and registries are read.
 * The registries are read from extensions when their getters find the field null. logged() reads
 * back the log entries recorded by RecordingLogs, the provider the test resources name, so the
 * tests can check warnings and errors about bad entries. Contributor and TestReactor are the
 * classes whose instances and factory the extension registries are checked to return.
 */
package net.dalvavo.emf.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import editor.provider.ContentDecorator.ContentDecoratorFactory;
import editor.provider.ContentDecorator.ProviderRegistry;
import editor.provider.DescriptorRegistry;
import editor.provider.FactoryRegistry;
import editor.provider.FeatureObserver;
import editor.provider.FeaturePathDescriptorList;
import editor.provider.PluginSettings;
import editor.provider.Reactor;
import editor.provider.ReactorDescriptorRegistry;
import editor.provider.RegistryContributor;

import com.google.common.collect.ImmutableList;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.edit.EMFEditPlugin;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.helpers.SubstituteLoggerFactory;
import org.slf4j.helpers.SubstituteServiceProvider;

/**
 * Start-up outside OSGi (J1) and the extensions of the test resources' plugin.xml (J2). The test
 * resources name {@link RecordingLogs} as SLF4J's provider, so the logged entries can be read back.
 */
class PluginStartUpTest {

	/** SLF4J's event-recording provider, with the API version it lacks. */
	public static class RecordingLogs extends SubstituteServiceProvider {
		/**
		 * SLF4J checks the version string a provider returns before it uses that provider.
		 */
		@Override
		public String getRequestedApiVersion() {
			return "2.0.99";
		}
	}

	public static class Contributor implements RegistryContributor {
		/**
		 * A single shared factory lets the test compare the registry's factories with the one this
		 * contributor registered.
		 */
		static final ContentDecoratorFactory FACTORY = () -> null;

		@Override
		public void register(ProviderRegistry registry) {
			registry.addFactory(FACTORY);
		}
	}

	/**
	 * Only the class matters here: the test checks that the reactor descriptor builds an instance
	 * of it.
	 */
	public static class TestReactor implements Reactor<EObject> {
	}

	static List<String> logged(Level level) {
		// The cast holds only while RecordingLogs is the bound provider. Its queue keeps entries
		// from every test, and each entry's message is formatted with its arguments into plain
		// text.
		return ((SubstituteLoggerFactory) LoggerFactory.getILoggerFactory()).getEventQueue().stream()
				.filter(e -> e.getLevel() == level)
				.map(e -> MessageFormatter.arrayFormat(e.getMessage(), e.getArgumentArray()).getMessage())
				.collect(Collectors.toList());
	}

	@Test
	void startsOutsideOsgi() throws Exception {
		// The flag is set before the plug-ins are initialized.
		PluginSettings.autoInitialize = true;
		EditPluginImpl.ensureInitialized();
		EditExtensionPluginImpl.ensureInitialized();

		assertInstanceOf(EditPluginImpl.class, EMFEditPlugin.getPlugin());
		assertEquals("org.eclipse.emf.edit", EMFEditPlugin.INSTANCE.getSymbolicName());
		assertEquals("Add", EMFEditPlugin.INSTANCE.getString("_UI_AddCommand_label"));
		assertInstanceOf(EditExtensionPluginImpl.class, EMFEditExtensionPlugin.getPlugin());
		assertEquals("net.dalvavo.emf.edit", EMFEditExtensionPlugin.INSTANCE.getSymbolicName());
		for (Field field : Messages.class.getFields()) {
			// Every public string in Messages must have resolved to real text and not to the
			// missing-message placeholder.
			assertFalse(((String) field.get(null)).startsWith("NLS missing message"), field.getName());
		}
		// A factory entry naming a type that cannot be found is logged as a warning and not
		// thrown.
		assertTrue(logged(Level.WARN).contains("A java type for <factory uri=\"http://www.eclipse.org/emf/2002/Ecore\""
				+ " supportedTypes=\"no.such.ItemProvider\"> is not found"));
	}

	@Test
	void readsExtensionsAndSkipsBadEntries() {
		EditExtensionPluginImpl.ensureInitialized();
		// registries another test built before the plug-in existed have read nothing: read anew,
		// then put back those the other tests' classes may hold
		DescriptorRegistry contentDecorators = EMFEditExtensionPlugin.contentDecoratorRegistry;
		FeaturePathDescriptorList paths = EMFEditExtensionPlugin.propagationRegistry;
		ReactorDescriptorRegistry reactorDescriptors = EMFEditExtensionPlugin.reactorRegistry;
		// Nulling these fields makes the getters build the registries again from the extensions.
		EMFEditExtensionPlugin.contentDecoratorRegistry = null;
		EMFEditExtensionPlugin.propagationRegistry = null;
		// The finally block puts the saved registries back even when an assertion fails.
		try {
			readsExtensions();
		} finally {
			EMFEditExtensionPlugin.contentDecoratorRegistry = contentDecorators;
			EMFEditExtensionPlugin.propagationRegistry = paths;
			EMFEditExtensionPlugin.reactorRegistry = reactorDescriptors;
		}
	}

	private void readsExtensions() {
		FactoryRegistry decorators = (FactoryRegistry) EMFEditExtensionPlugin.getContentDecoratorRegistry()
				.lookupRegistry("test.tree");
		assertEquals(1, decorators.getDescriptors().size());
		// Contributor's register() added FACTORY, and it is the only factory found for EClass.
		assertEquals(List.of(Contributor.FACTORY), decorators.getFactoriesFor(EcorePackage.Literals.ECLASS));

		// with debug logging a descriptor is resolved as it is added, and itself stored
		assertInstanceOf(FeatureObserver.FeatureDescriptorProvider.FeatureDescriptor.class,
				EMFEditExtensionPlugin.getPropagationRegistry().get(0));
		// One feature path is registered for EClass and none for EPackage.
		assertEquals(1, EMFEditExtensionPlugin.getPropagationRegistry().getFeaturePaths(EcorePackage.Literals.ECLASS).size());
		assertTrue(EMFEditExtensionPlugin.getPropagationRegistry().getFeaturePaths(EcorePackage.Literals.EPACKAGE).isEmpty());
		List<Reactor.ReactorDescriptor> reactors = ImmutableList.copyOf(
				EMFEditExtensionPlugin.getReactorRegistry().getDescriptors(EcorePackage.Literals.ECLASS));
		assertEquals(1, reactors.size());
		assertInstanceOf(TestReactor.class, reactors.get(0).getReactor());
		assertEquals(1, reactors.get(0).getFeaturePaths().size());
		assertFalse(EMFEditExtensionPlugin.getReactorRegistry().getDescriptors(EcorePackage.Literals.EPACKAGE)
				.iterator().hasNext());

		// Each bad entry is logged as an error and skipped. The message is prefixed by the
		// extension point, the element and the contributing bundle.
		List<String> errors = logged(Level.ERROR);
		String decorator = "contentDecorators: <decorator> of net.dalvavo.emf.edit.tests: ";
		assertTrue(errors.contains(decorator + "An EPackage 'http://unknown.example/bad' does not exist"));
		assertTrue(errors.contains(decorator + "the required attribute 'class' is missing"));
		assertTrue(errors.contains("featurePathObservers: <package> of net.dalvavo.emf.edit.tests: "
				+ "The EPackage http://unknown.example/bad does not exist"));
		assertTrue(errors.contains("featurePathObservers: <reactor> of net.dalvavo.emf.edit.tests: "
				+ "the required attribute 'class' is missing"));
	}
}
