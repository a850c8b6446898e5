/*
 * Image transferable for TIFF: it sets the image/tiff flavor and the "tiff" format and links that
 * flavor to the native clipboard name "TIFF" both ways. Producing the data is left to the
 * inherited image code.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class TiffTransferable extends ImageTransferable {
    
    public TiffTransferable() {
        try {
            flavor = new DataFlavor("image/tiff");
        } catch (ClassNotFoundException e) {}
        format = "tiff";
    }
    
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
        map.addUnencodedNativeForFlavor(flavor, "TIFF");
        map.addFlavorForUnencodedNative("TIFF", flavor);
    }
}
