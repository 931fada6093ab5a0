/*
 * Tests the Swing tree, table and tree-table viewers that the builders make over an EMF editing
 * domain, using the inherited fixture of a package that holds one class. Most tests build a viewer
 * and change the model through commands with execute(). They then read back labels, row counts,
 * recorded tree events, drag data or clipboard text. The static helpers make a text column, render
 * a table cell, send a selection through a transfer handler and back, and log tree model events.
 * Further tests cover the list model's diffing, the builders' argument checks, an object
 * transferable and a tree cell editor that writes back to the model.
 */
package editor.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;

import java.awt.EventQueue;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.DefaultCellEditor;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;

import editor.provider.RendererInstaller.RendererExtension;
import editor.provider.TableColumns.Column;
import net.dalvavo.jomt.jview.TreeTable;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.junit.jupiter.api.Test;

/**
 * J6-J8: tree, table and tree-table viewers over the model, as the builders make them.
 */
class ViewersTest extends EcoreModel {

	/** Runs the command on the domain, then lets the viewer updates it posted run. */
	void execute(Command command) throws Exception {
		// Waiting on an empty task lets every update queued earlier on the event thread run first,
		// because the queue runs tasks in order. Without it, the assertions could read viewers
		// that are not yet updated. invokeAndWait throws when it is called on the event thread
		// itself.
		domain.getCommandStack().execute(command);
		EventQueue.invokeAndWait(() -> {
		});
	}

	void addClass(String name) throws Exception {
		// Adding the class through an AddCommand goes through the command stack, so the viewers
		// get the model notifications.
		execute(AddCommand.create(domain, ePackage, EcorePackage.Literals.EPACKAGE__ECLASSIFIERS, newClass(name)));
	}

	/**
	 * A column with a fixed header and String cells, whose value and text are both the function
	 * applied to the row, cast to EObject.
	 */
	static Column column(String header, Function<EObject, String> text) {
		return new Column() {
			@Override
			public Object getHeader(ColumnTableModel model) {
				return header;
			}

			@Override
			public Class<?> getColumnClass(ColumnTableModel model) {
				return String.class;
			}

			@Override
			public Object getValue(ViewerContentSource contentSource, Object row) {
				return text.apply((EObject) row);
			}

			@Override
			public String getText(ViewerContentSource contentSource, Object row) {
				return text.apply((EObject) row);
			}
		};
	}

	static String cellText(JTable table, int row, int column) {
		// prepareRenderer takes view indices, so after sorting this reads the row as shown on
		// screen; the cast assumes the renderer is a JLabel.
		return ((JLabel) table.prepareRenderer(table.getCellRenderer(row, column), row, column)).getText();
	}

	/** What a drag of the component's selection carries, read back through the handler. */
	static List<?> drag(EditingTransferHandler handler, JComponent component) {
		// Builds the transferable from the component's current selection and reads it back through
		// a TransferSupport, the same route a drop takes.
		return List.copyOf(handler.readTransferData(new TransferHandler.TransferSupport(component, handler.createTransferable(component))));
	}

	/** Records each event of the model as its kind and the name of its first child. */
	static List<String> record(TreeModel model) {
		List<String> events = new ArrayList<>();
		model.addTreeModelListener(new TreeModelListener() {
			void add(String kind, TreeModelEvent e) {
				Object[] children = e.getChildren();
				// Events without children are recorded as the kind followed by a space, and the
				// cast assumes each child is a named element.
				events.add(kind + " " + (children == null || children.length == 0 ? "" : ((ENamedElement) children[0]).getName()));
			}

			public void treeNodesChanged(TreeModelEvent e) {
				add("changed", e);
			}

			public void treeNodesInserted(TreeModelEvent e) {
				add("inserted", e);
			}

			public void treeNodesRemoved(TreeModelEvent e) {
				add("removed", e);
			}

			public void treeStructureChanged(TreeModelEvent e) {
				add("structure", e);
			}
		});
		return events;
	}

