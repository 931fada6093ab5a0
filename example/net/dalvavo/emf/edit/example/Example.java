package net.dalvavo.emf.edit.example;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.tree.TreePath;

import editor.provider.CopyToSystemClipboardCommand;
import editor.provider.CrossReferenceDeleteCommand;
import editor.provider.ExtendedModelElementItemProvider;
import editor.provider.JobUtils;
import editor.provider.ResourceAdapterFactory;
import editor.provider.ResourceSetCommandListener;
import editor.provider.RendererInstaller.RendererExtension;
import editor.provider.TableBuilder;
import editor.provider.TableColumns.EditableColumn;
import editor.provider.TableModelAdapter;
import editor.provider.TreeBuilder;
import editor.provider.TreeTableBuilder;
import editor.provider.ValidationJob;
import editor.provider.ColumnTableModel;
import editor.provider.ViewerContentSource;
import editor.provider.XmiClipboardPasteCommand;
import net.dalvavo.emf.edit.EditExtensionPluginImpl;
import net.dalvavo.emf.edit.EditPluginImpl;
import net.dalvavo.jomt.jview.TreeTable;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.IEditingDomainItemProvider;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.emf.edit.provider.IStructuredItemContentProvider;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.edit.provider.ViewerNotification;
import org.eclipse.emf.transaction.impl.TransactionalEditingDomainImpl;

/**
 * Shows the library's viewers and commands on a small library model made in code, as a calling
 * program joins them. Needs a display.
 */
public class Example {
	static final EcoreFactory F = EcoreFactory.eINSTANCE;

	final EPackage model = F.createEPackage();
	final EClass library = eClass("Library"), book = eClass("Book"), writer = eClass("Writer");
	final EAttribute name = attribute(library, "name", EcorePackage.Literals.ESTRING);
	final EAttribute title = attribute(book, "title", EcorePackage.Literals.ESTRING);
	final EAttribute pages = attribute(book, "pages", EcorePackage.Literals.EINT);
	final EAttribute available = attribute(book, "available", EcorePackage.Literals.EBOOLEAN);
	final EAttribute writerName = attribute(writer, "name", EcorePackage.Literals.ESTRING);
	final EReference books = reference(library, "books", book, true);
	final EReference writers = reference(library, "writers", writer, true);
	final EReference author = reference(book, "author", writer, false);
	final TransactionalEditingDomainImpl domain = new TransactionalEditingDomainImpl(adapterFactory(), new ResourceSetImpl());
	final Resource resource = new XMIResourceImpl(URI.createURI("memory:/library.xmi"));
	final JTabbedPane tabs = new JTabbedPane();
	final List<Supplier<List<Object>>> selections = new ArrayList<>();

	/** The caller's part: the item provider of the model's objects, as a generated provider is. */
	class ElementItemProvider extends ExtendedModelElementItemProvider implements IEditingDomainItemProvider,
			IStructuredItemContentProvider, ITreeItemContentProvider, IItemLabelProvider, IItemPropertySource {
		ElementItemProvider(AdapterFactory factory) {
			super(factory);
		}

		@Override
		public List<IItemPropertyDescriptor> getPropertyDescriptors(Object object) {
			if (itemPropertyDescriptors == null) {
				super.getPropertyDescriptors(object);
				for (EStructuralFeature f : ((EObject) object).eClass().getEAllStructuralFeatures()) {
					if (!(f instanceof EReference r && r.isContainment())) {
						itemPropertyDescriptors.add(createItemPropertyDescriptor(getRootAdapterFactory(), getResourceLocator(),
								f.getName(), f.getName(), f, true, null, null, null));
					}
				}
			}
			return itemPropertyDescriptors;
		}

		@Override
		protected Collection<? extends EStructuralFeature> getChildrenFeatures(Object object) {
			return ((EObject) object).eClass().getEAllContainments();
		}

		@Override
		public void notifyChanged(Notification notification) {
			updateChildren(notification);
			boolean children = notification.getFeature() instanceof EReference r && r.isContainment();
			fireNotifyChanged(new ViewerNotification(notification, notification.getNotifier(), children, !children));
			super.notifyChanged(notification);
		}

		@Override
		protected EStructuralFeature getNameFeature() {
			return ((EObject) target).eClass().getEStructuralFeature(((EObject) target).eClass() == book ? "title" : "name");
		}

		@Override
		public String getText(Object object) {
			return String.valueOf(((EObject) object).eGet(getNameFeature()));
		}

		@Override
		public Object getImage(Object object) {
			return getResourceLocator().getImage("full/obj16/Item");
		}
	}

