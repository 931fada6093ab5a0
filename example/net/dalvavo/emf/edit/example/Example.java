/*
 * Builds a small EMF package of libraries, books and writers in code, fills one resource with a
 * sample library, and shows it in a Swing frame as a tree, a table and a tree table. All three
 * viewers share one transactional editing domain, whose composed adapter factory supplies the item
 * providers, and every edit runs on its command stack, so the Edit menu's actions work on
 * whichever tab is showing. Each tab stores a supplier of its selection at the same position as
 * its tab index. The fields depend on their declaration order: model before the classes, and the
 * classes before the features that compare their owner with library.
 */
package net.dalvavo.emf.edit.example;

import static org.eclipse.emf.ecore.EcorePackage.Literals.EBOOLEAN;
import static org.eclipse.emf.ecore.EcorePackage.Literals.EINT;
import static org.eclipse.emf.ecore.EcorePackage.Literals.ESTRING;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.tree.TreePath;

import editor.provider.ColumnTableModel;
import editor.provider.CopyToSystemClipboardCommand;
import editor.provider.CrossReferenceDeleteCommand;
import editor.provider.ExtendedModelElementItemProvider;
import editor.provider.JobUtils;
import editor.provider.RendererInstaller.RendererExtension;
import editor.provider.ResourceAdapterFactory;
import editor.provider.ResourceSetCommandListener;
import editor.provider.TableBuilder;
import editor.provider.TableColumns.EditableColumn;
import editor.provider.TableModelAdapter;
import editor.provider.TableTransferHandler;
import editor.provider.TreeBuilder;
import editor.provider.TreeTableBuilder;
import editor.provider.TreeTransferHandler;
import editor.provider.ValidationJob;
import editor.provider.ViewerContentSource;
import editor.provider.XmiClipboardPasteCommand;
import net.dalvavo.emf.edit.EditExtensionPluginImpl;
import net.dalvavo.emf.edit.EditPluginImpl;
import net.dalvavo.jomt.jview.TreeTable;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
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
 * Shows the library's viewers and commands on a small model of libraries, books and writers made in
 * code, doing what a calling program does. Needs a display.
 */
public class Example {
	/**
	 * Each class and feature below adds itself to this package as it is created, so this field
	 * must be initialized first.
	 */
	final EPackage model = EcoreFactory.eINSTANCE.createEPackage();
	final EClass library = eClass("Library"), book = eClass("Book"), writer = eClass("Writer");
	/**
	 * Each attribute is added to its owner in declaration order, so the first attribute of each
	 * class is name, title and name. getNameFeature and add rely on that first attribute.
	 */
	final EAttribute name = feature(library, "name", ESTRING), title = feature(book, "title", ESTRING),
			pages = feature(book, "pages", EINT), available = feature(book, "available", EBOOLEAN),
			writerName = feature(writer, "name", ESTRING);
	/**
	 * Because their owner is library, books and writers become many-valued containments. The
	 * author reference keeps the default single value and stays a cross reference.
	 */
	final EReference books = feature(library, "books", book), writers = feature(library, "writers", writer),
			author = feature(book, "author", writer);
	/**
	 * The editing domain is shared by every viewer and menu action. Its composed factory gives
	 * item providers for the resource and for the model's objects.
	 */
	final TransactionalEditingDomainImpl domain = new TransactionalEditingDomainImpl(new ComposedAdapterFactory(
			new AdapterFactory[] { new ResourceAdapterFactory(), new ElementItemProviderAdapterFactory() }), new ResourceSetImpl());
	final Resource resource = new XMIResourceImpl(URI.createURI("memory:/library.xmi"));
	final JTabbedPane tabs = new JTabbedPane();
	/**
	 * Holds one selection supplier per tab, in tab order. The selection method indexes it with the
	 * selected tab's index.
	 */
	final List<Supplier<List<Object>>> selections = new ArrayList<>();

