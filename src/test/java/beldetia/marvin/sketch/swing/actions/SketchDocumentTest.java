/*
 * Exercises whole documents in one Sketch program, started once for the class on the graphics file
 * and closed after all tests. Each test reopens its input through open. open writes the text into
 * the class folder, loads it into the panel and waits until both a new document object and the
 * file name in the window title appear. It then fits the view and switches to rectangle select on
 * the event thread. Tests act through menus, popups and clicks at atom positions and check the
 * editor's document and molecules, some by exporting to mol and reading the result back. The Save
 * As test answers the file chooser from a second thread.
 */
package beldetia.marvin.sketch.swing.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Documents in the Sketch program: R-group definitions, MRV files with graphics and pages, the
 * file in the title, abbreviated groups and pasted text boxes, done as a user does. Each test opens
 * what it works on, so the order of the tests does not matter. Runs under Xvfb.
 */
public class SketchDocumentTest {

    /** A scaffold C-C-R1 and R1 = Cl or Br. */
    private static final String RGROUPS = "<?xml version=\"1.0\"?><cml><MDocument><MChemicalStruct><molecule id=\"m1\">"
        + "<atomArray><atom id=\"a1\" elementType=\"C\" x2=\"0\" y2=\"0\"/><atom id=\"a2\" elementType=\"C\" x2=\"1.54\" y2=\"0\"/>"
        + "<atom id=\"a3\" elementType=\"R\" rgroupRef=\"1\" x2=\"2.31\" y2=\"1.33\"/></atomArray>"
        + "<bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/><bond atomRefs2=\"a2 a3\" order=\"1\"/></bondArray></molecule>"
        + "<Rgroup rgroupID=\"1\"><molecule id=\"m2\"><atomArray><atom id=\"a4\" elementType=\"Cl\" x2=\"0\" y2=\"-4\"/></atomArray></molecule>"
        + "<molecule id=\"m3\"><atomArray><atom id=\"a5\" elementType=\"Br\" x2=\"3\" y2=\"-4\"/></atomArray></molecule></Rgroup>"
        + "</MChemicalStruct></MDocument></cml>";

    /** Ethanol with a rectangle and a text box on 2x2 pages. */
    private static final String GRAPHICS = "<?xml version=\"1.0\"?><cml><MDocument multipageEnabled=\"true\""
        + " multipageColumnCount=\"2\" multipageRowCount=\"2\" multipageSelectedPage=\"1\"><MChemicalStruct><molecule id=\"m1\">"
        + "<atomArray><atom id=\"a1\" elementType=\"C\" x2=\"0\" y2=\"0\"/><atom id=\"a2\" elementType=\"C\" x2=\"1.54\" y2=\"0\"/>"
        + "<atom id=\"a3\" elementType=\"O\" x2=\"2.31\" y2=\"1.33\"/></atomArray>"
        + "<bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/><bond atomRefs2=\"a2 a3\" order=\"1\"/></bondArray></molecule>"
        + "</MChemicalStruct><MRectangle id=\"o2\"><MPoint x=\"4\" y=\"2\"/><MPoint x=\"7\" y=\"2\"/><MPoint x=\"7\" y=\"0\"/>"
        + "<MPoint x=\"4\" y=\"0\"/></MRectangle><MTextBox id=\"o3\" autoSize=\"true\"><Field name=\"text\">hello</Field>"
        + "<MPoint x=\"0\" y=\"-2\"/><MPoint x=\"3\" y=\"-2\"/><MPoint x=\"3\" y=\"-3\"/><MPoint x=\"0\" y=\"-3\"/></MTextBox>"
        + "</MDocument></cml>";

    /**
     * One folder shared by all tests and kept until the class ends, since the program's files stay
     * in it for the whole run.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The single running program that every test drives, so a test starts from whatever state the
     * one before it left.
     */
    private static SketchUser user;
    @BeforeClass
    public static void startSketch() throws Exception {
        // Started on the graphics document; the tests do not depend on it, because each one opens
        // its own file.
        user = SketchUser.start(tmp, write("start.mrv", GRAPHICS));
    }

    @AfterClass
    public static void closeSketch() throws Exception {
        user.close();
    }

