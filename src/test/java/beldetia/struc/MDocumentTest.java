/*
 * Checks MDocument, the container that keeps a molecule as object 0 and drawn graphics after it.
 * The tests cover emptiness and removal rules, atom-set and label colours, and deep cloning that
 * rebinds points to the cloned atoms and objects. They also cover reading MRV with references,
 * writing MRV and reading it back, and clamping of the selected page in PageSettings.
 */
package beldetia.struc;

import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRectanglePoint;

import org.junit.Test;

import java.awt.Color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MDocumentTest {

    @Test
    public void mainStructureIsObjectZeroAndStays() {
        Molecule m = new Molecule();
        MDocument doc = new MDocument(m);
        assertSame(doc, m.getDocument());
        assertTrue(doc.isEmpty());
        assertTrue(doc.getObject(0) instanceof MChemicalStruct);
        MPolyline l = new MPolyline(new MPoint(0, 0), new MPoint(2, 0));
        doc.addObject(l);
        assertFalse(doc.isEmpty());
        assertFalse(doc.isSimpleMolecule());
        // Removing index 0 has no effect: the polyline leaves, but the count stays at 1 and the
        // main molecule graph is still m.
        doc.removeObject(0);
        doc.removeObject(l);
        assertEquals(1, doc.getObjectCount());
        assertSame(m, doc.getMainMoleculeGraph());
        m.add(new MolAtom(6));
        // Emptiness depends on atoms too, so one carbon atom makes the document non-empty with no
        // extra objects.
        assertFalse(doc.isEmpty());
    }

    @Test
    public void selectionDocumentMarksItsAtoms() throws Exception {
        Molecule m = beldetia.formats.MolImporter.importMol("CCO");
        SelectionMolecule sel = new SelectionMolecule();
        // Atom 2 is the oxygen of CCO, so it is the only atom that should become selected.
        sel.add(m.getAtom(2));
        MSelectionDocument sd = new MSelectionDocument(sel);
        sd.selectAllObjects(true);
        assertTrue(m.getAtom(2).isSelected());
        assertFalse(m.getAtom(0).isSelected());
        sd.selectAllObjects(false);
        assertFalse(m.getAtom(2).isSelected());
    }

    @Test
    public void setColorsHaveModes() {
        MDocument doc = new MDocument(new Molecule());
        // An atom set with no colour yet reports -1.
        assertEquals(-1, doc.getAtomSetRGB(1));
        doc.setAtomSetRGB(1, 0xff0000);
        assertEquals(new Color(0xff0000), doc.getAtomSetColor(1));
        // Setting set 1 makes the set count 2, covering indexes 0 and 1.
        assertEquals(2, doc.getAtomSetSize());
        doc.setAtomSetColorMode(1, MDocument.COLOR_DEFAULT);
        assertNull(doc.getAtomSetColor(1));
        doc.setExtraLabelSetRGBs(0, 0x00ff00, 0x0000ff);
        // The two label RGBs are packed into one long: the int cast gives the low 32 bits
        // (0x00ff00), and shifting by 32 gives the second value (0x0000ff).
        assertEquals(0x00ff00, (int) doc.getExtraLabelSetRGBs(0));
        assertEquals(0x0000ff, (int) (doc.getExtraLabelSetRGBs(0) >> 32));
    }

    @Test
    public void cloneDocumentCopiesObjectsAndProperties() {
        Molecule m = new Molecule();
        MDocument doc = new MDocument(m);
        MPolyline l = new MPolyline(new MPoint(0, 0), new MPoint(2, 0));
        doc.addObject(l);
        doc.properties().setObject("n", 3);
        MDocument c = doc.cloneDocument();
        assertEquals(2, c.getObjectCount());
        MPolyline cl = (MPolyline) c.getObject(1);
        assertNotSame(l, cl);
        // Moving the cloned point leaves the original at x 0, which shows the points were copied
        // rather than shared.
        cl.getPoint(0).setLocation(new DPoint3(5, 5, 0));
        assertEquals(0, l.getPoint(0).getLocation().x, 0);
        assertSame(c, ((Molecule) c.getMainMoleculeGraph()).getDocument());
        // The property was stored as the integer 3 and is read back from the clone as the string
        // "3".
        assertEquals("3", c.properties().getString("n"));
    }

    @Test
    public void clonedPointsStickToClonedAtomsAndObjects() {
        Molecule m = new Molecule();
        MolAtom a = new MolAtom(6, 0, 0);
        m.add(a);
        MDocument doc = new MDocument(m);
        MRectangle r = new MRectangle();
        doc.addObject(r);
        doc.addObject(new MPolyline(new MAtomSetPoint(new MolAtom[] {a}), new MRectanglePoint.Sticky(r, 0)));
        MDocument c = doc.cloneDocument();
        // Object 0 is the structure, 1 the rectangle and 2 the polyline, so the cloned line's
        // points must refer to the clone's atom and to its object 1.
        MPolyline l = (MPolyline) c.getObject(2);
        assertSame(c.getMainMoleculeGraph().getAtom(0), ((MAtomSetPoint) l.getPoint(0)).getAtoms()[0]);
        assertSame(c.getObject(1), ((MRectanglePoint) l.getPoint(1)).getParentRect());
    }

    @Test
    public void clonedFreeFlowBasePointKeepsItsPlace() {
        MDocument doc = new MDocument(new Molecule());
        MEFlowBasePoint p = new MEFlowBasePoint();
        p.setLocation(1, 2, 0);
        // The flow base point is attached to no atom, so its only state is its location, which
        // must survive the clone.
        doc.addObject(new MEFlow(p, new MPoint(3, 0), 2));
        MDocument c = doc.cloneDocument();
        DPoint3 q = ((MEFlow) c.getObject(1)).getPoint(0).getLocation();
        assertEquals(1, q.x, 0);
        assertEquals(2, q.y, 0);
    }

    @Test
    public void clonedFreeAtomSetPointKeepsItsPlace() {
        MDocument doc = new MDocument(new Molecule());
        MAtomSetPoint p = new MAtomSetPoint();
        p.setLocation(1, 2, 0);
        doc.addObject(new MPolyline(p, new MPoint(3, 0)));
        DPoint3 q = ((MPolyline) doc.cloneDocument().getObject(1)).getPoint(0).getLocation();
        assertEquals(1, q.x, 0);
        assertEquals(2, q.y, 0);
    }

    @Test
    public void mrvGraphicsAreReadWithTheirReferences() throws Exception {
        String mrv = "<?xml version=\"1.0\"?>\n<cml><MDocument>"
            + "<MChemicalStruct><molecule molID=\"m1\"><atomArray atomID=\"a1 a2\" elementType=\"C O\""
            + " x2=\"0 1.5\" y2=\"0 0\"/><bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/></bondArray>"
            + "</molecule></MChemicalStruct>"
            + "<MPolyline id=\"o2\" lineColor=\"#ff0000\" headLength=\"0.5\" headWidth=\"0.3\">"
            + "<MPoint x=\"0\" y=\"1\"/><MPoint x=\"2\" y=\"1\"/></MPolyline>"
            + "<MRectangle id=\"o3\"><MPoint x=\"0\" y=\"4\"/><MPoint x=\"2\" y=\"4\"/>"
            + "<MPoint x=\"2\" y=\"2\"/><MPoint x=\"0\" y=\"2\"/></MRectangle>"
            + "<MPolyline id=\"o4\"><MRectanglePoint pos=\"4\" rectRef=\"o3\"/>"
            + "<MAtomSetPoint atomRefs=\"m1.a1 m1.a2\"/></MPolyline>"
            + "</MDocument></cml>";
        MDocument d = MDocument.parseMRV(mrv);
        assertEquals(2, d.getMainMoleculeGraph().getAtomCount());
        // Four objects are expected: the structure, arrow o2, rectangle o3 and link o4.
        assertEquals(4, d.getObjectCount());
        MPolyline arrow = (MPolyline) d.getObject(1);
        assertEquals(Color.red, arrow.getLineColor());
        // The headLength and headWidth attributes make the first polyline an arrow, and #ff0000
        // reads as Color.red.
        assertTrue(arrow.isArrow());
        MPolyline link = (MPolyline) d.getObject(3);
        MRectanglePoint top = (MRectanglePoint) link.getPoint(0);
        assertSame((MRectangle) d.getObject(2), top.getParentRect());
        // Position 4 on a rectangle with corners (0,4), (2,4), (2,2) and (0,2) resolves to the
        // midpoint of the first edge, (1,4).
        assertEquals(1, top.getLocation().x, 1e-9);
        assertEquals(4, top.getLocation().y, 1e-9);
        MAtomSetPoint mid = (MAtomSetPoint) link.getPoint(1);
        // The point takes the centre of atoms a1 at x 0 and a2 at x 1.5, giving 0.75.
        assertEquals(0.75, mid.getLocation().x, 1e-9);
    }

    @Test
    public void selectedPageStaysOnTheGrid() {
        PageSettings ps = new PageSettings();
        ps.setRowCount(2);
        ps.setColumnCount(3);
        // With 2 rows and 3 columns, pages 0 to 5 exist, so 5 is accepted and 6 is ignored.
        ps.setSelectedPage(5);
        ps.setSelectedPage(6);
        assertEquals(5, ps.getSelectedPage());
        ps.setRowCount(1);
        // One row leaves three pages, so the selection is clamped from 5 to 2.
        assertEquals(2, ps.getSelectedPage());
    }

    @Test
    public void mrvExportKeepsDrawnObjects() throws Exception {
        MDocument doc = new MDocument(beldetia.formats.MolImporter.importMol("CCO"));
        MPolyline arrow = new MPolyline(new MPoint(0, 0), new MPoint(3, 1));
        arrow.setArrowLength(MPolyline.HEAD, 0.8);
        arrow.setArrowWidth(MPolyline.HEAD, 0.4);
        arrow.setLineColor(Color.red);
        doc.addObject(arrow);
        beldetia.struc.graphics.MTextBox box = new beldetia.struc.graphics.MTextBox();
        // The text holds <, > and &, and it must survive the MRV write and read unchanged.
        box.setText("a <b> & c");
        box.setPoints(new MPoint[] {new MPoint(5, 5), new MPoint(8, 5), new MPoint(8, 4), new MPoint(5, 4)});
        doc.addObject(box);
        MDocument d = MDocument.parseMRV(beldetia.formats.MolExporter.exportToFormat(doc, "mrv"));
        assertEquals(3, d.getMainMoleculeGraph().getAtomCount());
        assertEquals(3, d.getObjectCount());
        MPolyline a = (MPolyline) d.getObject(1);
        assertTrue(a.isArrow());
        assertEquals(Color.red, a.getLineColor());
        assertEquals(3, a.getPoint(1).getLocation().x, 1e-9);
        assertEquals("a <b> & c", ((beldetia.struc.graphics.MTextBox) d.getObject(2)).getText());
    }
}