	/** The caller's part: the item provider of the model's objects, as a generated provider is. */
	static class ElementItemProvider extends ExtendedModelElementItemProvider implements IEditingDomainItemProvider,
			IStructuredItemContentProvider, ITreeItemContentProvider, IItemLabelProvider, IItemPropertySource {
		ElementItemProvider(AdapterFactory factory) {
			super(factory);
		}

		/**
		 * Builds the descriptors once and caches them in itemPropertyDescriptors for this
		 * provider. The super call makes the list, then one settable descriptor is added per
		 * non-containment feature, labelled by the feature's name. For a book that gives title,
		 * pages, available and author; for the library it gives only name.
		 */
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
			// The children are the values of every containment. The library has books and writers;
			// books and writers have none, so they show as leaves.
			return ((EObject) object).eClass().getEAllContainments();
		}

		/**
		 * Updates the cached children before firing, so viewers read the new children. A
		 * containment change asks for a content refresh; any other change asks only for a label
		 * update. Setting a book's pages relabels the book, while adding a book refreshes the
		 * library's children.
		 */
		@Override
		public void notifyChanged(Notification notification) {
			updateChildren(notification);
			boolean children = notification.getFeature() instanceof EReference r && r.isContainment();
			fireNotifyChanged(new ViewerNotification(notification, notification.getNotifier(), children, !children));
			super.notifyChanged(notification);
		}

		@Override
		protected EStructuralFeature getNameFeature() {
			// Reads the class of the adapted target, not the argument passed in. A class with no
			// attributes would throw here.
			return ((EObject) target).eClass().getEAllAttributes().get(0);
		}

		@Override
		public String getText(Object object) {
			// String.valueOf turns an unset value into the text null.
			return String.valueOf(((EObject) object).eGet(getNameFeature()));
		}

