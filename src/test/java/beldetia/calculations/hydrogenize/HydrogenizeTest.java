package beldetia.calculations.hydrogenize;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HydrogenizeTest {

    @Test
    public void removeHAtomsTakesASelectionOfAnHWithoutItsBond() throws Exception {
        Molecule m = MolImporter.importMol("CC([H])O");
        m.clean(2, null);
        MolAtom h = m.getAtom(2);
        MolAtom c = h.getLigand(0);
        SelectionMolecule sel = new SelectionMolecule();
        sel.add(h);
        assertTrue(Hydrogenize.removeHAtoms(sel));
        assertEquals(3, m.getAtomCount());
        assertEquals(2, c.getImplicitHcount());
    }
}
