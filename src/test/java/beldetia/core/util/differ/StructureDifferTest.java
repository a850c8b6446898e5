/*
 * Checks the structure differs built by SimpleDifferBuilder. Equal chains give no difference and
 * one change gives one, as checked with diffStopFirst, diff and equals. Charges, elements, bond
 * order and bond direction count or not depending on the builder's preset or options. Graphics
 * objects in a molecule's attached document are compared too, unless the document is ignored.
 */
package beldetia.core.util.differ;

import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MPolyline;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StructureDifferTest {

    /** Atoms with the given atomic numbers in a chain; reversed: bonds are written end to start. */
    private static Molecule chain(boolean reversed, int... atno) {
        // Atom i sits at (1.5·i, 0), so two chains with the same atom numbers also have the same
        // coordinates.
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[atno.length];
        for (int i = 0; i < atno.length; i++) {
            a[i] = new MolAtom(atno[i], 1.5 * i, 0);
            m.add(a[i]);
        }
        for (int i = 1; i < atno.length; i++) {
            // Reversing only changes which atom is written first in each bond; the graph stays the
            // same.
            m.add(reversed ? new MolBond(a[i], a[i - 1], MolBond.SINGLE) : new MolBond(a[i - 1], a[i], MolBond.SINGLE));
        }
        return m;
    }

    @Test
    public void equalStructuresHaveNoDifference() {
        Differ d = SimpleDifferBuilder.createDefaultDiffer();
        assertNull(d.diffStopFirst(chain(false, 6, 6, 8), chain(false, 6, 6, 8)));
        // Like diffStopFirst, diff returns null rather than an empty list when nothing differs.
        assertNull(d.diff(chain(false, 6, 6, 8), chain(false, 6, 6, 8)));
        assertTrue(d.equals(null, null));
    }

    @Test
    public void chargeIsADifferenceUnlessColoredGraphsAreCompared() {
        Molecule m1 = chain(false, 6, 6, 8), m2 = chain(false, 6, 6, 8);
        // Only atom 2's charge changes, to −1, so exactly one difference is expected.
        m2.getAtom(2).setCharge(-1);
        DifferenceObject r = SimpleDifferBuilder.createDefaultDiffer().diffStopFirst(m1, m2);
        assertNotNull(r);
        assertTrue(r.toString(), r.toString().contains("charge"));
        assertEquals(1, SimpleDifferBuilder.createDefaultDiffer().diff(m1, m2).size());
        // The colored-graph differ does not count charge.
        assertTrue(SimpleDifferBuilder.createColoredGraphDiffer().equals(m1, m2));
    }

    @Test
    public void topologyDifferIgnoresElementsButNotBondOrder() {
        // Elements differ, C–C–O against N–N–N, so only the topology differ sees the two as equal.
        Molecule m1 = chain(false, 6, 6, 8), m2 = chain(false, 7, 7, 7);
        assertFalse(SimpleDifferBuilder.createDefaultDiffer().equals(m1, m2));
        assertTrue(SimpleDifferBuilder.createTopologyDiffer().equals(m1, m2));
        // A double bond is the one change here, and the topology differ must catch it.
        m2.getBond(0).setType(MolBond.DOUBLE);
        assertFalse(SimpleDifferBuilder.createTopologyDiffer().equals(m1, m2));
    }

    @Test
    public void bondDirectionMattersOnlyWhenNotIgnored() {
        // A single C–O bond is written C to O in one molecule and O to C in the other.
        Molecule m1 = chain(false, 6, 8), m2 = chain(true, 6, 8);
        DifferenceObject r = SimpleDifferBuilder.createDefaultDiffer().diffStopFirst(m1, m2);
        assertNotNull(r);
        assertTrue(r.toString(), r.toString().contains("bond atoms"));
        SimpleDifferBuilder b = new SimpleDifferBuilder();
        b.ignoreBondDirection(true);
        assertNull(b.createDiffer().diffStopFirst(m1, m2));
    }

    @Test
    public void graphicsObjectsOfTheDocumentsAreCompared() {
        Molecule m1 = chain(false, 6, 6), m2 = chain(false, 6, 6);
        // Each MDocument is made around its molecule. The first document gets a polyline and the
        // second stays empty, so their graphics object counts differ.
        new MDocument(m1).addObject(new MPolyline(new MPoint(0, 0), new MPoint(1, 1)));
        new MDocument(m2);
        DifferenceObject r = SimpleDifferBuilder.createDefaultDiffer().diffStopFirst(m1, m2);
        assertNotNull(r);
        assertTrue(r.toString(), r.toString().contains("graphics object count"));
        // The difference must refer to the two molecules themselves, not to their documents.
        assertCompared(m1, m2, r);
        SimpleDifferBuilder b = new SimpleDifferBuilder();
        b.ignoreDocument(true);
        assertTrue(b.createDiffer().equals(m1, m2));
    }

    private static void assertCompared(Object o1, Object o2, DifferenceObject r) {
        // Both entries are compared by identity.
        assertTrue(r.getDifference()[0] == o1 && r.getDifference()[1] == o2);
    }
}
