package editor.provider;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import net.dalvavo.emf.edit.ClippedFragment;

import org.eclipse.emf.common.command.StrictCompoundCommand;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.command.PasteFromClipboardCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Pastes elements from an XMI resource on the system clipboard when one is present; otherwise it
 * uses the domain clipboard as usual.
 */
public class XmiClipboardPasteCommand extends PasteFromClipboardCommand {

    private static final Logger logger = LoggerFactory.getLogger(XmiClipboardPasteCommand.class);

    private static Marker clipboardMarker = MarkerFactory.getMarker("clipboard");
    
    protected Resource clipboardResource;

    protected Collection<Object> savedClipboard;

    protected Collection<Object> fragmentObjects;


    public XmiClipboardPasteCommand(EditingDomain domain, Object owner, Object feature, int index,
            boolean copyIDs) {
        super(domain, owner, feature, index, copyIDs);
    }

    public XmiClipboardPasteCommand(EditingDomain domain, Object owner, Object feature, int index) {
        this(domain, owner, feature, index, true /* copyIDs */);
    }

    
    @Override
    protected boolean prepare() {
        // Reading the clipboard loads clipboardResource, which stays loaded until doExecute or
        // doDispose releases it.
        fragmentObjects = getClipboardContents();
        if (fragmentObjects == null) {
            // delegate to super's clipboard
            return super.prepare();
        } else {
            savedClipboard = domain.getClipboard();
            // The fragment is placed on the domain clipboard only while super.prepare builds its
            // command, and the previous clipboard is restored even if prepare throws.
            domain.setClipboard(fragmentObjects);
            try {
                return super.prepare();
            } finally {
                domain.setClipboard(savedClipboard);
            }
        }
    }


    /**
     * Delegates to super to execute the paste command. If the contents come from the system clipboard, puts them
     * on the domain clipboard and prepends a command for them. Releases the clipboard resource afterwards.
     */
    @Override
    public void doExecute() {
        logger.trace(clipboardMarker, "doExecute()");
        if (fragmentObjects != null) {
            // The fragment objects become the domain clipboard for execution; doUndo restores the
            // saved clipboard.
            domain.setClipboard(fragmentObjects);
            StrictCompoundCommand compoundCommand = new StrictCompoundCommand();
            compoundCommand.append(
                    new ResolveCopyCommand(domain, null, fragmentObjects));
            // The clipboard command is put ahead of the paste command in a strict compound, so the
            // paste runs only after it.
            compoundCommand.append(command);
            command = compoundCommand;
        }
        super.doExecute();
        // The resource is unloaded after the paste, so later paste or redo works with the
        // already-copied objects.
        releaseResource();
    }


    @Override
    public void doUndo() {
        super.doUndo();
        if (fragmentObjects != null) {
            domain.setClipboard(savedClipboard);
        }
    }


    @Override
    public void doRedo() {
        if (fragmentObjects != null) {
            domain.setClipboard(fragmentObjects);
        }
        super.doRedo();
    }


    @Override
    public void doDispose() {
        fragmentObjects = null;
        savedClipboard = null;
        releaseResource();
        super.doDispose();
    }

    

    /**
     * Retrieve the contents from the system clipboard.
     *
     * @return the contents or {@code null}
     */
    protected Collection<Object> getClipboardContents() {
        ClippedFragment clippedFragment = getClippedFragment();
        if (clippedFragment != null) {
            return getFragmentContents(clippedFragment);
        } else {
            return null;
        }
    }

    
    /**
     * Retrieves a clipped fragment from the system clipboard.
     *
     * @return the fragment or {@code null}
     */
    protected ClippedFragment getClippedFragment() {
        // The resource is loaded once and reused until it is released.
        if (clipboardResource == null) {
            clipboardResource = loadSystemClipboardResource();
            if (clipboardResource == null) {
                return null;
            }
        }
        return CommandDispatch.findFragmentInResource(clipboardResource);
    }

    
    /**
     * Retrieves the contents of the {@link ClippedFragment fragment}.
     *
     * @param clippedFragment
     *            the clipped fragment
     * @return the contents
     */
    protected Collection<Object> getFragmentContents(ClippedFragment clippedFragment) {
        return new ArrayList<>(clippedFragment.getElementList());
    }
    
    
    /**
     * Releases the resource, through its resource set if it has one.
     */
    protected void releaseResource() {
        if (clipboardResource != null) {
            ResourceSet resourceSet = clipboardResource.getResourceSet();
            if (resourceSet != null) {
                // Unloads the entire resource set, including any resources it pulled in, not just
                // this one.
                ResourceSetUtil.unloadAll(resourceSet);
            } else {
                clipboardResource.unload();
            }
            clipboardResource = null;
        }
    }
    
    
    /**
     * Attempts to reconstruct an XMI resource from the {@link CopyToSystemClipboardCommand#systemClipboard} (OS clipboard).
     *
     * @return a resource or {@code null} if the clipboard is inaccessible, or does not contain an XMI resource
     */
    protected Resource loadSystemClipboardResource() {
        Clipboard clipboard = CopyToSystemClipboardCommand.systemClipboard;
        if (clipboard != null) {
            logger.debug(clipboardMarker, "Retrieving XMI resource from system clipboard");
            Transferable contents;
            try {
                // AWT throws IllegalStateException while another application holds the clipboard;
                // this is treated as "no XMI content".
                contents = clipboard.getContents(this);
            } catch (IllegalStateException ex) {
                logger.info(clipboardMarker, "System clipboard is busy", ex);
                return null;
            }
            if (contents != null) {
                try {
                    Object data = readTransferable(contents);
                    if (data instanceof Resource) {
                        return (Resource) data;
                    }
                } catch (IOException ex) {
                    logger.info(clipboardMarker, "Failed to retrieve clipboard data", ex);
                    return null;
                }
                logger.debug(clipboardMarker, "System clipboard doesn't contain XMI resource");
            } else {
                logger.debug(clipboardMarker, "System clipboard is empty");
            }
        }
        return null;
    }

    
    /**
     * Retrieves data of a supported data flavor from a {@code transferable} object.
     * Currently, only {@link XmiDataFlavors#XMI_FLAVOR} is supported.
     *
     * @param transferable
     *            the transferable (where to get the data from)
     * @return the data or {@code null} if the transferable doesn't provide any of the supported data flavors
     * @throws IOException
     *             if the data cannot be read
     */
    protected Object readTransferable(Transferable transferable) throws IOException {
        try {
            if (transferable.isDataFlavorSupported(XmiDataFlavors.XMI_FLAVOR)) {
                Object data = transferable.getTransferData(XmiDataFlavors.XMI_FLAVOR);
                if (data instanceof InputStream) {
                    // The stream is closed after loading, even if load throws.
                    try (InputStream input = (InputStream) data) {
                        Resource resource = createResource();
                        resource.load(input, null);
                        return resource;
                    }
                }
            }
            return null;
        } catch (UnsupportedFlavorException ex) {
            // can't happen: isDataFlavorSupported() was checked before
            throw new AssertionError(ex.getMessage(), ex);
        }
    }

    
    /**
     * Creates the resource that the clipboard data is loaded into.
     *
     * @return the new resource
     */
    protected Resource createResource() {
        return ResourceFactory.createResource();
    }

}
