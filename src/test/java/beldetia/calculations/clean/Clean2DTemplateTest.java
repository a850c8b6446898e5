/*
 * Checks that Cleaner.partialClean copies a matching template's coordinates exactly. The ring
 * template is a hexagon turned by 10 degrees and moved to (20, 7), so a freshly drawn regular ring
 * at the origin could not pass. The six ring carbons of CC1CCC(O)CC1 must sit within 1e-6 of
 * template atoms. The methyl carbon and the oxygen must not. The naphthalene template is cleaned
 * first so that it also has coordinates.
 */
package beldetia.calculations.clean;

import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.Test;

/** Clean 2D with the templates the sketcher passes (Cleaner.partialClean with its clean 2D templates). */
public class Clean2DTemplateTest {

    @Test
    public void atomsMatchingATemplateTakeItsCoordinates() throws Exception {
        Molecule ring = MolImporter.importMol("C1CCCCC1");
        for (int i = 0; i < 6; i++) { // a hexagon turned by 10 degrees, away from the origin
            double a = Math.toRadians(10 + 60 * i);
            ring.getAtom(i).setXYZ(20 + 1.54 * Math.cos(a), 7 + 1.54 * Math.sin(a), 0);
        }
        ring.setDim(2);
        Molecule naphthalene = MolImporter.importMol("c1ccc2ccccc2c1");
        naphthalene.clean(2, null);
        Molecule m = MolImporter.importMol("CC1CCC(O)CC1");
        assertTrue(Cleaner.partialClean(m, new Molecule[] {naphthalene, ring}, null));
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            boolean onTemplate = false;
            for (int k = 0; k < 6; k++) {
                // The 1e-6 tolerance means the coordinates must be the template's own, not just
                // the same shape.
                onTemplate |= a.getLocation().distance(ring.getAtom(k).getLocation()) < 1e-6;
            }
            // Atom order is C0 C1 C2 C3 C4 O5 C6 C7, so exactly the six ring carbons have a carbon
            // number of 6 and more than one bond. The methyl C0 has one bond and must stay off the
            // template.
            assertTrue("atom " + i, onTemplate == (a.getAtno() == 6 && a.getBondCount() > 1));
        }
    }
}
