/*
 * Builds the EMF Edit plugin implementation outside the Eclipse runtime after processing
 * extensions through the class loader. ensureInitialized does so only while EMFEditPlugin has no
 * plugin, and afterwards checks registered types when auto-initialization is on.
 */
package net.dalvavo.emf.edit;

import editor.provider.PluginHelper;
import editor.provider.PluginInitializer;
import editor.provider.PluginSettings;

import org.eclipse.emf.ecore.plugin.EcorePlugin;
import org.eclipse.emf.edit.EMFEditPlugin;

public class EditPluginImpl extends EMFEditPlugin.Implementation {

	public EditPluginImpl() {
		EcorePlugin.ExtensionProcessor.process(getClass().getClassLoader());

		helper = new PluginHelper( this, EMFEditPlugin.class);
	}

	public static void ensureInitialized() {
		if (EMFEditPlugin.getPlugin() == null) {
			new EditPluginImpl();

			if (PluginSettings.autoInitialize) {
				PluginInitializer.checkRegisteredTypes();
			}
		}

	}
}
