/*
 * Structure transferable that exports the molecule with the format string "name:t" and adds the
 * chemical/x-iupac-name flavor, registered both ways under the native name "MolName". The format
 * is set before the try, so it holds even if the flavor cannot be built.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class TraditionalNameTransferable extends StructureTransferable {
    
    public TraditionalNameTransferable() {
        format = "name:t";
        try {
            extraFlavor = new DataFlavor("chemical/x-iupac-name");
        } catch (ClassNotFoundException e) {}
    }
    
    public void registerNativeNames() {
        SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
        map.addUnencodedNativeForFlavor(extraFlavor, "MolName");
        map.addFlavorForUnencodedNative("MolName", extraFlavor);
    }
}
