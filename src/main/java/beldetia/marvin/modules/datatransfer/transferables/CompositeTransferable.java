/*
 * Merges several Transferable objects into one, asking the children in the order they were added.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CompositeTransferable<T extends Transferable> implements Transferable {

	protected List<T> transferables = new ArrayList<T>();

	public void add(T t) {
		transferables.add(t);
	}

//FRAMEWORK METHODS

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// The first child that supports the flavor answers, and later children are never asked;
		// null comes back when no child supports it.
		for (Transferable t : transferables) {
			if(t.isDataFlavorSupported(flavor)) {
				return t.getTransferData(flavor);
			}
		}
		return null;
	}

	public DataFlavor[] getTransferDataFlavors() {
		List<DataFlavor> ret = new ArrayList<DataFlavor>();
		DataFlavor[] temp = null;
		for(int i=0;i<transferables.size();i++) {
			temp = transferables.get(i).getTransferDataFlavors();
			for (DataFlavor f : temp) {
				// Duplicates are dropped by DataFlavor.equals, so each flavor appears once, at the
				// position of the child that first offered it.
				if (!ret.contains(f)) ret.add(f);
			}
		}
		temp = new DataFlavor[ret.size()];
		return ret.toArray(temp);
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (Transferable t : transferables) if(t.isDataFlavorSupported(flavor)) return(true);

		return(false);
	}

}
