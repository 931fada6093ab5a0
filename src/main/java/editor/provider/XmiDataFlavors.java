package editor.provider;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Clipboard contents holding model objects as XMI; {@link #XMI_FLAVOR} gives the XMI as an input
 * stream.
 */
public class XmiDataFlavors implements Transferable, ClipboardOwner {

	/** XMI bytes, read as an InputStream. */
	public static final DataFlavor XMI_FLAVOR = new DataFlavor("application/xmi", "XMI");

	private final byte[] xmi;

	/** Saves copies of the objects, so the objects stay where they are. */
	public XmiDataFlavors(Collection<EObject> objects) throws IOException {
		Resource resource = ResourceFactory.createResource();
		// copyAll points references among the copied objects at the copies; the originals stay in
		// their own containers.
		resource.getContents().addAll(EcoreUtil.copyAll(objects));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Saved with default options; only the bytes are kept, and the resource is dropped.
		resource.save(out, null);
		xmi = out.toByteArray();
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// A new array on each call, so callers cannot change the supported flavors.
		return new DataFlavor[] { XMI_FLAVOR };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return XMI_FLAVOR.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		// A new stream on each call, so every reader starts at the first byte.
		return new ByteArrayInputStream(xmi);
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		// nothing to release
	}
}
