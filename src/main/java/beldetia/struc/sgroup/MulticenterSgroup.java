package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Map;

/**
 * Multicenter group: a set of atoms (e.g. a delocalized ring) represented by a central atom
 * (atomic number 137) that bonds of the molecule can attach to.
 */
public class MulticenterSgroup extends Sgroup {
    private static final long serialVersionUID = 1L;

    private MolAtom centralAtom;

    public MulticenterSgroup(Molecule parent) {
        super(parent, ST_MULTICENTER);
    }

    public MolAtom getCentralAtom() {
        return centralAtom;
    }

    public void setCentralAtom(MolAtom a) {
        centralAtom = a;
    }

    /** Creates the central atom at the center of the group atoms and adds it to the molecule. */
    public MolAtom addCentralAtom() {
        // The center is taken before the central atom exists, so that atom is not counted in it.
        DPoint3 c = getSgroupGraph().calcCenter();
        MolAtom a = new MolAtom(MolAtom.MULTICENTER, c.x, c.y, c.z);
        centralAtom = a;
        // Without a parent the atom is only recorded here. It is never added to the group's own
        // atoms.
        if (getParentMolecule() != null) {
            getParentMolecule().add(a);
        }
        return a;
    }

    /** Whether the central atom has a bond that is not a coordinate bond. */
    public boolean hasNonCoordinateBond() {
        if (centralAtom == null) {
            return false;
        }
        for (int i = 0; i < centralAtom.getBondCount(); i++) {
            // Any bond type other than COORDINATE counts; with no central atom the answer is
            // false.
            if (centralAtom.getBond(i).getType() != MolBond.COORDINATE) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Sgroup cloneSgroup(Molecule c, Map<MolAtom, MolAtom> amap) {
        MulticenterSgroup g = (MulticenterSgroup) super.cloneSgroup(c, amap);
        MolAtom a = map(centralAtom, amap);
        // An atom missing from amap keeps the original, which is then shared with this group.
        g.centralAtom = a != null ? a : centralAtom;
        return g;
    }
}
