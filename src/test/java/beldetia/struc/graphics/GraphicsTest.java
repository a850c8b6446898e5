/*
 * Tests the geometry of drawn graphics. It checks arc centre and radius for a given angle, and
 * points that follow atoms or polyline segments. It also checks rectangles made upright by
 * transformTo2D, and which polylines count as arrows.
 */
package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GraphicsTest {

    @Test
    public void arcCenterTurnsFirstPointIntoSecond() {
        DPoint3 p1 = new DPoint3(0, 0, 0), p2 = new DPoint3(1, 0, 0);
        // For (0,0) to (1,0) over 90 degrees the centre is (0.5,0.5); rotating p1 by pi/2 about it
        // lands on p2, and the radius is the distance sqrt(0.5).
        DPoint3 c = MPolyline.getArcCenter(p1, p2, 90);
        assertEquals(0.5, c.x, 1e-9);
        assertEquals(0.5, c.y, 1e-9);
        MPolyline.rotate(c, Math.PI / 2, p1);
        assertEquals(1, p1.x, 1e-9);
        assertEquals(0, p1.y, 1e-9);
        assertEquals(Math.sqrt(0.5), MPolyline.getArcRadius(new DPoint3(0, 0, 0), p2, 90), 1e-9);
    }

    @Test
    public void stickyPointsFollowWhatTheyStickTo() {
        Molecule m = new Molecule();
        MolAtom a = new MolAtom(6, 0, 0), b = new MolAtom(6, 2, 0);
        m.add(a);
        m.add(b);
        MAtomSetPoint p = new MAtomSetPoint(new MolAtom[] {a, b});
        // The point sits at the centre of its atoms: (0,0) and (2,0) give x 1, and after b moves
        // to (4,2) it gives (2,1).
        assertEquals(1, p.getLocation().x, 1e-9);
        b.setXY(4, 2);
        assertEquals(2, p.getLocation().x, 1e-9);
        assertEquals(1, p.getLocation().y, 1e-9);

        MPolyline l = new MPolyline(new MPoint(0, 0), new MPoint(2, 2));
        MMidPoint mid = new MMidPoint.Sticky(l, 0);
        l.getPoint(1).setLocation(new DPoint3(4, 0, 0));
        // The sticky midpoint of segment 0 is recomputed from the current ends, so (0,0) and (4,0)
        // give x 2.
        assertEquals(2, mid.getLocation().x, 1e-9);
        assertTrue(mid.isChildOf(l));
        assertFalse(mid.isFree());
    }

    @Test
    public void clonedLineKeepsThePlaceOfAFreeAtomSetPoint() {
        MAtomSetPoint p = new MAtomSetPoint();
        p.setLocation(1, 2, 0);
        DPoint3 q = ((MPolyline) new MPolyline(p, new MPoint(3, 0)).clone()).getPoint(0).getLocation();
        assertEquals(1, q.x, 0);
        assertEquals(2, q.y, 0);
    }

    @Test
    public void rectangleBecomesUprightAndContainsAtoms() {
        MRectangle r = new MRectangle();
        r.setPoints(new MPoint[] {new MPoint(0, 1), new MPoint(2, 3), new MPoint(3, 1), new MPoint(1, -1)});
        // The tilted corners are replaced by their upright bounding box, from x 0 to 3 and y -1 to
        // 3, with point 0 at the top left and point 2 at the bottom right.
        r.transformTo2D();
        assertEquals(0, r.getPoint(0).getLocation().x, 0);
        assertEquals(3, r.getPoint(0).getLocation().y, 0);
        assertEquals(3, r.getPoint(2).getLocation().x, 0);
        assertEquals(-1, r.getPoint(2).getLocation().y, 0);
        assertTrue(r.containsAtom(new MolAtom(6, 1, 1)));
        assertFalse(r.containsAtom(new MolAtom(6, 4, 1)));
        // Position 4 lies midway along the top edge between x 0 and x 3, giving x 1.5.
        assertEquals(1.5, new MRectanglePoint(r, 4).getLocation().x, 1e-9);
    }

    @Test
    public void arrowHeadsMakeAnArrow() {
        MPolyline l = new MPolyline(new MPoint(0, 0), new MPoint(1, 0));
        assertFalse(l.isArrow());
        MRArrow a = new MRArrow();
        assertTrue(a.isArrow());
        a.setAttribute("type", "resonance");
        // Setting the type to resonance puts the back flag on the tail as well.
        assertEquals(MRArrow.RESONANCE, a.getType());
        assertEquals(MPolyline.ARROW_BACK_FLAG, a.getArrowFlags(MPolyline.TAIL));
        MEFlow f = new MEFlow(1);
        assertEquals(1, f.getNumElectrons());
    }
}
