package beldetia.marvin.io;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MMoleculeProp;

import java.io.IOException;

/**
 * Utility methods for molecular data I/O.
 *
*/
public class MPropHandlerUtil implements MPropHandlerIface
{
    /**
     * convert property value to string
    */
    public String convertToString(MProp p, String fmt)
    {
        // Every method delegates to the static MPropHandler counterpart so this class can serve as
        // an MPropHandlerIface implementation.
        return MPropHandler.convertToString(p, fmt);
	}

    /**
     * convert property value to string
    */
    public String convertToString(MPropertyContainer p, String key)
    {
        return MPropHandler.convertToString(p, key);
    }

    /**
     * convert property value to string; flags are ignored
     */
    public String convertToString(MProp p, String fmt, int flags)
    {
        // The flags value is dropped, so the output always equals the two-argument form.
        return MPropHandler.convertToString(p, fmt);
    }

    /**
     * Create MMoleculeProp by parsing an MRV string.
     */
    public MMoleculeProp createMMoleculeProp(String sval)
    throws IOException
    {
        return MPropHandler.createMMoleculeProp(sval);
    }
    
    public Molecule parseMolecule(String sval)
    throws IOException
    {
        return MPropHandler.parseMolecule(sval);
    }
}
