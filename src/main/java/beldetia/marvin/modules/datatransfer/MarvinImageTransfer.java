/*
 * Wraps one image as a clipboard Transferable that offers only the image flavor, and hands back
 * the stored image itself when that flavor is asked for.
 */
package beldetia.marvin.modules.datatransfer;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Transferable of an image, for putting pictures to the clipboard.
 */
public class MarvinImageTransfer implements Transferable {
    private final Image image;

    public MarvinImageTransfer(Image img) {
        image = img;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {DataFlavor.imageFlavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.imageFlavor.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // Any other flavor, null included, is refused with the exception the Transferable contract
        // uses for unsupported flavors.
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return image;
    }
}
