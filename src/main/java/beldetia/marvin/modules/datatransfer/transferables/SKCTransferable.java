/*
 * Structure transferable that adds an extra flavor, chemical/x-mdl-isis, exported in the "skc"
 * binary format and mapped both ways to the native name "MDLSK". Requests for that extra flavor
 * return a byte stream of the exported molecule. Plain text and other flavors are answered by the
 * parent.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolExporter;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.ByteArrayInputStream;
import java.io.IOException;

public class SKCTransferable extends StructureTransferable {
    
    public SKCTransferable() {
        try {
            extraFlavor = new DataFlavor("chemical/x-mdl-isis");
            // Format is set inside the try, so it keeps its inherited value if the flavor cannot
            // be built.
            format = "skc";
        } catch (ClassNotFoundException e) {}
    }
    
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
        map.addUnencodedNativeForFlavor(extraFlavor, "MDLSK");
        map.addFlavorForUnencodedNative("MDLSK", extraFlavor);
    }
    
    protected Object getDataToClipboard(DataFlavor flv) {
        if (flv.equals(DataFlavor.stringFlavor) || !isDataFlavorSupported(flv)) {
            return super.getDataToClipboard(flv);
        }
        byte[] ret;
        try {
            ret = MolExporter.exportToBinFormat(molecule, format);
        } catch (IOException e) {
            // An export failure yields an empty stream rather than an exception.
            ret = new byte[0];
        }
        return new ByteArrayInputStream(ret);
    }

}