	/** A table column showing an attribute of the rows that have it, edited through a set command. */
	class AttributeColumn implements EditableColumn {
		final EAttribute attribute;

		AttributeColumn(EAttribute attribute) {
			this.attribute = attribute;
		}

		public Object getHeader(ColumnTableModel tableModel) {
			return attribute.getName();
		}

		public Class<?> getColumnClass(ColumnTableModel tableModel) {
			return String.class;
		}

		public Object getValue(ViewerContentSource contentSource, Object row) {
			return row instanceof EObject o && o.eClass().getEAllAttributes().contains(attribute) ? o.eGet(attribute) : null;
		}

		public String getText(ViewerContentSource contentSource, Object row) {
			Object value = getValue(contentSource, row);
			return value == null ? "" : value.toString();
		}

		public void setValue(ViewerContentSource contentSource, Object row, Object value) {
			EDataType type = attribute.getEAttributeType();
			domain.getCommandStack().execute(SetCommand.create(domain, row, attribute, EcoreUtil.createFromString(type, (String) value)));
		}
	}

	ComposedAdapterFactory adapterFactory() {
		return new ComposedAdapterFactory(new AdapterFactory[] { new ResourceAdapterFactory(), new ReflectiveItemProviderAdapterFactory() {
			@Override
			public boolean isFactoryForType(Object type) {
				return super.isFactoryForType(type) || type instanceof Class<?> c && c.isAssignableFrom(ElementItemProvider.class);
			}

			@Override
			public Adapter createAdapter(Notifier target) {
				return ((EObject) target).eClass().getEPackage() == model ? new ElementItemProvider(this) : super.createAdapter(target);
			}
		} });
	}

	EClass eClass(String className) {
		EClass c = F.createEClass();
		c.setName(className);
		model.getEClassifiers().add(c);
		return c;
	}

	static EAttribute attribute(EClass owner, String attributeName, EDataType type) {
		EAttribute a = F.createEAttribute();
		a.setName(attributeName);
		a.setEType(type);
		owner.getEStructuralFeatures().add(a);
		return a;
	}

	static EReference reference(EClass owner, String referenceName, EClass type, boolean containment) {
		EReference r = F.createEReference();
		r.setName(referenceName);
		r.setEType(type);
		r.setContainment(containment);
		r.setUpperBound(containment ? -1 : 1);
		owner.getEStructuralFeatures().add(r);
		return r;
	}

	@SuppressWarnings("unchecked")
	EObject add(EObject owner, EReference feature, EAttribute label, String text) {
		EObject o = EcoreUtil.create((EClass) feature.getEType());
		o.eSet(label, text);
		((List<EObject>) owner.eGet(feature)).add(o);
		return o;
	}

	Example() {
		model.setName("library");
		model.setNsPrefix("library");
		model.setNsURI("http://example/library");
		title.setLowerBound(1); // a book without a title fails validation
		EPackage.Registry.INSTANCE.put(model.getNsURI(), model);
		EObject root = EcoreUtil.create(library);
		root.eSet(name, "City library");
		EObject austen = add(root, writers, writerName, "Jane Austen");
		add(root, writers, writerName, "Leo Tolstoy");
		EObject emma = add(root, books, title, "Emma");
		emma.eSet(pages, 474);
		emma.eSet(author, austen);
		add(root, books, title, "War and Peace").eSet(available, true);
		resource.getContents().add(root);
		domain.getResourceSet().getResources().add(resource);
		domain.addResourceSetListener(new ResourceSetCommandListener());
	}