	@Test
	void treeShowsLabelsAndFollowsModelChanges() throws Exception {
		JTree tree = TreeAdapterFactoryBuilder.create(domain).setModelValue(ePackage).buildTree();
		TreeModel model = tree.getModel();
		List<String> events = record(model);
		assertEquals(ePackage, model.getRoot());
		assertEquals(eClass, model.getChild(ePackage, 0));
		// Renders the class as a leaf on row 1 to check the label that the adapter factory gives
		// it.
		JLabel label = (JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, eClass, false, false, true, 1, false);
		assertEquals("Item", label.getText());

		execute(SetCommand.create(domain, eClass, EcorePackage.Literals.ENAMED_ELEMENT__NAME, "Thing"));
		addClass("Other");
		// The rename is checked as the first event, but the insertion is only checked to occur
		// somewhere, since other events may come before it.
		assertEquals("changed Thing", events.get(0));
		assertTrue(events.contains("inserted Other"));
		assertEquals(2, model.getChildCount(ePackage));
		tree.setSelectionRow(0);
		// Row 0 is the root package, so dragging the selection carries exactly that package.
		assertEquals(List.of(ePackage), drag(new TreeTransferHandler(domain), tree));

		// Once the tree is disposed, its model no longer forwards model changes, so adding a class
		// afterwards records nothing.
		TreeAdapterFactoryBuilder.disposeTree(tree);
		events.clear();
		addClass("Late");
		assertEquals(List.of(), events);
	}

	@Test
	void tableShowsColumnsSortsAndFollowsModelChanges() throws Exception {
		JTable table = TableAdapterFactoryBuilder.create(domain)
				.addInstaller(column("Name", o -> ((ENamedElement) o).getName()))
				.addInstaller(column("Kind", o -> o.eClass().getName()))
				.setModelValue(ePackage).buildTable();
		assertEquals("Name", table.getColumnName(0));
		// There is one row for the package's single class, and its Kind column shows "EClass".
		assertEquals(1, table.getRowCount());
		assertEquals("EClass", cellText(table, 0, 1));

		addClass("Alpha");
		assertEquals(2, table.getRowCount());
		// The first toggle sorts the Name column ascending, so "Alpha" comes before "Item".
		table.getRowSorter().toggleSortOrder(0);
		assertEquals("Alpha", cellText(table, 0, 0));
		assertEquals("Item", cellText(table, 1, 0));
		table.setRowSelectionInterval(0, 0);
		// Dragging after sorting carries the object on the selected view row, which is Alpha.
		assertEquals("Alpha", ((ENamedElement) drag(new TableTransferHandler(domain), table).get(0)).getName());
	}

	@Test
	void treeTableShowsColumnsAndCopiesSelectedCellsAsText() throws Exception {
		TreeTable treeTable = ComponentAdapterFactoryBuilder.create(domain)
				.addInstaller(new RendererExtension("Element"))
				.addInstaller(column("Kind", o -> o.eClass().getName()))
				.setModelValue(ePackage).buildTreeTable();
		// Expanding the root shows the package and its one class as 2 rows.
		treeTable.getTree().expandRow(0);
		assertEquals("Element", treeTable.getColumnName(0));
		assertEquals(2, treeTable.getRowCount());

		addClass("Other");
		assertEquals(3, treeTable.getRowCount());
		treeTable.selectAll();
		Clipboard clipboard = new Clipboard("test");
		treeTable.getTransferHandler().exportToClipboard(treeTable, clipboard, TransferHandler.COPY);
		String n = System.lineSeparator();
		// The copy writes each selected row's cells joined by tabs, and the rows joined by the
		// platform line separator with none at the end.
		assertEquals("p\tEPackage" + n + "Item\tEClass" + n + "Other\tEClass", clipboard.getData(DataFlavor.stringFlavor));

		// The tree-table's adapter factory is the same instance as the editing domain's.
		assertSame(AdapterUtil.adapterFactoryOf(domain), TreeTableBuilder.adapterFactoryOf(treeTable));
	}

	@Test
	void pathContentTreeShowsTargetsOfThePathAndFollowsChanges() throws Exception {
		EditingDomainContentProvider provider = new EditingDomainContentProvider(domain, AdapterUtil.adapterFactoryOf(domain));
		// With this path the package's children are the path's end targets, the classes' features,
		// and not the classes themselves.
		provider.addPath(ContentPath.builder().add(EcorePackage.Literals.EPACKAGE, EcorePackage.Literals.EPACKAGE__ECLASSIFIERS)
				.add(EcorePackage.Literals.ECLASS, EcorePackage.Literals.ECLASS__ESTRUCTURAL_FEATURES).build());
		TreeBuilder<?> builder = TreeBuilder.newBuilder(domain).setModelValue(ePackage);
		builder.setContentProvider(provider);
		TreeModel model = builder.buildTree().getModel();
		// The only class has no features yet, so the package shows no children.
		assertEquals(0, model.getChildCount(ePackage));

		EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
		attribute.setName("size");
		execute(AddCommand.create(domain, eClass, EcorePackage.Literals.ECLASS__ESTRUCTURAL_FEATURES, attribute));
		assertEquals(attribute, model.getChild(ePackage, 0));
		// The new attribute appears directly under the package, and the class on the path gets no
		// children of its own.
		assertEquals(0, model.getChildCount(eClass));
	}

