// Stand-in for the homology group conversions (groups stay pseudo atoms).
package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Conversions of homology groups. Homology groups are kept as pseudo atoms with their names as
 * aliases throughout, so there is nothing to convert back.
 */
public class HomologyConversionUtil {

    /** Homology groups are already in their atom form; the molecule is left as it is. */
    public static void deconvertHomologies(Molecule mol, boolean keepProperties) {
    }

    /**
     * Adds attachment points fixed+1..needed to the definition of a homology group, on its atoms
     * with implicit hydrogens (one point per atom while possible, in atom order).
     */
    public static void addRandomAttachmentPoints(Molecule def, int needed, String alias, int fixed) {
        // Numbering continues after the fixed points. For example, fixed 1 and needed 3 adds
        // points 2 and 3.
        int order = fixed + 1;
        // Each pass gives one more point to atoms with more than pass implicit hydrogens, so an
        // atom with two hydrogens can take two points. Fewer points are added if hydrogens run
        // out.
        for (int pass = 0; pass < needed && order <= needed; pass++) {
            for (int i = 0; i < def.getAtomCount() && order <= needed; i++) {
                MolAtom a = def.getAtom(i);
                if (a.getImplicitHcount() > pass) {
                    a.addRgroupAttachmentPoint(order++, 1);
                }
            }
        }
    }
}
