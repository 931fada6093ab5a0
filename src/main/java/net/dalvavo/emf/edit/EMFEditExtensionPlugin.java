/*
 * Provides the plugin singleton and lazily built registries for propagation, reactor and content
 * decorator descriptors. The static plugin field is set when an EclipsePluginImpl is constructed,
 * either by the bundle activator or by a subclass. Only then does the resource locator count as an
 * EclipsePlugin, and only then are the registries filled from the platform extension registry;
 * otherwise they are just created.
 */
package net.dalvavo.emf.edit;

import editor.provider.ContentDecorator;
import editor.provider.DescriptorRegistry;
import editor.provider.FeaturePathDescriptorList;
import editor.provider.Reactor;
import editor.provider.ReactorDescriptorRegistry;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.emf.common.util.ResourceLocator;
import org.osgi.framework.BundleActivator;

public class EMFEditExtensionPlugin extends EMFPlugin {

  public static final EMFEditExtensionPlugin INSTANCE = new EMFEditExtensionPlugin();

  private EMFEditExtensionPlugin() {
    super(new ResourceLocator[0]);
  }

  @Override
  public ResourceLocator getPluginResourceLocator() {
    // Null until an EclipsePluginImpl exists, which makes the instanceof EclipsePlugin checks
    // below false.
    return plugin;
  }

  private static EclipsePluginImpl plugin;

  public static EclipsePluginImpl getPlugin() {
    return plugin;
  }

  public static class EclipsePluginImpl extends EMFPlugin.EclipsePlugin {

    public EclipsePluginImpl() {
      // Publishes the instance through getPlugin as soon as it is constructed, subclasses
      // included.
      plugin = this;
    }

    public static class BundleActivatorDelegate extends EMFPlugin.OSGiDelegatingBundleActivator {

      /**
       * Creates an instance of the OSGi bundle activator.
       */
      public BundleActivatorDelegate() {
        super();
      }

      @Override
      @SuppressWarnings("deprecation")
      protected BundleActivator createBundle() {
        return new EclipsePluginImpl();
      }
    }
  }

  static FeaturePathDescriptorList propagationRegistry;

  static ReactorDescriptorRegistry reactorRegistry;

  public static FeaturePathDescriptorList getPropagationRegistry() {
    initRegistries();
    return propagationRegistry;
  }

  public static Reactor.ReactorDescriptor.ReactorDescriptorProvider getReactorRegistry() {
    initRegistries();
    return reactorRegistry;
  }

  /**
   * The check is not synchronized. The null test covers only propagationRegistry, so
   * reactorRegistry must always be set together with it.
   */
  static void initRegistries() {
    if (propagationRegistry == null) {
      propagationRegistry = new FeaturePathDescriptorList();
      reactorRegistry = new ReactorDescriptorRegistry();

      if (INSTANCE.getPluginResourceLocator() instanceof EclipsePlugin) {
        new FeaturePathObserverRegistryReader(Platform.getExtensionRegistry()).readRegistry();
      }
    }
  }

  static DescriptorRegistry contentDecoratorRegistry;

  public static ContentDecorator.ContentDecoratorFactory.DecoratorEntry.DescriptorSource getContentDecoratorRegistry() {
    if (contentDecoratorRegistry == null) {
      // Assigned before the reader runs, because DecoratorRegistryReader adds each descriptor to
      // this field and skips registration while it is null.
      contentDecoratorRegistry = new DescriptorRegistry();

      if (INSTANCE.getPluginResourceLocator() instanceof EclipsePlugin) {
        new DecoratorRegistryReader(Platform.getExtensionRegistry()).readRegistry();
      }
    }

    return contentDecoratorRegistry;
  }
}
