/*
 * Base Swing transfer handler that turns drag-and-drop into EMF commands run on an editing
 * domain's command stack. Subclasses supply the dragged items and build the drop command.
 * canImport builds that command only to test canExecute and then disposes it, while importData
 * builds it again and executes it. Exported items travel as an Object[] under a JVM-local flavor,
 * and readTransferData reads them back as a list.
 */
package editor.provider;

import jakarta.activation.ActivationDataFlavor;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.edit.command.DragAndDropCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

public abstract class EditingTransferHandler extends TransferHandler {
	private static final long serialVersionUID = 1L;

	/**
	 * JVM-local reference flavor for an Object[]. createTransferable exports under its MIME type,
	 * and readers rebuild a DataFlavor from the same type, name and class loader to read it back.
	 */
	protected static final ActivationDataFlavor localObjectFlavor = new ActivationDataFlavor(Object[].class,
			"application/x-java-jvm-local-objectref;class=\"[Ljava.lang.Object;\"", "LocalObject");
	protected final EditingDomain editingDomain;

	public EditingTransferHandler(EditingDomain domain) {
		this.editingDomain = Objects.requireNonNull(domain, "domain");
	}

	@Override
	public boolean canImport(TransferSupport support) {
		Command command = this.createCommand(support);
		// The command serves only as a test here and is disposed at once, since Swing may ask
		// canImport repeatedly during a drag.
		boolean executable = command.canExecute();
		command.dispose();
		return executable;
	}

	@Override
	public boolean importData(TransferSupport support) {
		Command command = this.createCommand(support);
		if (!command.canExecute()) {
			// A refused command is disposed here, while an executable one is handed to the command
			// stack instead.
			command.dispose();
			return false;
		}
		this.executeCommand(command);
		return true;
	}

	@Override
	protected Transferable createTransferable(JComponent component) {
		Object[] items = this.getTransferItems(component).toArray();
		return new DataHandlerTransferable(items, localObjectFlavor.getMimeType());
	}

	protected abstract Collection<?> getTransferItems(JComponent component);

	protected abstract Command createCommand(TransferSupport support);

	protected void executeCommand(Command command) {
		// Going through the domain's command stack makes the drop undoable like any other edit.
		this.editingDomain.getCommandStack().execute(command);
	}

	protected Collection<?> readTransferData(TransferSupport support) {
		try {
			Transferable transferable = support.getTransferable();
			String mimeType = localObjectFlavor.getMimeType();
			String name = localObjectFlavor.getHumanPresentableName();
			ClassLoader loader = localObjectFlavor.getRepresentationClass().getClassLoader();
			Object data = transferable.getTransferData(new DataFlavor(mimeType, name, loader));
			// The transferred array is exposed as an unmodifiable list view.
			return Collections.unmodifiableList(Arrays.asList((Object[]) data));
		} catch (UnsupportedFlavorException | IOException | ClassNotFoundException ignore) {
			// Any failure to read the flavor gives an empty collection rather than an exception,
			// so createCommand receives no items.
			return Collections.emptyList();
		}
	}

	// Swing の COPY/MOVE/LINK を DragAndDropCommand の操作値 (1/2/4) に変換
	protected int convertActions(int dndActions) {
		// Example: Swing COPY_OR_MOVE sets both the COPY and MOVE bits, giving DROP_COPY |
		// DROP_MOVE, and NONE gives 0.
		int result = 0;
		if ((dndActions & COPY) != 0) {
			result |= DragAndDropCommand.DROP_COPY;
		}
		if ((dndActions & MOVE) != 0) {
			result |= DragAndDropCommand.DROP_MOVE;
		}
		if ((dndActions & LINK) != 0) {
			result |= DragAndDropCommand.DROP_LINK;
		}
		return result;
	}
}
