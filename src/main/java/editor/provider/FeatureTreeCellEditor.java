/*
 * A tree cell editor that edits one fixed feature of each node, taking the property descriptor for
 * that feature from the node's property source adapter.
 */
package editor.provider;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.IItemPropertySource;

public class FeatureTreeCellEditor extends PropertyTreeCellEditor {
  protected final Object feature;

  public FeatureTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer,
      AdapterFactory adapterFactory, Object feature) {
    super(tree, renderer, adapterFactory);
    this.feature = feature;
  }

  public FeatureTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer, TreeCellEditor editor,
      AdapterFactory adapterFactory, Object feature) {
    super(tree, renderer, editor, adapterFactory);
    this.feature = feature;
  }

  @Override
  protected IItemPropertyDescriptor getPropertyDescriptor(Object object) {
    // A source implementing both interfaces is asked by feature first. A null result makes
    // isCellEditable false for the edited path and makes onEditingStopped write nothing back.
    final Object source = adapterFactory.adapt(object, IItemPropertySource.class);
    if (source instanceof PropertyDescriptorProvider) {
      return ((PropertyDescriptorProvider) source).getPropertyDescriptor(object, feature);
    }
    if (source instanceof PropertyDescriptorSource) {
      return ((PropertyDescriptorSource) source).getPropertyDescriptor(object);
    }
    return null;
  }
}
