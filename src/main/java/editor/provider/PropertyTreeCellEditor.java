package editor.provider;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.IItemPropertySource;

/**
 * A {@code DefaultTreeCellEditor} that keeps the edited value in sync with the model element's
 * property.
 */
public class PropertyTreeCellEditor extends DefaultTreeCellEditor {
  /**
   * May be null or replaced later; every model lookup is skipped while it is null, so the cell
   * then counts as not editable and edits are not written back.
   */
  protected AdapterFactory adapterFactory;

  /**
   * Constructs this editor.
   *
   * @param tree the {@code JTree} of the tree cell editor
   * @param renderer the {@code DefaultTreeCellRenderer} that the createe editor has to use
   * @param adapterFactory the {@code AdapterFactory} to get adapters for model elements
   */
  public PropertyTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer,
      AdapterFactory adapterFactory) {
    // With no editor given, the superclass builds the real editor through createTreeCellEditor,
    // which attaches the listener that writes committed values to the model.
    super(tree, renderer);
    this.adapterFactory = adapterFactory;
  }

  /**
   * Constructs this editor.
   *
   * @param tree the {@code JTree} of the tree cell editor
   * @param renderer the {@code DefaultTreeCellRenderer} that the createe editor has to use
   * @param editor the {@code TreeCellEditor} to further edit the editing value
   * @param adapterFactory the {@code AdapterFactory} to get adapters for model elements
   */
  public PropertyTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer, TreeCellEditor editor,
      AdapterFactory adapterFactory) {
    // A given editor becomes the real editor as is, so createTreeCellEditor is not called and the
    // write-back listener is attached here.
    super(tree, renderer, editor);
    this.adapterFactory = adapterFactory;
    final CellEditorListener listener = createEditingListener();
    if (editor != null && listener != null) {
      editor.addCellEditorListener(listener);
    }
  }

  // public accessor methods
  // -----------------------

  public AdapterFactory getAdapterFactory() {
    return adapterFactory;
  }

  public void setAdapterFactory(AdapterFactory adapterFactory) {
    this.adapterFactory = adapterFactory;
  }

  /**
   * Editable only if the superclass allows it and the last path's element has a property
   * descriptor that reports the property as settable.
   */
  @Override
  public boolean isCellEditable(EventObject event) {
    if (super.isCellEditable(event) && adapterFactory != null) {
      if (lastPath != null) {
        final Object userObject = lastPath.getLastPathComponent();
        final IItemPropertyDescriptor descriptor = getPropertyDescriptor(userObject);
        return descriptor != null && canSetProperty(descriptor, userObject);
      } else {
        // No path has been recorded yet, so there is no element to ask.
        return true;
      }
    }
    return false;
  }

  @Override
  public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected,
      boolean expanded, boolean leaf, int row) {
    // The renderer is set up for this node first, because determineOffset, called from the
    // superclass, reads its icon and gap.
    renderer.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, true);
    if (adapterFactory != null && realEditor != null) {
      final IItemPropertyDescriptor descriptor = getPropertyDescriptor(value);
      if (descriptor != null) {
        // The editor starts from the property value rather than the tree node; a value that has
        // its own label provider is shown as its text.
        value = getPropertyValue(descriptor, value);
        if (value instanceof IItemLabelProvider) {
          value = ((IItemLabelProvider) value).getText(value);
        }
      }
    }
    return super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
  }

  /*
   * (non-Javadoc)
   *
   * @see DefaultTreeCellEditor#determineOffset(JTree, Object, boolean, boolean, boolean, int)
   */
  @Override
  protected void determineOffset(JTree tree, Object value, boolean isSelected, boolean expanded,
      boolean leaf, int row) {
    super.determineOffset(tree, value, isSelected, expanded, leaf, row);
    if (renderer != null) {
      final Icon icon = renderer.getIcon();
      if (icon != null) {
        // The renderer's icon replaces the one the superclass picked, so the editing row lines up
        // with the rendered row; a 16 px icon with a 4 px gap gives an offset of 20.
        editingIcon = icon;
        offset = renderer.getIconTextGap() + icon.getIconWidth();
      }
    }
  }

  @Override
  protected TreeCellEditor createTreeCellEditor() {
    final TreeCellEditor editor = super.createTreeCellEditor();
    final CellEditorListener listener = createEditingListener();
    if (listener != null) {
      editor.addCellEditorListener(listener);
    }
    return editor;
  }

  protected CellEditorListener createEditingListener() {
    return new CellEditorListener() {
      @Override
      public void editingStopped(ChangeEvent e) {
        onEditingStopped();
      }

      // Cancelling leaves the model untouched.
      @Override
      public void editingCanceled(ChangeEvent e) {

      }
    };
  }

  /**
   * Writes the editor's value into the property of the element at lastPath, the path being edited.
   */
  protected void onEditingStopped() {
    if (adapterFactory != null && lastPath != null) {
      final Object result = getCellEditorValue();
      final Object userObject = lastPath.getLastPathComponent();
      final IItemPropertyDescriptor descriptor = getPropertyDescriptor(userObject);
      if (descriptor != null) {
        setPropertyValue(descriptor, userObject, result);
      }
    }
  }

  /**
   * Only adapters that are PropertyDescriptorSource give a descriptor; for any other element null
   * is returned and the cell is not editable. The factory must be non-null here.
   */
  protected IItemPropertyDescriptor getPropertyDescriptor(Object userObject) {
    final Object source = adapterFactory.adapt(userObject, IItemPropertySource.class);
    if (source instanceof PropertyDescriptorSource) {
      return ((PropertyDescriptorSource) source).getPropertyDescriptor(userObject);
    }
    return null;
  }

  protected Object getPropertyValue(IItemPropertyDescriptor descriptor, Object userObject) {
    return descriptor.getPropertyValue(userObject);
  }

  protected void setPropertyValue(IItemPropertyDescriptor descriptor, Object userObject,
      Object value) {
    descriptor.setPropertyValue(userObject, value);
  }

  protected boolean canSetProperty(IItemPropertyDescriptor descriptor, Object userObject) {
    return descriptor.canSetProperty(userObject);
  }
}
