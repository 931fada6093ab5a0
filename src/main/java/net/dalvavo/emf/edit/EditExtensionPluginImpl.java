/*
 * Builds the extension plugin outside the Eclipse runtime: it processes extensions through its
 * class loader and, through the superclass constructor, sets getPlugin; ensureInitialized builds
 * it only while getPlugin is null.
 */
package net.dalvavo.emf.edit;

import editor.provider.PluginHelper;

import org.eclipse.emf.ecore.plugin.EcorePlugin;

public class EditExtensionPluginImpl extends EMFEditExtensionPlugin.EclipsePluginImpl {

  public EditExtensionPluginImpl() {
    EcorePlugin.ExtensionProcessor.process(getClass().getClassLoader());

    helper = new PluginHelper(this);
  }

  public static void ensureInitialized() {
    if (EMFEditExtensionPlugin.getPlugin() == null) {
      new EditExtensionPluginImpl();
    }
  }
}