		@Override
		public Object getImage(Object object) {
			return getResourceLocator().getImage("full/obj16/Item");
		}
	}

	/** Gives the model's objects their item provider, for EMF's types and the library's own. */
	class ElementItemProviderAdapterFactory extends ReflectiveItemProviderAdapterFactory {
		@Override
		public boolean isFactoryForType(Object type) {
			// isAssignableFrom accepts every interface and superclass of ElementItemProvider. For
			// example, asking for ITreeItemContentProvider.class finds this factory.
			return super.isFactoryForType(type) || type instanceof Class<?> c && c.isAssignableFrom(ElementItemProvider.class);
		}

		@Override
		public Adapter createAdapter(Notifier target) {
			// Objects of this example's package get their own provider instance. Objects of any
			// other package fall back to the reflective provider.
			return ((EObject) target).eClass().getEPackage() == model ? new ElementItemProvider(this) : super.createAdapter(target);
		}
	}

	/** A column of an attribute of the rows that have it, edited through a set command; an emptied cell sets no value. */
	record AttributeColumn(TransactionalEditingDomainImpl domain, EAttribute attribute) implements EditableColumn {
		public Object getHeader(ColumnTableModel tableModel) {
			return attribute.getName();
		}

		/**
		 * Values are edited as text; setValue converts the text back to the attribute's type.
		 */
		public Class<?> getColumnClass(ColumnTableModel tableModel) {
			return String.class;
		}

		public Object getValue(ViewerContentSource contentSource, Object row) {
			// A row whose class lacks the attribute gives null. For example, a writer row in the
			// pages column.
			return row instanceof EObject o && o.eClass().getEAllAttributes().contains(attribute) ? o.eGet(attribute) : null;
		}

		public String getText(ViewerContentSource contentSource, Object row) {
			Object value = getValue(contentSource, row);
			return value == null ? "" : value.toString();
		}

		public void setValue(ViewerContentSource contentSource, Object row, Object value) {
			// The value must be a String, or the cast throws. Typing 500 in Emma's pages cell
			// converts it to the Integer 500.
			Object converted = EcoreUtil.createFromString(attribute.getEAttributeType(), "".equals(value) ? null : (String) value);
			// Running the set through the command stack makes the edit undoable: after the example
			// above, Undo restores 474.
			domain.getCommandStack().execute(SetCommand.create(domain, row, attribute, converted));
		}
	}

	/**
	 * Called from field initializers, so it needs model to be set already.
	 */
	EClass eClass(String className) {
		EClass c = EcoreFactory.eINSTANCE.createEClass();
		c.setName(className);
		model.getEClassifiers().add(c);
		return c;
	}

	/** An attribute of a data type, or a reference to a class: the library contains, a book refers. */
	@SuppressWarnings("unchecked")
	<F extends EStructuralFeature> F feature(EClass owner, String featureName, EClassifier type) {
		// A class type makes a reference, while a data type such as ESTRING or EINT makes an
		// attribute.
		EStructuralFeature f = type instanceof EClass ? EcoreFactory.eINSTANCE.createEReference() : EcoreFactory.eINSTANCE.createEAttribute();
		f.setName(featureName);
		f.setEType(type);
		if (f instanceof EReference r && owner == library) {
			r.setContainment(true);
			r.setResolveProxies(false); // as a generated model's containments: a pasted object joins the resource
			// An upper bound of -1 means unbounded, so the feature is a list.
			r.setUpperBound(-1);
		}
		owner.getEStructuralFeatures().add(f);
		// The caller's declared type must match the kind made above, or the assignment fails with
		// a ClassCastException.
		return (F) f;
	}

	@SuppressWarnings("unchecked")
	EObject add(EObject owner, EReference feature, String text) {
		EObject o = EcoreUtil.create((EClass) feature.getEType());
		o.eSet(o.eClass().getEAllAttributes().get(0), text);
		((List<EObject>) owner.eGet(feature)).add(o);
		return o;
	}

	Example() {
		model.setName("library");
		model.setNsPrefix("library");
		model.setNsURI("http://example/library");
		title.setLowerBound(1); // a book without a title fails validation
		EPackage.Registry.INSTANCE.put(model.getNsURI(), model); // pasting from the system clipboard reads it
		// The sample is built directly on the objects, outside any command, so it is not on the
		// undo stack.
		EObject root = EcoreUtil.create(library);
		root.eSet(name, "City library");
		EObject austen = add(root, writers, "Jane Austen");
		add(root, writers, "Leo Tolstoy");
		EObject emma = add(root, books, "Emma");
		emma.eSet(pages, 474);
		emma.eSet(author, austen);
		add(root, books, "War and Peace").eSet(available, true);
		// The root goes into the resource before the resource joins the domain's resource set.
		resource.getContents().add(root);
		domain.getResourceSet().getResources().add(resource);
		domain.addResourceSetListener(new ResourceSetCommandListener());
	}

	void show() {
		// The tree is rooted at the resource, so the library shows as its single top node.
		TreeBuilder<?> treeBuilder = TreeBuilder.newBuilder(domain).setModelValue(resource).setEditable(true);
		treeBuilder.setTransferHandler(new TreeTransferHandler(domain));
		JTree tree = treeBuilder.buildTree();
		tab("Tree", tree, () -> selected(tree));
		// The table is rooted at the library, with title, pages and writer name columns. A row
		// without one of these attributes shows empty text through AttributeColumn.
		TableBuilder<?> tableBuilder = TableBuilder.newBuilder(domain).addInstaller(new AttributeColumn(domain, title))
				.addInstaller(new AttributeColumn(domain, pages)).addInstaller(new AttributeColumn(domain, writerName))
				.setModelValue(resource.getContents().get(0));
		tableBuilder.setTransferHandler(new TableTransferHandler(domain));
		JTable table = tableBuilder.buildTable();
		// View rows are converted to model rows first, because they differ once the rows are
		// sorted. The cast needs the built table's model to be a TableModelAdapter.
		tab("Table", table, () -> IntStream.of(table.getSelectedRows()).map(table::convertRowIndexToModel)
				.mapToObj(((TableModelAdapter) table.getModel())::getRowObject).toList());
		TreeTable treeTable = TreeTableBuilder.newBuilder(domain).addInstaller(new RendererExtension("Element"))
				.addInstaller(new AttributeColumn(domain, pages)).addInstaller(new AttributeColumn(domain, available))
				.setModelValue(resource).setEditable(true).buildTreeTable();
		// Each selected view row is mapped through the tree's path at that row to its last node.
		tab("Tree table", treeTable, () -> IntStream.of(treeTable.getSelectedRows())
				.mapToObj(row -> treeTable.getTree().getPathForRow(row).getLastPathComponent()).toList());

		JFrame frame = new JFrame("net.dalvavo.emf.edit example");
		JMenu edit = new JMenu("Edit");
		edit.add("Undo").addActionListener(e -> domain.getCommandStack().undo());
		edit.add("Redo").addActionListener(e -> domain.getCommandStack().redo());
		// Each action works on selection(), so with nothing selected it falls back to the library.
		edit.add("Copy").addActionListener(e -> domain.getCommandStack().execute(new CopyToSystemClipboardCommand(domain, selection())));
		// Pastes into the first selected object, passing no feature and NO_INDEX for the position.
		edit.add("Paste").addActionListener(e -> domain.getCommandStack()
				.execute(new XmiClipboardPasteCommand(domain, selection().get(0), null, CommandParameter.NO_INDEX)));
		edit.add("Delete").addActionListener(e -> domain.getCommandStack().execute(new CrossReferenceDeleteCommand(domain, selection())));
		// Validation runs as a background job over the resource's roots. The listener shows the
		// result when the job is done.
		edit.add("Validate").addActionListener(e -> {
			ValidationJob job = new ValidationJob(domain, "Validate", resource.getContents());
			job.addJobChangeListener(JobUtils.listenerOf(event -> report(frame, event.getResult()), true));
			job.schedule();
		});
		JMenuBar bar = new JMenuBar();
		bar.add(edit);
		frame.setJMenuBar(bar);
		frame.add(tabs);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setSize(640, 480);
		frame.setVisible(true);
	}

	/**
	 * The tab and its supplier are appended together, which keeps each supplier's position equal
	 * to its tab index.
	 */
	void tab(String tabTitle, JComponent viewer, Supplier<List<Object>> selection) {
		tabs.addTab(tabTitle, new JScrollPane(viewer));
		selections.add(selection);
	}

	/** The selection of the shown viewer, or the library when nothing is selected. */
	List<Object> selection() {
		// For example, Paste with nothing selected on the Table tab pastes into the library.
		List<Object> selected = selections.get(tabs.getSelectedIndex()).get();
		return selected.isEmpty() ? List.of(resource.getContents().get(0)) : selected;
	}

	static List<Object> selected(JTree tree) {
		// getSelectionPaths gives null, not an empty array, when nothing is selected.
		TreePath[] paths = tree.getSelectionPaths();
		return paths == null ? List.of() : Stream.of(paths).map(TreePath::getLastPathComponent).toList();
	}

	static void report(JFrame frame, IStatus status) {
		List<String> lines = new ArrayList<>();
		// forEachStatus visits the status and its children, so each message gets its own line.
		JobUtils.forEachStatus(status, s -> lines.add(s.getMessage()));
		JOptionPane.showMessageDialog(frame, status.isOK() ? "The model is valid." : String.join("\n", lines), "Validate",
				status.isOK() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
	}

	public static void main(String[] args) {
		// The plugins are initialized before any item provider asks for its resource locator.
		EditPluginImpl.ensureInitialized();
		EditExtensionPluginImpl.ensureInitialized();
		// The frame is built on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater(() -> new Example().show());
	}
}
