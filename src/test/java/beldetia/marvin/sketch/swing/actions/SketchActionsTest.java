/*
 * Drives one Sketch window, shared by every test through a static SketchUser that is started on
 * phenol before the tests and closed after them. Most tests first call open, which writes a
 * molfile into the temporary folder, loads it into the content pane, waits for the expected atom
 * count and switches back to rectangle selection. The test then picks menu or popup entries by
 * their labels and checks the molecule, the document or the panel. Screen points come from
 * SketchUser.at for atoms and from between for bonds. Settings one test changes in the shared
 * window can stay for the tests that follow.
 */
package beldetia.marvin.sketch.swing.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The entries of the sketcher's menus and popups (sketch-configuration.xml), one family each, chosen
 * as a user does in the Sketch program on a structure it opened. Runs under Xvfb.
 */
public class SketchActionsTest {

    /** Phenol: atoms 0-5 the ring, 6 the oxygen on atom 0. */
    private static final String PHENOL = "\n  test\n\n"
        + "  7  7  0  0  0  0            999 V2000\n"
        + "    0.0000    1.4000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.2124    0.7000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.2124   -0.7000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.0000   -1.4000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "   -1.2124   -0.7000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "   -1.2124    0.7000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.0000    2.8000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  2  0  0  0  0\n  2  3  1  0  0  0  0\n  3  4  2  0  0  0  0\n"
        + "  4  5  1  0  0  0  0\n  5  6  2  0  0  0  0\n  6  1  1  0  0  0  0\n  1  7  1  0  0  0  0\n"
        + "M  END\n";

    /** Acetic acid with its COOH as an abbreviated group. */
    private static final String ACID = "\n  test\n\n"
        + "  4  3  0  0  0  0            999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.5000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.2500    1.2990    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.2500   -1.2990    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n  2  3  2  0  0  0  0\n  2  4  1  0  0  0  0\n"
        + "M  STY  1   1 SUP\nM  SAL   1  3   2   3   4\nM  SBL   1  1   1\nM  SMT   1 COOH\n"
        + "M  END\n";

    /**
     * The folder is created before startSketch and deleted after closeSketch. The start file and
     * every file that open writes therefore exist for the whole run.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The one sketcher session shared by all tests. The panel, the view settings and the dialog
     * list it records carry over from one test to the next.
     */
    private static SketchUser user;
    @BeforeClass
    public static void startSketch() throws Exception {
        // The class rule has created the folder's root by the time this runs, so write can place
        // the start file there.
        user = SketchUser.start(tmp, write("start.mol", PHENOL));
    }

    @AfterClass
    public static void closeSketch() throws Exception {
        user.close();
    }

