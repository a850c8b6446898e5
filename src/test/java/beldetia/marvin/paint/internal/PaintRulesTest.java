package beldetia.marvin.paint.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MEFlow;
import beldetia.util.MolHandler;

import org.junit.Test;

/** Display option parsing and the double bond geometry of the painter. */
public class PaintRulesTest {

    @Test
    public void optionNamesGiveTheirFlags() {
        assertEquals(DispOptConsts.STICKS, MolPainterCommon.getRenderingFlagsOf("sticks"));
        assertEquals(DispOptConsts.ANYBOND_SOLID, MolPainterCommon.getAnyBondFlagsOf("Solid"));
        MolPainterCommon c = new MolPainterCommon();
        c.setImplicitH("all");
        c.setColorScheme("mono");
        assertEquals("all", c.getImplicitH());
        assertEquals(DispOptConsts.MONO_SCHEME, c.getDispopts() & DispOptConsts.COLORS_MASK);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownRenderingIsRefused() {
        MolPainterCommon.getRenderingFlagsOf("cartoon");
    }

    @Test
    public void ringDoubleBondLineGoesInsideTheRing() throws Exception {
        Molecule m = new MolHandler("C1=CCCCC1").getMolecule();
        m.clean(2, null);
        DPoint3[] sc = new DPoint3[m.getAtomCount()];
        DPoint3 centre = new DPoint3();
        for (int i = 0; i < sc.length; i++) {
            DPoint3 p = m.getAtom(i).getLocation();
            sc[i] = new DPoint3(p.x, -p.y, 0);
            centre.x += sc[i].x / sc.length;
            centre.y += sc[i].y / sc.length;
        }
        MolBond b = null;
        for (int i = 0; i < m.getBondCount(); i++) {
            if (m.getBond(i).getType() == 2) {
                b = m.getBond(i);
            }
        }
        DPoint3 p1 = sc[m.indexOf(b.getAtom1())], p2 = sc[m.indexOf(b.getAtom2())];
        int side = new AromatiCalc(sc, m).calcDoubleBondSidedness(b, b.getAtom1(), b.getAtom2(), p1, p2,
                m.getSSSR(), m.getSSSRIdxesForAtoms());
        // the inner line is on the side (ey, -ex) for +1: the ring centre must be there
        double ex = p2.x - p1.x, ey = p2.y - p1.y;
        double s = (centre.x - p1.x) * ey - (centre.y - p1.y) * ex;
        assertTrue(side != 0);
        assertEquals(Math.signum(s), (double) side, 0);
    }

    /** The structure is fitted around what is drawn: balls in spacefill, no hidden CH3 label. */
    @Test
    public void boundsHoldWhatIsDrawn() throws Exception {
        Molecule m = new MolHandler("CCO").getMolecule();
        m.clean(2, null);
        MolPainterCommon c = new MolPainterCommon();
        c.setImplicitH("hetero");
        MolPainter p = new MolPainter(c);
        p.setCentralized(true);
        java.awt.Dimension d = new java.awt.Dimension(400, 300);
        p.setBoundsFor(new beldetia.struc.MDocument(m));
        double wire = p.maxScale(d);
        p.setScreen(d);
        p.setScale(wire);
        // hetero shows "HO" left of O; the CH3 end stays unlabelled, so both ends get similar margins
        double left = p.calcGP(m.getAtom(2).getX(), 0, 0).x, right = d.width - p.calcGP(m.getAtom(0).getX(), 0, 0).x;
        assertTrue(left + " " + right, right < left);
        c.setRendering("spacefill");
        p.setBoundsFor(new beldetia.struc.MDocument(m));
        assertTrue(p.maxScale(d) < wire);
    }

    /** An R atom is labelled with its R-group number: "R1" takes more ink than "R". */
    @Test
    public void rAtomShowsItsRgroupNumber() throws Exception {
        assertTrue(ink(1) > ink(0) + 10);
    }

    /** A fitted cell holds the R-logic text drawn left of an R-group structure. */
    @Test
    public void fittedCellHoldsTheRLogicText() throws Exception {
        MDocument rg = new MolImporter(new java.io.ByteArrayInputStream(("<cml><MDocument><MChemicalStruct>"
                + "<molecule id=\"m1\"><atomArray><atom id=\"a1\" elementType=\"C\" x2=\"0\" y2=\"0\"/>"
                + "<atom id=\"a2\" elementType=\"R\" rgroupRef=\"1\" x2=\"1.54\" y2=\"0\"/></atomArray>"
                + "<bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/></bondArray></molecule>"
                + "<Rgroup rgroupID=\"1\" rlogicRange=\"&gt;0\" restH=\"true\"><molecule id=\"m2\"><atomArray>"
                + "<atom id=\"a3\" elementType=\"Cl\" x2=\"0\" y2=\"-3\"/></atomArray></molecule></Rgroup>"
                + "</MChemicalStruct></MDocument></cml>").getBytes("UTF-8"))).readDoc(null, null);
        assertEquals(0, inkOutside(rg, true, 400, 200));
    }

    /** A fitted cell holds the whole arc of an electron-flow arrow, not only its ends. */
    @Test
    public void fittedCellHoldsAnElectronFlowArc() throws Exception {
        Molecule m = MolImporter.importMol("C=CCCCC.[Cl-]");
        m.clean(2, null);
        MDocument flow = new MDocument(m);
        MEFlow f = new MEFlow(new MAtomSetPoint(new MolAtom[] {m.getAtom(6)}),
                new MAtomSetPoint(new MolAtom[] {m.getAtom(0)}), 2);
        f.setArcAngle(-250);
        flow.addObject(f);
        assertEquals(0, inkOutside(flow, false, 800, 150));
    }

    /** An electron-flow arc of more than 180 degrees is drawn as the long way round, not as the short arc. */
    @Test
    public void electronFlowArcBeyondHalfTurnIsTheLongArc() throws Exception {
        int shortArc = flowInkHeight(-110), longArc = flowInkHeight(-250);
        assertTrue(shortArc + " " + longArc, longArc > 2 * shortArc);
    }

    /** Clean 2D leaves the plus sign room between the labels of reaction components, and a fitted cell holds them. */
    @Test
    public void reactionRowLeavesThePlusRoomBetweenLabels() throws Exception {
        RxnMolecule r = (RxnMolecule) MolImporter.importMol("CCO.CC(=O)O>>CCOC(C)=O.O");
        r.clean(2, null);
        assertEquals(0, inkOutside(new MDocument(r), false, 400, 200));
        MolPainter p = new MolPainter(new MolPainterCommon());
        java.awt.Dimension d = new java.awt.Dimension(400, 200);
        p.setBoundsFor(new MDocument(r));
        p.setScreen(d);
        p.setScale(p.maxScale(d));
        // boxes of the labels too (copies out of the document, which would add the arrow): CH3 of ethanol and HO of
        // acetic acid, with a third of a bond for the plus between them (its glyph is narrower)
        java.awt.Rectangle ethanol = p.getBoundsFor(new MoleculeGraph[] {r.getReactant(0).cloneMolecule()}, p.getScale());
        java.awt.Rectangle acid = p.getBoundsFor(new MoleculeGraph[] {r.getReactant(1).cloneMolecule()}, p.getScale());
        assertTrue(ethanol + " " + acid + " " + p.getScale(), acid.x - ethanol.getMaxX() > 1.54 * p.getScale() / 3);
    }

    /** Dark pixels that a printer fitted to a w x h cell draws outside it. */
    private static int inkOutside(MDocument doc, boolean rlogic, int w, int h) {
        beldetia.marvin.MolPrinter p = new beldetia.marvin.MolPrinter();
        p.setRLogicVisible(rlogic);
        p.setDoc(doc);
        java.awt.Rectangle cell = new java.awt.Rectangle(w, h, w, h);
        p.setScale(p.maxScale(cell));
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(3 * w, 3 * h,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 3 * w, 3 * h);
        g.setClip(0, 0, 3 * w, 3 * h);
        p.paint(g, cell);
        int n = 0;
        for (int x = 0; x < 3 * w; x++) {
            for (int y = 0; y < 3 * h; y++) {
                n += !cell.contains(x, y) && (img.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
            }
        }
        return n;
    }

    /** Rows spanned by dark pixels of two far apart atoms joined by an electron flow of the given arc. */
    private static int flowInkHeight(double arc) throws Exception {
        Molecule m = new Molecule();
        MolAtom a = new MolAtom(8), b = new MolAtom(8);
        b.setXYZ(4, 0, 0);
        m.add(a);
        m.add(b);
        MDocument doc = new MDocument(m);
        MEFlow f = new MEFlow(new MAtomSetPoint(new MolAtom[] {a}), new MAtomSetPoint(new MolAtom[] {b}), 2);
        f.setArcAngle(arc);
        doc.addObject(f);
        beldetia.marvin.MolPrinter p = new beldetia.marvin.MolPrinter();
        p.setDoc(doc);
        p.setScale(30);
        java.awt.image.BufferedImage img = paint(p, 400, 400);
        int top = 400, bottom = -1;
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                if ((img.getRGB(x, y) & 0xff) < 128) {
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        return bottom - top;
    }

    /** The part of a multipage grid over the structure measures the same wherever the painter's corner is. */
    @Test
    public void multipageOverlapDoesNotDependOnTheCorner() throws Exception {
        Molecule m = new MolHandler("CCCCCC").getMolecule();
        m.clean(2, null);
        MDocument doc = new MDocument(m);
        DPoint3 c = m.calcCenter();
        doc.getPageSettings().setUpperLeftPoint(new DPoint3(c.x, c.y, 0));
        MolPainter p = new MolPainter(new MolPainterCommon());
        p.setBoundsFor(doc);
        p.setScreen(new java.awt.Dimension(400, 300));
        p.setScale(p.maxScale(new java.awt.Dimension(400, 300)));
        java.awt.Dimension atOrigin = p.calcMolMultipageBoundingRectangle(doc);
        p.setCorner(new java.awt.Point(60, 40));
        assertEquals(atOrigin, p.calcMolMultipageBoundingRectangle(doc));
    }

    /** What the printer draws on a white w x h image. */
    private static java.awt.image.BufferedImage paint(beldetia.marvin.MolPrinter p, int w, int h) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, w, h);
        p.paint(g, new java.awt.Rectangle(0, 0, w, h));
        return img;
    }

    private static int ink(int rgroup) throws Exception {
        Molecule m = new MolHandler("C*").getMolecule();
        m.clean(2, null);
        m.getAtom(1).setAtno(beldetia.struc.MolAtom.RGROUP);
        m.getAtom(1).setRgroup(rgroup);
        beldetia.marvin.MolPrinter p = new beldetia.marvin.MolPrinter(m);
        p.setScale(40);
        java.awt.image.BufferedImage img = paint(p, 300, 200);
        int n = 0;
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 200; y++) {
                n += (img.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
            }
        }
        return n;
    }
}
