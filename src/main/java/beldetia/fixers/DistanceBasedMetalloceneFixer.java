/*
 * Works only on metallocene results that list metal atoms and five-membered rings, and otherwise
 * returns false without changes. For each ring it takes the centroid, picks the metal nearest to
 * it, removes the direct bonds between that metal and the ring atoms, gathers the ring atoms into
 * a new multicenter group, and bonds the group's central atom to the metal with a coordinate bond.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.MetalloceneCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.List;

/**
 * Converts each five-membered ring of a metallocene into a multicenter group whose central atom
 * gets a coordinate bond to the nearest metal atom; the metal's bonds to the ring atoms are removed.
 */
@Fixes({StructureCheckerErrorType.METALLOCENE})
public class DistanceBasedMetalloceneFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        if (!(result instanceof MetalloceneCheckerResult)) {
            return false;
        }
        MetalloceneCheckerResult res = (MetalloceneCheckerResult) result;
        Molecule mol = res.getMolecule();
        List<MolAtom> metals = res.getMetalAtoms();
        if (metals == null || metals.isEmpty() || res.getFiveLongRings() == null) {
            return false;
        }
        for (List<MolAtom> ring : res.getFiveLongRings()) {
            DPoint3 c = center(ring);
            // Starts from the first metal; the strict comparison keeps the earlier metal when two
            // are equally near.
            MolAtom metal = metals.get(0);
            for (MolAtom m : metals) {
                if (m.getLocation().distance(c) < metal.getLocation().distance(c)) {
                    metal = m;
                }
            }
            // The direct bonds are removed first, so afterwards the metal is joined to the ring
            // only through the central atom.
            for (MolAtom a : ring) {
                MolBond b = a.getBondTo(metal);
                if (b != null) {
                    mol.removeBond(b);
                }
            }
            MulticenterSgroup sg = new MulticenterSgroup(mol);
            mol.addSgroup(sg, false);
            for (MolAtom a : ring) {
                mol.setSgroupParent(a, sg, true);
            }
            MolAtom central = sg.addCentralAtom();
            mol.add(new MolBond(central, metal, MolBond.COORDINATE));
        }
        return true;
    }

    private static DPoint3 center(List<MolAtom> atoms) {
        DPoint3 c = new DPoint3();
        for (MolAtom a : atoms) {
            // Each coordinate is divided by the ring size: x values 0, 1, 2, 3, 4 give 10/5 = 2.
            // An empty list leaves the centre at the origin.
            c.x += a.getX() / atoms.size();
            c.y += a.getY() / atoms.size();
            c.z += a.getZ() / atoms.size();
        }
        return c;
    }
}
