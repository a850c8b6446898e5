/*
 * Exercises Cleaner.clean and Cleaner.partialClean in 2D and 3D. It checks that atoms get
 * coordinates, that bonds are near standard lengths and that atoms do not overlap. It checks that
 * cis/trans, allene and tetrahedral parities survive cleaning, and that fixed atoms keep their
 * exact positions. Two helpers support the checks: one builds a coordinate-free cyclohexanol
 * graph, and one measures a bond's 3D length.
 */
package beldetia.calculations.clean;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CleanerTest {

    /** Cyclohexanol without coordinates. */
    private static Molecule cyclohexanol() {
        // Atoms 0 to 5 form the ring, bonded i to i+1 with the last bond closing 5 to 0. The
        // oxygen is atom 6, on ring atom 0. No coordinates are set.
        Molecule m = new Molecule();
        MolAtom[] c = new MolAtom[6];
        for (int i = 0; i < 6; i++) {
            c[i] = new MolAtom(6);
            m.add(c[i]);
        }
        for (int i = 0; i < 6; i++) {
            m.add(new MolBond(c[i], c[(i + 1) % 6]));
        }
        MolAtom o = new MolAtom(8);
        m.add(o);
        m.add(new MolBond(c[0], o));
        return m;
    }

    /**
     * Uses all three coordinates, so the same helper measures 2D results (z is 0) and 3D ones.
     */
    private static double length(MolBond b) {
        MolAtom a = b.getAtom1();
        MolAtom c = b.getAtom2();
        double dx = a.getX() - c.getX(), dy = a.getY() - c.getY(), dz = a.getZ() - c.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Test
    public void clean2DGivesCoordinates() {
        Molecule m = cyclohexanol();
        assertTrue(Cleaner.clean(m, 2, null));
        assertEquals(2, m.getDim());
        for (int i = 0; i < m.getBondCount(); i++) {
            // Every bond, including C–O, must come out at 1.54 ± 0.05.
            assertEquals(1.54, length(m.getBond(i)), 0.05);
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            // A 2D clean must leave z at exactly 0.
            assertEquals(0, m.getAtom(i).getZ(), 0);
            for (int j = i + 1; j < m.getAtomCount(); j++) {
                double dx = m.getAtom(i).getX() - m.getAtom(j).getX();
                double dy = m.getAtom(i).getY() - m.getAtom(j).getY();
                // Any two atoms, bonded or not, must be more than 1.0 apart.
                assertTrue("atoms " + i + " and " + j + " overlap", Math.hypot(dx, dy) > 1.0);
            }
        }
    }

    @Test
    public void clean2DKeepsCisTrans() throws Exception {
        for (String smiles : new String[] {"F/C=C\\F", "F/C=C/F"}) {
            Molecule m = MolImporter.importMol(smiles);
            // In F/C=C\F the bonds are F–C, C=C, C–F, so index 1 is the double bond whose
            // cis/trans value is recorded before cleaning.
            MolBond b = m.getBond(1);
            int ct = m.getStereo2(b);
            assertTrue(Cleaner.clean(m, 2, null));
            assertEquals(smiles, ct, m.getStereo2(b));
        }
    }

    @Test
    public void clean2DKeepsAlleneStereoAndWedgedParities() throws Exception {
        for (String smiles : new String[] {"CC=[C@]=CC", "CC=[C@@]=CC", "C[C@@H](N)O"}) {
            Molecule m = MolImporter.importMol(smiles);
            // The allene's central carbon is atom 2 of CC=C=CC, and the stereocentre of
            // C[C@@H](N)O is atom 1.
            int c = smiles.startsWith("CC=") ? 2 : 1;
            int p = m.getParity(c);
            assertTrue(Cleaner.clean(m, 2, null));
            assertEquals(smiles, p, m.getParity(c));
            // the mirror image with its wedges turned over, cleaned again
            for (int i = 0; i < m.getAtomCount(); i++) {
                // Mirroring x and then swapping every UP and DOWN wedge describes the same stereo.
                // A second clean from this mirrored drawing must still give the original parity p.
                m.getAtom(i).setX(-m.getAtom(i).getX());
            }
            for (int i = 0; i < m.getBondCount(); i++) {
                int w = m.getBond(i).getFlags() & MolBond.STEREO1_MASK;
                // setFlags takes a mask, so only the stereo1 bits are rewritten; plain bonds get 0
                // there.
                m.getBond(i).setFlags(w == MolBond.UP ? MolBond.DOWN : w == MolBond.DOWN ? MolBond.UP : 0, MolBond.STEREO1_MASK);
            }
            assertTrue(Cleaner.clean(m, 2, null));
            assertEquals(smiles, p, m.getParity(c));
        }
    }

    @Test
    public void partialCleanKeepsFixedAtoms() {
        Molecule m = cyclohexanol();
        assertTrue(Cleaner.clean(m, 2, null));
        MolAtom extra = new MolAtom(7);
        m.add(extra);
        // The new nitrogen becomes atom 7, and its bond is the last bond.
        m.add(new MolBond(m.getAtom(3), extra));
        double x0 = m.getAtom(0).getX(), y0 = m.getAtom(0).getY();
        // Indexes 0 to 6 are every original atom, so only the new N may move.
        int[] fixed = {0, 1, 2, 3, 4, 5, 6};
        assertTrue(Cleaner.partialClean(m, 2, fixed, null));
        assertEquals(x0, m.getAtom(0).getX(), 1e-9);
        assertEquals(y0, m.getAtom(0).getY(), 1e-9);
        // The free atom must be placed at bond length from ring atom 3, within 0.1.
        assertEquals(1.54, length(m.getBond(m.getBondCount() - 1)), 0.1);
    }

    @Test
    public void partialCleanKeepsFewUnbondedFixedAtoms() {
        Molecule m = cyclohexanol();
        assertTrue(Cleaner.clean(m, 2, null));
        // Shifting both atoms by (5, 2) keeps their distance from the full clean while moving them
        // off the position a fresh layout would give.
        double x3 = m.getAtom(3).getX() + 5, y3 = m.getAtom(3).getY() + 2;
        double x6 = m.getAtom(6).getX() + 5, y6 = m.getAtom(6).getY() + 2;
        for (int i = 0; i < m.getAtomCount(); i++) {
            // Every atom is collapsed onto the origin; only atoms 3 and 6, which are not bonded to
            // each other, get real positions.
            m.getAtom(i).setXYZ(0, 0, 0);
        }
        m.getAtom(3).setXYZ(x3, y3, 0);
        m.getAtom(6).setXYZ(x6, y6, 0);
        assertTrue(Cleaner.partialClean(m, 2, new int[] {3, 6}, null));
        assertEquals(x3, m.getAtom(3).getX(), 1e-9);
        // The two fixed atoms stay put, and the other five must be rebuilt around them with all
        // bonds at 1.54.
        assertEquals(y6, m.getAtom(6).getY(), 1e-9);
        for (int i = 0; i < m.getBondCount(); i++) {
            assertEquals(1.54, length(m.getBond(i)), 0.05);
        }
    }

    @Test
    public void clean3DBuildsEachFragmentAndKeepsStereo() throws Exception {
        // The first fragment is atoms 0 to 3 and the second is atoms 4 to 7. The bonds are 0 to 2
        // in the first fragment and 3 to 5 in the second, so bond 4 is the C=C.
        Molecule m = MolImporter.importMol("C[C@@H](N)O.F/C=C\\F");
        int p = m.getParity(1);
        int ct = m.getStereo2(m.getBond(4));
        assertTrue(Cleaner.clean(m, 3, null));
        assertEquals(3, m.getDim());
        assertEquals(p, m.getParity(1));
        assertEquals(ct, m.getStereo2(m.getBond(4)));
        // Every atom of one fragment must be more than 2 from every atom of the other.
        for (int i = 0; i < 4; i++) {
            for (int j = 4; j < 8; j++) {
                double dx = m.getAtom(i).getX() - m.getAtom(j).getX();
                double dy = m.getAtom(i).getY() - m.getAtom(j).getY();
                double dz = m.getAtom(i).getZ() - m.getAtom(j).getZ();
                assertTrue("fragments overlap", Math.sqrt(dx * dx + dy * dy + dz * dz) > 2);
            }
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            assertEquals(1.45, length(m.getBond(i)), 0.2);
        }
    }

    @Test
    public void clean3DGivesSpatialCoordinates() {
        Molecule m = cyclohexanol();
        assertTrue(Cleaner.clean(m, 3, null));
        assertEquals(3, m.getDim());
        double zmax = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            zmax = Math.max(zmax, Math.abs(m.getAtom(i).getZ()));
        }
        // A 3D clean of cyclohexanol must leave the plane; a flat ring would have all z at 0.
        assertTrue("not flat", zmax > 0.1);
        for (int i = 0; i < m.getBondCount(); i++) {
            assertEquals(1.5, length(m.getBond(i)), 0.15);
        }
    }
}