    /**
     * Writes the molfile as US-ASCII bytes, which is enough because the molfile strings here hold
     * only ASCII characters. A file of the same name is overwritten.
     */
    private static File write(String name, String molfile) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), molfile.getBytes(StandardCharsets.US_ASCII));
        return f;
    }

    /** Opens the structure, as File > Open does, and waits until it is shown. */
    private static Molecule open(String molfile, int atoms) throws Exception {
        // The nanoTime suffix gives each call a file name of its own, even when the same text is
        // opened twice.
        File f = write("t" + System.nanoTime() + ".mol", molfile);
        ((MSketchPane) user.window.getContentPane()).setMol(f, null);
        // Polls up to 100 times, 100 ms apart (about 10 s), for the new atom count. When the
        // previous structure had the same count, as phenol after phenol does, the loop ends at
        // once and only the fixed wait below covers the load. If the count never matches, the
        // assertion after the waits fails.
        for (int i = 0; i < 100 && user.panel.getMol().getAtomCount() != atoms; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500); // the panel lays the structure out after reading it
        // A previous test may have left a drawing tool active, so rectangle selection is switched
        // on here, on the event thread. Later clicks and popups then select rather than draw.
        SwingUtilities.invokeAndWait(() -> user.panel.getGUIModule().getActions()
                .getAction("rectangleSelectMode").actionPerformed(null));
        assertEquals(atoms, user.panel.getMol().getAtomCount());
        // Returns the panel's own molecule, so the caller's assertions see the changes later
        // actions make to its atoms.
        return user.panel.getMol();
    }

    /**
     * Midpoint of the two atoms' screen points, using integer division. For example, atoms at
     * (100,200) and (141,210) give (120,205), a point on their bond that a bond popup can be
     * opened at.
     */
    private static Point between(MolAtom a, MolAtom b) {
        Point p = user.at(a);
        Point q = user.at(b);
        return new Point((p.x + q.x) / 2, (p.y + q.y) / 2);
    }

    /**
     * Works on atom 6, the oxygen. The dialog list is cleared before Properties, so the first
     * check looks only at titles recorded from then on.
     */
    @Test
    public void atomPopupSetsChargeIsotopeRadicalAndOpensProperties() throws Exception {
        Molecule m = open(PHENOL, 7);
        MolAtom o = m.getAtom(6);
        user.popup(user.at(o), "Charge", "+1");
        user.popup(user.at(o), "Isotope", "O-18");
        user.popup(user.at(o), "Radical", "Monovalent");
        assertEquals(1, o.getCharge());
        assertEquals(18, o.getMassno());
        assertEquals(1, o.getRadical());
        user.dialogs.clear();
        user.closingDialogs(() -> user.popup(user.at(o), "Properties..."));
        assertTrue(user.dialogs.toString(), user.dialogs.contains("Edit properties of atom (O)"));
        // the atom popup names its Attach Data entry, which opens its dialog
        user.closingDialogs(() -> user.popup(user.at(o), "Attach Data..."));
        assertTrue(user.dialogs.toString(), user.dialogs.contains("Attach Data"));
    }

    /**
     * Atom 3 is first made an R2 atom, so that the popup of its bond to atom 2 offers the R2
     * ligand orders. Choosing "R2 - 2" sets that bond as ligand 2 of the R-atom.
     */
    @Test
    public void bondPopupSetsLigandOrderOfRgroup() throws Exception {
        Molecule m = open(PHENOL, 7);
        user.popup(user.at(m.getAtom(3)), "R-group", "R2");
        assertEquals(MolAtom.RGROUP, m.getAtom(3).getAtno());
        user.popup(between(m.getAtom(3), m.getAtom(2)), "Ligand Order", "R2 - 2");
        assertEquals(2, m.getAtom(3).getLigandOrder(m.getAtom(2)));
    }

    /**
     * Transforms act on the selection, so Select All comes before each one. In the molfile the
     * oxygen is at y 2.8 and atom 3 at y -1.4. Mirroring puts the oxygen below atom 3, and a 180°
     * rotation brings it back above.
     */
    @Test
    public void structureMenuMirrorsAndRotates() throws Exception {
        Molecule m = open(PHENOL, 7);
        user.menu("Edit", "Select All");
        user.menu("Structure", "Transform", "Mirror Vertically");
        assertTrue("the oxygen is below the ring", m.getAtom(6).getY() < m.getAtom(3).getY());
        user.menu("Edit", "Select All");
        user.menu("Structure", "Transform", "Rotate 180° in Canvas");
        assertTrue("and above it again", m.getAtom(6).getY() > m.getAtom(3).getY());
    }

    /**
     * The superatom group's SAL line lists atoms 2, 3 and 4 (1-based), which are indices 1 to 3.
     * Contracting shows those three as one atom, so 4 - 3 + 1 = 2 atoms remain. Expanding gives 4
     * again. The Ungroup popup is opened on index 2, an oxygen of the group.
     */
    @Test
    public void groupEntriesContractExpandAndUngroup() throws Exception {
        open(ACID, 4);
        user.menu("Structure", "Group", "Contract Group");
        assertEquals("COOH is shown as one atom", 2, user.panel.getMol().getAtomCount());
        user.menu("Structure", "Group", "Expand Group");
        assertEquals(4, user.panel.getMol().getAtomCount());
        user.popup(user.at(user.panel.getMol().getAtom(2)), "Ungroup");
        assertEquals("the group is gone, its atoms stay", 0, user.panel.getMol().getSgroupCount());
        assertEquals(4, user.panel.getMol().getAtomCount());
    }

    /**
     * With the whole ring selected, the Markush bond adds a multicenter and an end atom, so 7 + 2
     * = 9 atoms, and one bond, so 7 + 1 = 8 bonds.
     */
    @Test
    public void structureMenuAddsMarkushBondAndEditsGroupsAndData() throws Exception {
        Molecule m = open(PHENOL, 7);
        user.menu("Edit", "Select All");
        user.menu("Structure", "Add Markush Bond");
        assertEquals("the multicenter and the atom at the end of its bond", 9, m.getAtomCount());
        assertEquals(8, m.getBondCount());
        // the group dialog's OK renames a superatom
        Molecule acid = open(ACID, 4);
        // Calls the editor's replaceGroup directly on the event thread with the new subscript
        // CO2H, instead of going through the dialog.
        SwingUtilities.invokeAndWait(() -> user.panel.getEditor().replaceGroup(acid.getSgroup(0), 0, 0, "CO2H", "", 1, 1));
        assertEquals("CO2H", acid.getSgroup(0).getSubscript());
        // a data group read from a molfile has its label and its Edit Data dialog
        Molecule d = open(PHENOL.replace("M  END", "M  STY  1   1 DAT\nM  SAL   1  1   7\nM  SDT   1 comment\n"
                + "M  SDD   1     0.5000    3.0000    DA    ALL  1       5\nM  SCD   1 hello\nM  END"), 7);
        // The SAL line attaches the data group to atom 7 (1-based), the oxygen at index 6, and SDD
        // gives its label a position. A non-null absolute position means the label was placed.
        assertTrue(((beldetia.struc.sgroup.DataSgroup) d.getSgroup(0)).getAbsoluteXY() != null);
        // Clicking the oxygen selects the atom that carries the data group, which Edit Data then
        // opens.
        user.click(user.at(d.getAtom(6)));
        user.dialogs.clear();
        user.closingDialogs(() -> user.menu("Structure", "Edit Data..."));
        assertTrue(user.dialogs.toString(), user.dialogs.contains("Attach Data"));
    }

    /**
     * The ellipse is dragged from (80,450) to (200,550), so the middle of its top edge is at
     * ((80+200)/2, 450) = (140,450). Both object popups are opened there, after switching back to
     * selection so that the right click hits the object.
     */
    @Test
    public void insertMenuDrawsEllipseThatObjectPopupRemoves() throws Exception {
        open(PHENOL, 7);
        int n = user.panel.getEditor().getDocument().getObjectCount();
        user.menu("Insert", "Ellipse");
        user.drag(new Point(80, 450), new Point(200, 550));
        assertEquals(n + 1, user.panel.getEditor().getDocument().getObjectCount());
        SwingUtilities.invokeAndWait(() -> user.panel.getGUIModule().getActions()
                .getAction("rectangleSelectMode").actionPerformed(null));
        user.popup(new Point(140, 450), "Bring to Front");
        user.popup(new Point(140, 450), "Remove Object");
        assertEquals(n, user.panel.getEditor().getDocument().getObjectCount());
    }

    /**
     * The plain arrow is the last object added and is checked through MPolyline.isArrow. The
     * reaction arrow is then drawn separately, at y 650.
     */
    @Test
    public void insertMenuArrowsHaveTheirHeads() throws Exception {
        open(PHENOL, 7);
        user.menu("Insert", "Arrow");
        user.drag(new Point(80, 450), new Point(200, 550));
        beldetia.struc.MDocument doc = user.panel.getEditor().getDocument();
        assertTrue(((beldetia.struc.graphics.MPolyline) doc.getObject(doc.getObjectCount() - 1)).isArrow());
        user.menu("Insert", "Reaction Arrow", "Reaction Arrow");
        // away from the arrow's free end, where the reaction arrow may not end
        user.drag(new Point(80, 650), new Point(200, 650));
        assertTrue("the reaction arrow is painted with the objects",
                doc.getAllObjects().stream().anyMatch(o -> o instanceof beldetia.struc.graphics.MRArrow));
    }

    /**
     * The Mouse Drag mode is set back to Translate after the zoom check, so later drags in the
     * shared window translate instead of zoom. Around Z Axis runs inside closingDialogs so that
     * any dialog it opens gets closed, and it sets rotation mode 3.
     */
    @Test
    public void viewAndEditMenusChangeTheView() throws Exception {
        open(PHENOL, 7);
        boolean ez = user.panel.isEzVisible();
        user.menu("View", "E/Z Labels");
        assertEquals(!ez, user.panel.isEzVisible());
        user.menu("View", "Mouse Drag", "Zoom");
        assertEquals("zoom", user.panel.getNavmode());
        user.menu("View", "Mouse Drag", "Translate");
        user.menu("View", "White Background");
        assertEquals(Color.WHITE, user.panel.getMolbg());
        user.menu("Edit", "Select All");
        user.closingDialogs(() -> user.menu("Edit", "Transformation", "Around Z Axis"));
        assertEquals(3, user.panel.getEditor().get3DRotationMode());
    }

    /**
     * Printing may open its dialog late, so the poll inside closingDialogs waits up to 50 × 100 ms
     * for any dialog to be recorded. That dialog is then closed by the same call.
     */
    @Test
    public void fileMenuOpensPubChemSearchAndPrints() throws Exception {
        open(PHENOL, 7);
        user.dialogs.clear();
        user.closingDialogs(() -> user.menu("File", "Open With", "PubChem..."));
        assertTrue(user.dialogs.toString(), user.dialogs.contains("Search in PubChem"));
        user.dialogs.clear();
        user.closingDialogs(() -> {
            user.menu("File", "Print...");
            for (int i = 0; i < 50 && user.dialogs.isEmpty(); i++) {
                Thread.sleep(100);
            }
        });
        assertTrue("printing asks for the printer or says there is none", !user.dialogs.isEmpty());
    }

    /**
     * Ten or more atoms means at least three beyond phenol's seven. Atom 7 is the first new atom,
     * and the last atom lies more than 2 units to its right, following the left-to-right drag.
     */
    @Test
    public void bondMenuCurvedChainGrowsTowardThePointer() throws Exception {
        Molecule m = open(PHENOL, 7);
        user.menu("Bond", "Curved Chain");
        user.drag(new Point(60, 660), new Point(560, 660));
        assertTrue("a chain of several atoms", m.getAtomCount() >= 10);
        assertTrue("drawn from left to right", m.getAtom(m.getAtomCount() - 1).getX() > m.getAtom(7).getX() + 2);
    }

    /**
     * Opens an MRV file instead of a molfile: a carbon bonded to an R1 atom, and an R1 definition
     * whose one member is a C-Cl pair. The poll waits until the R-group appears.
     * getRgroupMember(0, 0) is that member, and c is its carbon.
     */
    @Test
    public void rgroupAttachmentToolAddsNumberedPointsThatTheAtomMenuRenumbers() throws Exception {
        open(PHENOL, 7);
        File f = new File(tmp.getRoot(), "rg.mrv");
        Files.write(f.toPath(), ("<?xml version=\"1.0\"?><cml><MDocument><MChemicalStruct><molecule id=\"m1\"><atomArray>"
                + "<atom id=\"a1\" elementType=\"C\" x2=\"0\" y2=\"0\"/><atom id=\"a2\" elementType=\"R\" rgroupRef=\"1\" x2=\"1.54\" y2=\"0\"/>"
                + "</atomArray><bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/></bondArray></molecule><Rgroup rgroupID=\"1\"><molecule id=\"m2\">"
                + "<atomArray><atom id=\"a3\" elementType=\"C\" x2=\"4\" y2=\"0\"/><atom id=\"a4\" elementType=\"Cl\" x2=\"5.54\" y2=\"0\"/>"
                + "</atomArray><bondArray><bond atomRefs2=\"a3 a4\" order=\"1\"/></bondArray></molecule></Rgroup></MChemicalStruct></MDocument></cml>")
                .getBytes(StandardCharsets.US_ASCII));
        ((MSketchPane) user.window.getContentPane()).setMol(f, null);
        for (int i = 0; i < 100 && ((RgMolecule) user.panel.getEditor().getDocument().getMainMoleculeGraph()).getRgroupCount() == 0; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500); // the panel lays the structure out after reading it
        Molecule member = ((RgMolecule) user.panel.getEditor().getDocument().getMainMoleculeGraph()).getRgroupMember(0, 0);
        MolAtom c = member.getAtom(0);
        SwingUtilities.invokeAndWait(() -> user.panel.autoScale()); // View > Fit: the R1 definition in view
        Thread.sleep(300);
        user.menu("Structure", "R-group Attachment Point");
        user.click(user.at(c));
        user.click(user.at(c));
        // each click adds an attachment point on the atom, numbered 1 and 2, which are drawn by their order
        MolAtom first = c.getBond(1).getOtherAtom(c);
        MolAtom second = c.getBond(2).getOtherAtom(c);
        assertEquals(MolAtom.ATTACHMENT_POINT, second.getAtno());
        assertEquals(1, first.getRgroupAttachmentPointOrder());
        assertEquals(2, second.getRgroupAttachmentPointOrder());
        SwingUtilities.invokeAndWait(() -> user.panel.getGUIModule().getActions()
                .getAction("rectangleSelectMode").actionPerformed(null));
        // Selecting the second point and choosing 1 swaps the numbers, so the first point becomes
        // 2. Reset View then undoes the autoscale for later tests.
        user.click(user.at(second));
        user.menu("Atom", "R-group Attachment", "1");
        assertEquals(1, second.getRgroupAttachmentPointOrder());
        assertEquals(2, first.getRgroupAttachmentPointOrder());
        user.menu("View", "Reset View");
    }

    /**
     * Hides the Structure menu and its separator in the live registry, then checks that a clone
     * keeps both hidden. The finally block makes them visible again, because the registry belongs
     * to the shared window.
     */
    @Test
    public void hiddenMenuAndSeparatorStayHiddenInACopyOfTheMenus() throws Exception {
        GUIRegistry reg = user.panel.getGUIModule().getGUIRegistry();
        ItemGroup structure = (ItemGroup) reg.getMenuBar().getItem("structure");
        Item separator = structure.getItem("separator0");
        SwingUtilities.invokeAndWait(() -> { structure.setVisible(false); separator.setVisible(false); });
        try {
            ItemGroup copy = (ItemGroup) reg.clone().getMenuBar().getItem("structure");
            assertFalse("the hidden menu", copy.isVisible());
            assertFalse("the hidden separator", copy.getItem(separator.getID()).isVisible());
        } finally {
            SwingUtilities.invokeAndWait(() -> { structure.setVisible(true); separator.setVisible(true); });
        }
    }
}