    /**
     * Overwrites any earlier file of the same name; the fixed inputs here are plain ASCII text.
     */
    private static File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return f;
    }

    /** Opens the file as File > Open does and waits until its document is shown (the title names it). */
    private static MDocument open(String name, String text) throws Exception {
        MDocument before = user.panel.getEditor().getDocument();
        user.panel.openMolfile(write(name, text), null);
        // Both conditions are needed: a new document object shows that reading has finished, and
        // the title prefix shows the document is this file. The wait gives up after about ten
        // seconds and returns whatever is shown.
        for (int i = 0; i < 100 && (user.panel.getEditor().getDocument() == before || !user.window.getTitle().startsWith(name)); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500); // the panel lays the structure out after reading it
        // Fitting the view and choosing rectangle select on the event thread gives every test the
        // same view and tool to start from.
        SwingUtilities.invokeAndWait(() -> {
            user.panel.autoScale();
            user.panel.getGUIModule().getActions().getAction("rectangleSelectMode").actionPerformed(null);
        });
        return user.panel.getEditor().getDocument();
    }

    /**
     * Counts objects of exactly class c; subclasses are left out because getClass is compared by
     * identity.
     */
    private static long count(MDocument doc, Class<?> c) {
        return doc.getAllObjects().stream().filter(o -> o.getClass() == c).count();
    }

    @Test
    public void rgroupMembersArePointedAndGrowInTheirMember() throws Exception {
        RgMolecule rg = (RgMolecule) open("rg.mrv", RGROUPS).getMainMoleculeGraph();
        Molecule member = rg.getRgroupMember(0, 0);
        MolAtom cl = member.getAtom(0);
        // a tool that joins a piece onto the atom (here the R-group attachment point) grows the member too
        Molecule br = rg.getRgroupMember(0, 1);
        // Choosing the attachment tool and clicking the member's atom must add one
        // attachment-point atom to that member only. The member count stays 2, the member grows to
        // 2 atoms with attachment order 1, and the root keeps its 3 atoms.
        SwingUtilities.invokeAndWait(() -> user.panel.getGUIModule().getActions()
                .getAction("createRgroupAttachment").actionPerformed(null));
        user.click(user.at(br.getAtom(0)));
        assertEquals(2, rg.getRgroupMemberCount(0));
        assertEquals("Br and its attachment point", 2, br.getAtomCount());
        assertEquals(1, br.getMaxRgroupAttachmentPointOrder());
        assertEquals(3, rg.getRoot().getAtomCount());
        user.popup(user.at(cl), "Charge", "+1");
        assertEquals("the member's atom has its popup", 1, cl.getCharge());
        // With the single bond tool, a click on the member's atom draws a bond whose new atom
        // joins that member, so the member reaches 2 atoms while the root still has 3.
        user.menu("Bond", "Single");
        user.click(user.at(cl));
        assertEquals("the bond drawn on the member joins the member", 2, member.getAtomCount());
        assertEquals(3, rg.getRoot().getAtomCount());
    }

    @Test
    public void openingAnMrvFileKeepsItsObjectsAndPages() throws Exception {
        // The ethanol atoms, one rectangle, one text box and the 2 by 2 page layout must all
        // survive reading the MRV text.
        MDocument doc = open("graphics.mrv", GRAPHICS);
        assertEquals(3, user.panel.getMol().getAtomCount());
        assertEquals(1, count(doc, MRectangle.class));
        assertEquals(1, count(doc, MTextBox.class));
        assertTrue(doc.getPageSettings().isEnabled());
        assertEquals(2, doc.getPageSettings().getRowCount());
        assertEquals(2, doc.getPageSettings().getColumnCount());
    }

    @Test
    public void saveAsPutsTheSavedFileInTheTitle() throws Exception {
        // Opening a SMILES file first is what makes SMILES the format expected in the Save As
        // filter checked below.
        open("before.smi", "CCO");
        File f = new File(tmp.getRoot(), "saved.mol");
        String[] offered = new String[1];
        // The chooser is answered from another thread that polls every 100 ms for up to 100
        // rounds. It reads the filter description, picks the target file and approves, and stops
        // quietly if it is interrupted or no chooser appears.
        Thread chooser = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                for (Window w : Window.getWindows()) {
                    JFileChooser c = w.isShowing() ? find(w) : null;
                    if (c != null) {
                        // offered is set in the same event-thread task, before approveSelection,
                        // so by the time the title names the saved file it has been filled.
                        SwingUtilities.invokeLater(() -> {
                            offered[0] = c.getFileFilter().getDescription();
                            c.setSelectedFile(f);
                            c.approveSelection();
                        });
                        return;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        chooser.start();
        user.menu("File", "Save As...");
        chooser.join();
        // Waits up to about five seconds for the title to name the saved file.
        for (int i = 0; i < 50 && !user.window.getTitle().startsWith("saved.mol"); i++) {
            Thread.sleep(100);
        }
        assertTrue(user.window.getTitle(), user.window.getTitle().startsWith("saved.mol"));
        // the dialog offers the export formats, the opened file's format first
        assertTrue(offered[0], offered[0].contains("SMILES"));
        // The written file is read back and must hold ethanol's 3 atoms.
        assertEquals(3, MolImporter.importMol(Files.readAllBytes(f.toPath())).getAtomCount());
    }

    /**
     * Depth-first search for the first JFileChooser below c, not checking c itself; returns null
     * when there is none.
     */
    private static JFileChooser find(java.awt.Container c) {
        for (java.awt.Component x : c.getComponents()) {
            if (x instanceof JFileChooser) {
                return (JFileChooser) x;
            }
            if (x instanceof java.awt.Container) {
                JFileChooser f = find((java.awt.Container) x);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    @Test
    public void abbreviatedGroupBringsItsAtoms() throws Exception {
        open("ethane.smi", "CC");
        // Structure > Abbreviated Groups... hands the chosen group on; a click on a methyl puts it there
        SwingUtilities.invokeAndWait(() -> user.panel.selectAbbrevGroup("COOH"));
        // Atom 1 is the second carbon of ethane; a click there puts COOH in its place. That gives
        // an Sgroup of 3 atoms, and once exported to mol and read back, 4 atoms in all: the other
        // C plus C, O and O.
        user.click(user.at(user.panel.getMol().getAtom(1)));
        Molecule m = user.panel.getMol();
        assertEquals("COOH", m.getSgroup(0).getSubscript());
        assertEquals("its C, O and O", 3, m.getSgroup(0).getAtomCount());
        String mol = MolExporter.exportToFormat(m, "mol");
        assertEquals(mol, 4, MolImporter.importMol(mol).getAtomCount());
        // NO2 ([N+](=O)[O-]): its N is attached, not a radical
        open("ethane2.smi", "CC");
        SwingUtilities.invokeAndWait(() -> user.panel.selectAbbrevGroup("NO2"));
        user.click(user.at(user.panel.getMol().getAtom(1)));
        // Read back from mol, the molecule has 4 atoms, the remaining C plus N, O and O, and each
        // one is checked for a zero radical.
        Molecule back = MolImporter.importMol(MolExporter.exportToFormat(user.panel.getMol(), "mol"));
        assertEquals(4, back.getAtomCount());
        for (int i = 0; i < back.getAtomCount(); i++) {
            assertEquals(back.getAtom(i).getSymbol() + " is no radical", 0, back.getAtom(i).getRadical());
        }
        // on a ring carbon, which it can't replace, the group comes bonded to it with its atoms
        open("xylene.smi", "Cc1ccc(C)cc1");
        SwingUtilities.invokeAndWait(() -> user.panel.selectAbbrevGroup("COOH"));
        // Atom 2 of this SMILES is a ring carbon. The group is added by a bond rather than by
        // replacing the atom, so xylene's 8 atoms plus C, O and O give 11.
        user.click(user.at(user.panel.getMol().getAtom(2)));
        Molecule read = MolImporter.importMol(MolExporter.exportToFormat(user.panel.getMol(), "mol"));
        // The group just added is taken to be the last Sgroup of the molecule read back.
        beldetia.struc.Sgroup cooh = read.getSgroup(read.getSgroupCount() - 1);
        assertEquals("COOH", cooh.getSubscript());
        assertEquals(11, read.getAtomCount());
        // The first legal attach atom is the group's C; its one ligand outside the group is the
        // ring carbon, which must then have 3 bonds, two in the ring and one to the group.
        MolAtom c = ((beldetia.struc.sgroup.SuperatomSgroup) cooh).getLegalAttachAtoms()[0];
        MolAtom ring = java.util.Arrays.stream(c.getLigands()).filter(x -> !cooh.hasAtom(x)).findFirst().get();
        assertEquals("its C is bonded to the ring carbon", 3, ring.getBondCount());
        for (MolAtom o : c.getLigands()) {
            // Each O must lie more than 2 units from the ring carbon, measured in the molecule's
            // own coordinates.
            assertTrue("its O atoms turn away from the ring", o == ring || o.getLocation().distance(ring.getLocation()) > 2);
        }
    }

    @Test
    public void copyAndPasteBringTheTextBox() throws Exception {
        // Select All, then Copy; the pause lets the copy finish before Paste.
        MDocument doc = open("paste.mrv", GRAPHICS);
        user.menu("Edit", "Select All");
        user.menu("Edit", "Copy");
        Thread.sleep(300);
        user.menu("Edit", "Paste");
        // A click at a fixed screen point puts the pasted copy down; afterwards the molecule holds
        // 6 atoms, twice ethanol's 3, and the document holds two text boxes.
        user.click(new Point(150, 650));
        MDocument now = user.panel.getEditor().getDocument();
        assertEquals(6, user.panel.getMol().getAtomCount());
        assertEquals(2, count(now, MTextBox.class));
    }
}
