/*
 * Exercises the core molecule model on structures built by hand. Tests cover implicit hydrogens
 * and valence, ring perception, aromaticity, explicit hydrogens, fragment splitting, superatom
 * contraction and expansion, and building a reaction from an arrow. Each test builds its own
 * Molecule, so tests share no state. Many assertions depend on insertion order, because atoms and
 * bonds are looked up by the index their add call gave them.
 */
package beldetia.struc;

import beldetia.core.calculations.BondClassifier;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MoleculeCoreTest {

    /**
     * Creates an atom of atomic number z at (x, y), adds it to m and returns it so the test can
     * bond it and look it up later.
     */
    private static MolAtom atom(Molecule m, int z, double x, double y) {
        MolAtom a = new MolAtom(z, x, y);
        m.add(a);
        return a;
    }

    /**
     * Adds a bond of order type (1 or 2 in these tests) between two atoms already in m.
     */
    private static MolBond bond(Molecule m, MolAtom a1, MolAtom a2, int type) {
        MolBond b = new MolBond(a1, a2, type);
        m.add(b);
        return b;
    }

    /** Ring of n atoms of element z with alternating double bonds if kekule. */
    private static MolAtom[] ring(Molecule m, int n, double cx, boolean kekule) {
        // Every ring atom is carbon, placed on a circle of radius 1.4 around (cx, 0); for n = 6,
        // atom 0 sits at (cx + 1.4, 0).
        MolAtom[] r = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            r[i] = atom(m, 6, cx + 1.4 * Math.cos(2 * Math.PI * i / n), 1.4 * Math.sin(2 * Math.PI * i / n));
        }
        for (int i = 0; i < n; i++) {
            // Bond i joins r[i] to r[i + 1], and the modulo closes the ring back to r[0]; with
            // kekule and n = 6, bonds 0, 2 and 4 are double, giving three alternating double
            // bonds.
            bond(m, r[i], r[(i + 1) % n], kekule && i % 2 == 0 ? 2 : 1);
        }
        return r;
    }

    /**
     * Implicit hydrogen counts are recomputed after each bond change: lone C has 4, C-O gives 3
     * and 1, C=O gives 2 and 0, and the charged nitrogen takes 4, like an ammonium ion.
     */
    @Test
    public void implicitHydrogensFollowValenceAndChanges() {
        Molecule m = new Molecule();
        MolAtom c = atom(m, 6, 0, 0);
        assertEquals(4, c.getImplicitHcount());
        MolAtom o = atom(m, 8, 1.5, 0);
        MolBond b = bond(m, c, o, 1);
        assertEquals(3, c.getImplicitHcount());
        assertEquals(1, o.getImplicitHcount());
        b.setType(2);
        assertEquals(2, c.getImplicitHcount());
        assertEquals(0, o.getImplicitHcount());
        MolAtom n = atom(m, 7, -1.5, 0);
        n.setCharge(1);
        assertEquals(4, n.getImplicitHcount());
        assertFalse(c.hasValenceError());
        // five bonds on carbon is a valence error
        for (int i = 0; i < 4; i++) {
            // Each pass adds a fluorine and a single bond, so carbon ends with its C=O plus four
            // C-F bonds, a bond order sum of 6.
            bond(m, c, atom(m, 9, i, 2), 1);
        }
        assertTrue(c.hasValenceError());
    }

    /**
     * Builds a six-ring plus a four-atom chain from a[0] to a[1], which closes a second
     * six-membered ring sharing bond a[0]-a[1], and hangs a one-atom tail on a[3].
     */
    @Test
    public void smallestSetOfSmallestRingsOfNaphthalene() {
        Molecule m = new Molecule();
        MolAtom[] a = ring(m, 6, 0, false);
        MolAtom[] b = new MolAtom[4];
        for (int i = 0; i < 4; i++) {
            b[i] = atom(m, 6, 3 + i * 0.3, i);
        }
        bond(m, a[0], b[0], 1);
        bond(m, b[0], b[1], 1);
        bond(m, b[1], b[2], 1);
        bond(m, b[2], b[3], 1);
        bond(m, b[3], a[1], 1);
        MolAtom chain = atom(m, 6, -3, 0);
        bond(m, a[3], chain, 1);
        int[][] rings = m.getSSSR();
        // The ten-atom outer cycle is not in the smallest set, so only the two six-rings are
        // returned.
        assertEquals(2, rings.length);
        assertEquals(6, rings[0].length);
        assertEquals(6, rings[1].length);
        // Indexed by atom index; 0 marks an atom in no ring, such as the tail carbon.
        int[] smallest = m.getSmallestRingSizeForIdx();
        assertEquals(0, smallest[m.indexOf(chain)]);
        assertEquals(6, smallest[m.indexOf(a[0])]);
        // BondClassifier works on atom indices, so ring membership is queried through indexOf
        // after classify.
        BondClassifier bc = new BondClassifier();
        bc.classify(m);
        assertTrue(bc.isRingBond(m.indexOf(a[0]), m.indexOf(a[1])));
        assertFalse(bc.isRingBond(m.indexOf(a[3]), m.indexOf(chain)));
        assertFalse(bc.isRingAtom(m.indexOf(chain)));
    }

    /**
     * The kekule benzene is added first, so atoms and bonds 0 to 5 all belong to it.
     */
    @Test
    public void aromatizeAndDearomatize() {
        Molecule m = new Molecule();
        ring(m, 6, 0, true);
        // cyclohexane stays aliphatic
        MolAtom[] c6 = ring(m, 6, 10, false);
        m.aromatize();
        for (int i = 0; i < 6; i++) {
            assertEquals(MolBond.AROMATIC, m.getBond(i).getType());
            assertEquals(1, m.getAtom(i).getImplicitHcount());
        }
        // c6[0].getBond(0) is a cyclohexane bond, which must stay single.
        assertEquals(1, c6[0].getBond(0).getType());
        // Dearomatization must give a valid Kekule form: each benzene atom carries exactly one
        // double bond, three double bonds in all.
        assertTrue(m.dearomatize());
        int doubles = 0;
        for (int i = 0; i < 6; i++) {
            MolAtom a = m.getAtom(i);
            int d = 0;
            for (int j = 0; j < a.getBondCount(); j++) {
                d += a.getBond(j).getType() == 2 ? 1 : 0;
            }
            assertEquals(1, d);
            doubles += m.getBond(i).getType() == 2 ? 1 : 0;
        }
        assertEquals(3, doubles);
    }

    /**
     * Bond 0 joins the nitrogen r[0] to r[1], and bonds 1 (r[1]-r[2]) and 3 (r[3]-r[4]) are made
     * double; the carbon ring below uses the same layout with carbon at r[0].
     */
    @Test
    public void pyrroleIsAromaticCyclopentadieneIsNot() {
        Molecule m = new Molecule();
        MolAtom[] r = ring(m, 5, 0, false);
        r[0].setAtno(7);
        m.getBond(1).setType(2);
        m.getBond(3).setType(2);
        m.aromatize();
        assertEquals(MolBond.AROMATIC, m.getBond(0).getType());
        // the pyrrole N keeps its H (stable over repeated valence checks)
        assertEquals(1, r[0].getImplicitHcount());
        r[0].valenceCheck();
        assertEquals(1, r[0].getImplicitHcount());
        assertTrue(m.dearomatize());
        // Dearomatization is expected to restore the original pattern, with bond 0 single and bond
        // 1 double.
        assertEquals(1, m.getBond(0).getType());
        assertEquals(2, m.getBond(1).getType());
        Molecule cp = new Molecule();
        ring(cp, 5, 0, false);
        cp.getBond(1).setType(2);
        cp.getBond(3).setType(2);
        cp.aromatize();
        // With a saturated carbon at r[0] the ring is not expected to aromatize, so bond 0 stays
        // single.
        assertEquals(1, cp.getBond(0).getType());
    }

    /**
     * Each expected count includes the added hydrogens: alanine C3H7NO2 has 13 atoms, furan C4H4O
     * 9, methylammonium CH6N 8 and ethane C2H6 8.
     */
    @Test
    public void hydrogenizeRealMoleculesKeepsStereo() throws Exception {
        String[] smiles = {"C[C@@H](N)C(=O)O", "o1cccc1", "C[NH3+]", "CC"};
        int[] withH = {13, 9, 8, 8};
        for (int i = 0; i < smiles.length; i++) {
            Molecule m = beldetia.formats.MolImporter.importMol(smiles[i]);
            m.clean(2, null);
            m.aromatize();
            for (int j = 0; j < m.getAtomCount(); j++) {
                assertFalse(smiles[i], m.getAtom(j).hasValenceError());
            }
            // The SMILES taken before adding hydrogens must match after removing them, which
            // checks that the @@ center and the aromatic ring survive the round trip.
            String before = m.toFormat("smiles");
            assertTrue(m.hydrogenize(true));
            assertEquals(smiles[i], withH[i], m.getAtomCount());
            assertTrue(m.hydrogenize(false));
            assertEquals(before, m.toFormat("smiles"));
        }
    }

    /**
     * Atoms a and b are bonded and c stands alone, so there are two fragments.
     */
    @Test
    public void fragmentsAreFoundAndSplit() {
        Molecule m = new Molecule();
        MolAtom a = atom(m, 6, 0, 0);
        MolAtom b = atom(m, 8, 1, 0);
        bond(m, a, b, 1);
        MolAtom c = atom(m, 7, 5, 0);
        assertEquals(2, m.getFragCount());
        // getFragIds returns one fragment id per atom index.
        int[] ids = m.getFragIds(MoleculeGraph.FRAG_BASIC);
        assertEquals(ids[0], ids[1]);
        assertTrue(ids[0] != ids[2]);
        SelectionMolecule[] frags = m.findFrags();
        assertEquals(2, frags.length);
        assertTrue(frags[0].contains(a) && frags[0].contains(b) || frags[1].contains(a) && frags[1].contains(b));
        // convertToFrags moves every atom out of m, leaving it empty, and the parts array is
        // indexed by fragment id, so c's new parent is parts[ids[2]].
        Molecule[] parts = m.convertToFrags();
        assertEquals(2, parts.length);
        assertEquals(0, m.getAtomCount());
        assertSame(parts[ids[2]], c.getParent());
    }

    /**
     * Benzene plus a two-atom side chain gives 8 atoms; contracting c and o into one superatom
     * leaves 7.
     */
    @Test
    public void superatomContractAndExpand() {
        Molecule m = new Molecule();
        MolAtom[] r = ring(m, 6, 0, true);
        MolAtom c = atom(m, 6, 3, 0);
        MolAtom o = atom(m, 8, 4, 0);
        bond(m, r[0], c, 1);
        bond(m, c, o, 1);
        SuperatomSgroup sg = new SuperatomSgroup(m);
        m.setSgroupParent(c, sg, true);
        m.setSgroupParent(o, sg, true);
        sg.setSubscript("CH2OH");
        assertEquals(8, m.getAtomCount());
        assertTrue(sg.contract(0));
        assertEquals(7, m.getAtomCount());
        SgroupAtom sa = sg.getSuperAtom();
        assertTrue(m.contains(sa));
        assertFalse(m.contains(c));
        // The superatom takes over the attachment bond, so its first ligand is the ring atom r[0].
        assertSame(r[0], sa.getLigand(0));
        assertEquals("CH2OH", sa.getSymbol());
        // the copy keeps the contracted group
        Molecule copy = m.cloneMolecule();
        assertEquals(7, copy.getAtomCount());
        assertEquals(1, copy.getSgroupCount());
        assertTrue(copy.expandSgroups());
        assertEquals(8, copy.getAtomCount());
        // moving the molecule moves the hidden atoms; relocating the node shifts them on expansion,
        // turned away from the ring
        CTransform3D t = new CTransform3D();
        t.setTranslation(1, 0, 0);
        m.transform(t);
        assertEquals(4.0, c.getX(), 1e-9);
        // Moving the superatom up by 2 is what makes the expanded c land at y = 2.
        sa.setLocation(new DPoint3(sa.getX(), sa.getY() + 2, 0));
        // expand the original
        assertTrue(sg.expand(0));
        assertEquals(2.0, c.getY(), 1e-9);
        // o must come out exactly one unit farther from r[0] than c.
        assertEquals(r[0].getLocation().distance(c.getLocation()) + 1, r[0].getLocation().distance(o.getLocation()), 1e-9);
        assertEquals(8, m.getAtomCount());
        assertFalse(m.contains(sa));
        assertNotNull(r[0].getBondTo(c));
        // After expansion c is bonded to r[0] and o again, so it keeps two implicit hydrogens; 6
        // ring bonds plus these 2 give 8 bonds.
        assertEquals(2, c.getImplicitHcount());
        assertEquals(8, m.getBondCount());
        // Ungrouping removes the Sgroup from m, so no group is found for c afterwards.
        assertTrue(m.ungroupSgroup(sg));
        assertEquals(0, m.getSgroupCount());
        assertNull(m.findSgroupContaining(c));
    }

    /**
     * The arrow runs from x = -2 to 2 on y = 0: a and b lie left of it and form the reactant, p
     * lies right and forms the product, and the copper atom just above it becomes the agent.
     */
    @Test
    public void reactionComponentsByArrow() {
        Molecule m = new Molecule();
        MolAtom a = atom(m, 6, -5, 0);
        MolAtom b = atom(m, 8, -4, 0);
        bond(m, a, b, 1);
        MolAtom p = atom(m, 7, 5, 0);
        MolAtom ag = atom(m, 29, 0, 0.5);
        DPoint3[] arrow = {new DPoint3(-2, 0, 0), new DPoint3(2, 0, 0)};
        RxnMolecule rxn = RxnMolecule.createReaction(m, arrow);
        assertEquals(1, rxn.getReactantCount());
        assertEquals(1, rxn.getProductCount());
        assertEquals(1, rxn.getAgentCount());
        assertEquals(4, rxn.getAtomCount());
        assertEquals(RxnMolecule.REACTANTS, RxnMolecule.getComponentType(rxn.getComponentID(a)));
        assertEquals(RxnMolecule.PRODUCTS, RxnMolecule.getComponentType(rxn.getComponentID(p)));
        assertEquals(RxnMolecule.AGENTS, RxnMolecule.getComponentType(rxn.getComponentID(ag)));
        // atoms of the reaction: reactants, products, agents
        assertSame(p, rxn.getAtom(2));
        assertEquals(2, rxn.indexOf(p));
        assertSame(rxn, RxnMolecule.getReaction(rxn));
        RxnMolecule copy = (RxnMolecule) rxn.cloneMolecule();
        assertEquals(4, copy.getAtomCount());
        assertEquals(1, copy.getReactant(0).getBondCount());
        // simplifyToMolecule moves every atom into a new plain molecule and leaves the reaction
        // empty.
        Molecule simple = rxn.simplifyToMolecule();
        assertEquals(4, simple.getAtomCount());
        assertEquals(0, rxn.getAtomCount());
    }

    /**
     * The contracted group follows its atoms into the reactant, which holds the superatom and the
     * very same Sgroup object.
     */
    @Test
    public void reactionOfAMoleculeWithAContractedGroup() {
        Molecule m = new Molecule();
        MolAtom r = atom(m, 6, -6, 0);
        MolAtom c = atom(m, 6, -5, 0);
        MolAtom o = atom(m, 8, -4, 0);
        bond(m, r, c, 1);
        bond(m, c, o, 1);
        atom(m, 7, 5, 0);
        SuperatomSgroup sg = new SuperatomSgroup(m);
        m.setSgroupParent(c, sg, true);
        m.setSgroupParent(o, sg, true);
        sg.setSubscript("CH2OH");
        assertTrue(sg.contract(0));
        DPoint3[] arrow = {new DPoint3(-2, 0, 0), new DPoint3(2, 0, 0)};
        RxnMolecule rxn = RxnMolecule.createReaction(m, arrow);
        Molecule reactant = rxn.getReactant(0);
        assertTrue(reactant.contains(sg.getSuperAtom()));
        assertEquals(1, reactant.getSgroupCount());
        assertSame(sg, reactant.getSgroup(0));
        assertEquals(1, rxn.getProductCount());
    }
}
