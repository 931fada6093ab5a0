/*
 * Adapts a Jakarta Activation DataHandler, built from an object and a MIME type, to the AWT
 * Transferable contract. Outgoing flavors are made by turning each ActivationDataFlavor of the
 * handler into an AWT DataFlavor. Incoming flavor queries and data requests go the other way: the
 * requested DataFlavor is turned back into an ActivationDataFlavor before the handler is asked.
 */
package editor.provider;

import jakarta.activation.ActivationDataFlavor;
import jakarta.activation.DataHandler;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataHandlerTransferable implements Transferable {
	private static final Logger logger = LoggerFactory.getLogger(DataHandlerTransferable.class);
	private final DataHandler dataHandler;
	
	public DataHandlerTransferable(Object object, String type) {
		// The handler is fixed at construction, and every flavor or data request is answered by
		// it.
		this.dataHandler = new DataHandler(object, type);
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		ActivationDataFlavor[] flavors = dataHandler.getTransferDataFlavors();
		List<DataFlavor> dataFlavors = new ArrayList<>();
		// A ClassNotFoundException from any flavor stops the loop and is logged. The flavors
		// converted before it are still returned and the remaining ones are left out.
		try {
			for (ActivationDataFlavor dataFlavor : flavors) {
				dataFlavors.add(toDataFlavor(dataFlavor));
			}
		} catch (ClassNotFoundException e) {
			logger.error("error has occurred.", e);
		}
		return dataFlavors.toArray(new DataFlavor[0]);
	}
	
	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return dataHandler.isDataFlavorSupported(toActivationDataFlavor(flavor));
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		return dataHandler.getTransferData(toActivationDataFlavor(flavor));
	}
	
	private DataFlavor toDataFlavor(ActivationDataFlavor activationDataFlavor) throws ClassNotFoundException {
		// The class parameter, the last one winning, keeps the representation class; without it
		// DataFlavor would take InputStream.
		return new DataFlavor(activationDataFlavor.getMimeType()
				+ ";class=\"" + activationDataFlavor.getRepresentationClass().getName() + "\"",
				activationDataFlavor.getHumanPresentableName(),
				activationDataFlavor.getRepresentationClass().getClassLoader());
	}
	
	/**
	 * Reverse of toDataFlavor. It carries over the representation class, MIME type and presentable
	 * name, which the handler then uses for its support check and data lookup.
	 */
	private ActivationDataFlavor toActivationDataFlavor(DataFlavor dataFlavor) {
		return new ActivationDataFlavor(dataFlavor.getRepresentationClass(), 
				dataFlavor.getMimeType(), dataFlavor.getHumanPresentableName());
	}

}
