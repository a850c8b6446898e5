/*
 * Sets up the inherited image transferable for PostScript. The constructor sets the flavor and the
 * format string. Registration links that flavor to a native name both ways, and clipboard data
 * comes from the parent's graphics stream.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * Image transferable offered on the clipboard as PostScript under the native name "PS".
 */
public class PSTransferable extends ImageTransferable {
    
    public PSTransferable() {
        try {
            flavor = new DataFlavor("application/ps");
        } catch (ClassNotFoundException e) {}
        format = "ps";
    }
    
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
        map.addUnencodedNativeForFlavor(flavor, "PS");
        map.addFlavorForUnencodedNative("PS", flavor);
    }
    
    /**
     * The stream is built from the format string, so the flavor argument is ignored.
     */
    public Object getDataToClipboard(DataFlavor flv) {
        return createGraphicsStream(format);
    }
}
