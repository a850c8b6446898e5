/*
 * Checks Hydrogenize.removeHAtoms on two inputs. One is a selection holding only an explicit
 * hydrogen without its bond, and the removal must still turn it into an implicit hydrogen on its
 * carbon. The other is a molecule with a repeating-unit group, where the hydrogen inside the unit
 * goes and the end hydrogen outside it stays. The atoms around that end hydrogen must keep their
 * elements.
 */
package beldetia.calculations.hydrogenize;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HydrogenizeTest {

    @Test
    public void removeHAtomsTakesASelectionOfAnHWithoutItsBond() throws Exception {
        // Atom order is C0, C1, H2, O3.
        Molecule m = MolImporter.importMol("CC([H])O");
        m.clean(2, null);
        MolAtom h = m.getAtom(2);
        MolAtom c = h.getLigand(0);
        // The selection holds the hydrogen alone, not its bond to carbon 1.
        SelectionMolecule sel = new SelectionMolecule();
        sel.add(h);
        assertTrue(Hydrogenize.removeHAtoms(sel));
        assertEquals(3, m.getAtomCount());
        // Carbon 1 keeps bonds to C0 and O3, so with the explicit H gone it carries 2 implicit
        // hydrogens.
        assertEquals(2, c.getImplicitHcount());
    }

    @Test
    public void removeHAtomsKeepsThePolymerEndHOnItsOwnAtom() throws Exception {
        // the H at 0 lies in the repeating unit and goes; the end H at 3 stays, and the Cl after it
        // must stay Cl
        Molecule m = MolImporter.importMol("[H]C(C[H])Cl");
        m.clean(2, null);
        RepeatingUnitSgroup sru = new RepeatingUnitSgroup(m, Sgroup.ST_SRU);
        // Atom order is H0 C1 C2 H3 Cl4; H3 is left out of the unit, so it is the polymer end
        // hydrogen.
        for (int i : new int[] {0, 1, 2, 4}) {
            sru.add(m.getAtom(i));
        }
        m.addSgroup(sru, false);
        MolAtom endH = m.getAtom(3);
        MolAtom cl = m.getAtom(4);
        assertTrue(Hydrogenize.removeHAtoms(m));
        // One atom is removed: H0, the hydrogen inside the unit.
        assertEquals(4, m.getAtomCount());
        assertEquals(1, endH.getAtno());
        // The same objects are checked after removal, so the end hydrogen and chlorine must not
        // have been altered or swapped.
        assertEquals(17, cl.getAtno());
    }
}