	void show() {
		JTree tree = TreeBuilder.newBuilder(domain).setModelValue(resource).setEditable(true).buildTree();
		tab("Tree", tree, () -> paths(tree.getSelectionPaths()));
		JTable table = TableBuilder.newBuilder(domain).addInstaller(new AttributeColumn(title)).addInstaller(new AttributeColumn(pages))
				.addInstaller(new AttributeColumn(writerName)).setModelValue(resource.getContents().get(0)).buildTable();
		tab("Table", table, () -> rows(table, row -> ((TableModelAdapter) table.getModel()).getRowObject(table.convertRowIndexToModel(row))));
		TreeTable treeTable = TreeTableBuilder.newBuilder(domain).addInstaller(new RendererExtension("Element"))
				.addInstaller(new AttributeColumn(pages)).addInstaller(new AttributeColumn(available))
				.setModelValue(resource).setEditable(true).buildTreeTable();
		tab("Tree table", treeTable, () -> paths(treeTable.getTree().getSelectionPaths()));

		JFrame frame = new JFrame("net.dalvavo.emf.edit example");
		JMenu edit = new JMenu("Edit");
		item(edit, "Undo", KeyEvent.VK_Z, () -> domain.getCommandStack().undo());
		item(edit, "Redo", KeyEvent.VK_Y, () -> domain.getCommandStack().redo());
		item(edit, "Copy", KeyEvent.VK_C, () -> execute(new CopyToSystemClipboardCommand(domain, selection())));
		item(edit, "Paste", KeyEvent.VK_V, () -> execute(new XmiClipboardPasteCommand(domain, selection().get(0), null, CommandParameter.NO_INDEX)));
		item(edit, "Delete", KeyEvent.VK_DELETE, () -> execute(new CrossReferenceDeleteCommand(domain, selection())));
		item(edit, "Validate", KeyEvent.VK_E, () -> {
			ValidationJob job = new ValidationJob(domain, "Validate", resource.getContents());
			job.addJobChangeListener(JobUtils.listenerOf(event -> report(frame, event.getResult()), true));
			job.schedule();
		});
		JMenuBar bar = new JMenuBar();
		bar.add(edit);
		frame.setJMenuBar(bar);
		frame.add(tabs, BorderLayout.CENTER);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setSize(640, 480);
		frame.setVisible(true);
	}

	void tab(String title, JComponent viewer, Supplier<List<Object>> selection) {
		tabs.addTab(title, new JScrollPane(viewer));
		selections.add(selection);
	}

	List<Object> selection() {
		List<Object> selected = selections.get(tabs.getSelectedIndex()).get();
		return selected.isEmpty() ? List.of(resource.getContents().get(0)) : selected;
	}

	static List<Object> paths(TreePath[] paths) {
		List<Object> selected = new ArrayList<>();
		for (TreePath path : paths == null ? new TreePath[0] : paths) {
			selected.add(path.getLastPathComponent());
		}
		return selected;
	}

	static List<Object> rows(JTable table, java.util.function.IntFunction<Object> rowObject) {
		List<Object> selected = new ArrayList<>();
		for (int row : table.getSelectedRows()) {
			selected.add(rowObject.apply(row));
		}
		return selected;
	}

	void execute(Command command) {
		domain.getCommandStack().execute(command);
	}

	static void item(JMenu menu, String text, int key, Runnable action) {
		menu.add(new AbstractAction(text) {
			{
				putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(key, key == KeyEvent.VK_DELETE ? 0 : InputEvent.CTRL_DOWN_MASK));
			}

			public void actionPerformed(ActionEvent e) {
				action.run();
			}
		});
	}

	static void report(JFrame frame, IStatus status) {
		List<String> lines = new ArrayList<>();
		JobUtils.forEachStatus(status, s -> lines.add(s.getMessage()));
		JOptionPane.showMessageDialog(frame, status.isOK() ? "The model is valid." : String.join("\n", lines), "Validate",
				status.isOK() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
	}

	public static void main(String[] args) {
		EditPluginImpl.ensureInitialized();
		EditExtensionPluginImpl.ensureInitialized();
		SwingUtilities.invokeLater(() -> new Example().show());
	}
}