	@Test
	void listModelFollowsAReorderedList() {
		List<String> list = new ArrayList<>(List.of("a", "b", "c", "d"));
		ObservableListModel<String> model = ObservableListModel.wrap(list);
		List<String> events = new ArrayList<>();
		model.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				events.add("+" + e.getIndex0() + ".." + e.getIndex1());
			}

			public void intervalRemoved(ListDataEvent e) {
				events.add("-" + e.getIndex0() + ".." + e.getIndex1());
			}

			public void contentsChanged(ListDataEvent e) {
				events.add("changed");
			}
		});
		// The model reads the wrapped list, so the direct changes below reach listeners only
		// through refresh().
		assertEquals(4, model.getSize());
		list.clear();
		list.addAll(List.of("b", "c", "a", "e"));
		model.refresh();
		// Trace of the diff from a b c d to b c a e: removing d at index 3 gives a b c, removing a
		// at 0 gives b c, and adding a and e at 2..3 gives b c a e.
		assertEquals(List.of("-3..3", "-0..0", "+2..3"), events);
		assertEquals(list, Lists.newArrayList(model.iterator()));
	}

	@Test
	void buildersNeedAnAdapterFactoryAndEditableTreesADefaultRenderer() {
		// Building without an editing domain fails because no adapter factory is known.
		assertThrows(IllegalStateException.class, () -> TreeBuilder.newBuilder().buildTree());
		TreeBuilder<?> builder = TreeBuilder.newBuilder(domain).setEditable(true)
				.setCellRenderer((tree, value, selected, expanded, leaf, row, focus) -> new JLabel());
		// An editable tree whose renderer is not a DefaultTreeCellRenderer is rejected when it is
		// built.
		assertThrows(IllegalArgumentException.class, builder::buildTree);
	}

	@Test
	void treeWithoutInputRefreshesAndDropsOnOrBetweenNodes() {
		TreeBuilder<?> builder = TreeAdapterFactoryBuilder.create(domain);
		builder.setTransferHandler(new TreeTransferHandler(domain));
		JTree tree = builder.buildTree();
		((ElementTreeModel) tree.getModel()).refresh();
		assertEquals(DropMode.ON_OR_INSERT, tree.getDropMode());
	}

	@Test
	void dragDataOfATypeWithoutClassComesBackUnderItsOwnFlavor() throws Exception {
		Object[] objects = { eClass };
		// The MIME type names no class, so the flavor is the transferable's own, and
		// getTransferData returns the very same array.
		DataHandlerTransferable transferable = new DataHandlerTransferable(objects, "application/x-java-jvm-local-objectref");
		DataFlavor flavor = transferable.getTransferDataFlavors()[0];
		assertTrue(transferable.isDataFlavorSupported(flavor));
		assertSame(objects, transferable.getTransferData(flavor));
	}

	@Test
	void treeCellEditorWritesBackThroughAGivenEditor() {
		AdapterFactory factory = new ItemProvidersTest.ClassProviderFactory();
		EClass person = newClass("Person");
		// The class is not in any resource, and the domain is built on the given factory with a
		// plain command stack.
		JTree tree = TreeBuilder.newBuilder(new AdapterFactoryEditingDomain(factory, new BasicCommandStack())).setModelValue(person).buildTree();
		JTextField field = new JTextField();
		PropertyTreeCellEditor editor = new PropertyTreeCellEditor(tree, new DefaultTreeCellRenderer(), new DefaultCellEditor(field), factory);
		tree.setSelectionRow(0);
		// Opening the editor fills the text field with the class's name. stopCellEditing then
		// writes the edited text back to the name, as the last check shows.
		editor.getTreeCellEditorComponent(tree, person, true, false, true, 0);
		assertEquals("Person", field.getText());
		field.setText("Human");
		editor.stopCellEditing();
		assertEquals("Human", person.getName());
	}
}
