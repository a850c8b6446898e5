package beldetia.marvin.modules.datatransfer;

import beldetia.struc.Molecule;

import java.awt.datatransfer.Transferable;
import java.util.Properties;

/**
 * The implementations of this interface can be used to construct
 * transferable objects for the system or internal clipboards.
 *
 * @see MarvinTransferable
 *
 * @marvin.alias Transferable
 */
public interface MTransferable extends Transferable {

    /**
     * Undefined clipboard operation.
     */
    public static final int CLIPBOARD_OPERATION_UNDEFINED = 0;

    /**
     * Data transfer takes place from the module toward a Java method (e.g. getData).
     */
    public static final int CLIPBOARD_OPERATION_PUT = 1;

    /**
     * Data transfer takes place from an unknown class to the transferable object (e.g. setData)
     */
    public static final int CLIPBOARD_OPERATION_GET = 2;
    
    /**
     * Sets the molecule for internal Clipboard operations.
     * 
     * @param mol the molecule whose data will be together with this object
     */
    void setMolecule(Molecule mol);

    /**
     * Sets properties for the type.
     * 
     * @see beldetia.formats.MolExporter#exportToFormat
     */
    void setProperties(Properties props);

    /**
     * Currently, the default implementation do nothing.
     */
    void registerNativeNames();

    /**
     * Flavor can request molecular information.
     * 
     * @return true if transfer data is available
     */
    boolean isInputAvailable();
    
    /**
     * For internal operations, other java component can request 
     * data of this object, for example read methods. 
     * 
     * @param transfer transfer object
     */
    void setTransfer(Transferable transfer);

}
