/*
 * Combines the default set of MTransferable objects, taken from the Transferables singleton, into
 * one object that answers for all of them. Each setter passes its value on to every child, so the
 * molecule, properties and source transfer set here reach every format. Flavor lookups go to the
 * first child that supports the flavor, and the combined flavor list filters string and image
 * flavors by platform.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.modules.datatransfer.MTransferable;
import beldetia.marvin.modules.datatransfer.Transferables;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DefaultTransferable extends CompositeTransferable<MTransferable> implements MTransferable {

	public DefaultTransferable() {
		// Replaces the empty list made by the superclass field initializer with the default list
		// from Transferables.
		transferables = Transferables.getInstance().getDefaultTransferables();
	}

	@Override
	public boolean isInputAvailable() {
		// Reports no input regardless of what the children would report.
		return false;
	}

	public void registerNativeNames() { for (MTransferable t : transferables) {	t.registerNativeNames(); }}

	public void setMolecule(Molecule mol) {
		for (MTransferable t : transferables) { t.setMolecule(mol); }
	}

	public void setProperties(Properties props) {
		for (MTransferable t : transferables) { t.setProperties(props); }
	}

	public void setTransfer(Transferable transfer) {
		for (MTransferable t : transferables) {	t.setTransfer(transfer); }
	}

//FRAMEWORK METHODS

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		for(MTransferable t : transferables) {
			if(t.isDataFlavorSupported(flavor)) return(t.getTransferData(flavor));
		}
		return(null);
	}

	public DataFlavor[] getTransferDataFlavors() {
		List<DataFlavor> ret = new ArrayList<DataFlavor>();
		DataFlavor[] temp = null;
		for(int i=0;i<transferables.size();i++) {
			temp = transferables.get(i).getTransferDataFlavors();
			for (DataFlavor f : temp) {
				// string and image flavors are offered only once, and only without OLE support and outside Mac OS
				if(
					(!DataFlavor.stringFlavor.equals(f) && !DataFlavor.imageFlavor.equals(f)) ||
					(!Transferables.getInstance().isOLESupported() &&
					!Environment.MACOS &&
					!ret.contains(f))
				) ret.add(f);
			}
		}
		// Flavors other than string and image are added once per child that offers them, so the
		// same flavor may appear more than once in the result.
		return(ret.toArray(temp));
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (MTransferable t : transferables) if(t.isDataFlavorSupported(flavor)) return(true);
		return(false);
	}

}
