/*
 * Exercises sketcher parts directly, without a window. It covers History's undo steps with their
 * scale and capacity, BondMerger's transform that carries a fragment bond onto a molecule bond,
 * and PeriodicSystemPanel's row and column lookup. It also checks that GUIModule builds actions,
 * menus and popups from an XML file. Structures come from chain, and the GUI tests use a per-test
 * temporary folder.
 */
package beldetia.marvin.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.sketch.swing.modules.periodic.PeriodicSystemPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules of the sketcher's parts: undo history, bond merging, the periodic table layout and the
 * GUI configuration.
 */
public class SketchRulesTest {

    /**
     * A new folder for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * n carbons 1.54 apart along x, single-bonded in order; n = 0 gives an empty molecule. The
     * atom count equals n, which the history tests use to tell steps apart.
     */
    private static Molecule chain(int n) {
        Molecule m = new Molecule();
        MolAtom prev = null;
        for (int i = 0; i < n; i++) {
            MolAtom a = new MolAtom(6);
            a.setXYZ(1.54 * i, 0, 0);
            m.add(a);
            if (prev != null) {
                m.add(new MolBond(prev, a, 1));
            }
            prev = a;
        }
        return m;
    }

    @Test
    public void historyUndoRedoAndNewStepDropsRedo() {
        History h = new History();
        h.historize(new MDocument(chain(1)), new Point(), 0, 28, new CTransform3D());
        h.historize(new MDocument(chain(2)), new Point(), 0, 28, new CTransform3D());
        // The third step records scale 40, which getScale reports while that step is current.
        h.historize(new MDocument(chain(3)), new Point(5, 5), 0, 40, new CTransform3D());
        assertTrue(h.isUndoable());
        assertFalse(h.isRedoable());
        assertEquals(40, h.getScale(), 0);

        // back returns the previous step, the 2-atom chain, and the scale goes back to that step's
        // 28.
        MDocument d = h.back();
        assertEquals(2, d.getMainMoleculeGraph().getAtomCount());
        assertEquals(28, h.getScale(), 0);
        assertTrue(h.isRedoable());
        // a copy is handed out: changing it leaves the history alone
        d.getMainMoleculeGraph().add(new MolAtom(8));
        assertEquals(2, h.getDocument().getMainMoleculeGraph().getAtomCount());

        assertEquals(3, h.forward().getMainMoleculeGraph().getAtomCount());
        h.back();
        h.back();
        assertFalse(h.isUndoable());
        // Historizing from the first step drops steps 2 and 3. getPreviousDocument(1) then gives
        // the 1-atom document that precedes the new 5-atom one.
        h.historize(new MDocument(chain(5)), new Point(), 0, 28, new CTransform3D());
        assertFalse("a new step drops what could be redone", h.isRedoable());
        assertEquals(1, h.getPreviousDocument(1).getMainMoleculeGraph().getAtomCount());
    }

    @Test
    public void historyKeepsItsCapacity() {
        History h = new History();
        // With capacity 2 and five steps, two backs lead from 5 atoms to 3 and no further. So only
        // the current step and two undo steps are kept.
        h.setCapacity(2);
        for (int i = 1; i <= 5; i++) {
            h.historize(new MDocument(chain(i)), new Point(), 0, 28, new CTransform3D());
        }
        h.back();
        h.back();
        assertFalse(h.isUndoable());
        assertEquals(3, h.getDocument().getMainMoleculeGraph().getAtomCount());
    }

    @Test
    public void bondMergerPutsFragmentBondOntoMoleculeBond() {
        MolAtom a1 = new MolAtom(6);
        MolAtom a2 = new MolAtom(6);
        a1.setXYZ(1, 1, 0);
        a2.setXYZ(1, 2.54, 0);
        MolBond b = new MolBond(a1, a2, 1);
        MolAtom f1 = new MolAtom(6);
        MolAtom f2 = new MolAtom(6);
        f1.setXYZ(10, 0, 0);
        f2.setXYZ(11.54, 0, 0);
        MolBond fb = new MolBond(f1, f2, 1);
        // The fragment bond runs along x from (10,0); the molecule bond runs along y from (1,1) to
        // (1,2.54), with the same length. The transform must therefore turn a quarter turn and
        // shift, so that f1 lands on a1 and f2 on a2.
        CTransform3D t = new BondMerger(b, fb, new CTransform3D()).getTransform();
        DPoint3 p1 = f1.getLocation();
        DPoint3 p2 = f2.getLocation();
        t.transform(p1);
        t.transform(p2);
        assertEquals(1, p1.x, 1e-9);
        assertEquals(1, p1.y, 1e-9);
        assertEquals(1, p2.x, 1e-9);
        assertEquals(2.54, p2.y, 1e-9);
        // False when the second bond has the same atom order as b, true when its atoms are
        // reversed.
        assertFalse(BondMerger.areInOppositeDirection(b, new MolBond(a1, a2, 1), new CTransform3D()));
        assertTrue(BondMerger.areInOppositeDirection(b, new MolBond(a2, a1, 1), new CTransform3D()));
    }

    /** In a view turned out of the molecule plane, the fragment bond still lands on the molecule bond. */
    @Test
    public void bondMergerAlignsBondsInARotatedView() {
        MolAtom a1 = new MolAtom(6);
        MolAtom a2 = new MolAtom(6);
        // The molecule bond runs along z, from the origin to (0,0,1.54).
        a2.setXYZ(0, 0, 1.54);
        MolAtom f1 = new MolAtom(6);
        MolAtom f2 = new MolAtom(6);
        f1.setXYZ(10, 0, 0);
        f2.setXYZ(11.54, 0, 0);
        CTransform3D view = new CTransform3D();
        // The view is turned a quarter turn about x. f2 must still end up on a2 in model
        // coordinates, at (0,0,1.54).
        view.setRotation(1, 0, 0, Math.PI / 2);
        CTransform3D t = new BondMerger(new MolBond(a1, a2, 1), new MolBond(f1, f2, 1), view).getTransform();
        DPoint3 p2 = f2.getLocation();
        t.transform(p2);
        assertEquals(0, p2.x, 1e-9);
        assertEquals(0, p2.y, 1e-9);
        assertEquals(1.54, p2.z, 1e-9);
    }

    @Test
    public void periodicTableLayout() {
        // Rows and columns count from 1: hydrogen is in column 1, helium in 18, carbon in column
        // 14 of row 2. Lanthanum (57) is placed in row 8 and uranium (92) in row 9, below the main
        // table.
        assertEquals(1, PeriodicSystemPanel.getColumn(1));
        assertEquals(18, PeriodicSystemPanel.getColumn(2));
        assertEquals(14, PeriodicSystemPanel.getColumn(6));
        assertEquals(2, PeriodicSystemPanel.getRow(6));
        assertEquals(17, PeriodicSystemPanel.getColumn(17));
        assertEquals(8, PeriodicSystemPanel.getColumn(26));
        assertEquals(4, PeriodicSystemPanel.getRow(26));
        assertEquals(4, PeriodicSystemPanel.getColumn(72));
        assertEquals(6, PeriodicSystemPanel.getRow(72));
        assertEquals(8, PeriodicSystemPanel.getRow(57));
        assertEquals(3, PeriodicSystemPanel.getColumn(57));
        assertEquals(9, PeriodicSystemPanel.getRow(92));
        assertEquals(18, PeriodicSystemPanel.getColumn(118));
    }

    /** An action class with values, as the configuration makes them. */
    public static class Shade extends AbstractAction implements EnumeratedAction<String> {
        private static final long serialVersionUID = 1L;
        /**
         * Package-private so the test can read which value the configuration set.
         */
        String value;

        /**
         * "shade.dark" gets its value from this list, while "shade.L" comes from an explicit value
         * element with key L.
         */
        public String[] getValues() {
            return new String[] {"light", "dark"};
        }

        public void setValue(String v) {
            value = v;
        }

        public void actionPerformed(ActionEvent e) {
        }
    }

    @Test
    public void guiModuleReadsActionsMenusAndPopups() throws Exception {
        File f = tmp.newFile("gui.xml");
        // One action declares a value keyed L, and another names a class that does not exist. The
        // menu lists shade.L, a separator, shade.dark and the missing action; popup p holds
        // shade.dark.
        String xml = "<configuration name='t'>"
            + "<action id='shade' class='" + Shade.class.getName() + "' category='view'>"
            + "<value key='L' name='&amp;Light'/></action>"
            + "<action id='missing' class='no.such.Action'/>"
            + "<menubar><menu id='view' name='&amp;View'><item id='shade.L'/><separator/>"
            + "<item id='shade.dark'/><item id='missing'/></menu></menubar>"
            + "<popup id='p'><item id='shade.dark'/></popup>"
            + "</configuration>";
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        GUIModule m = new GUIModule(f.toURI().toURL());
        Shade light = (Shade) m.getActions().getAction("shade.L");
        assertEquals("light", light.value);
        // The & before the mnemonic letter is removed from the name.
        assertEquals("Light", light.getValue(javax.swing.Action.NAME));
        assertEquals("view", m.getActions().getActionCategoryID("shade.L"));
        assertEquals("dark", ((Shade) m.getActions().getAction("shade.dark")).value);
        assertNull("an action that cannot be made is left out", m.getActions().getAction("missing"));

        JMenuBar mb = m.getMenuBar();
        JMenu view = mb.getMenu(0);
        assertEquals("View", view.getText());
        // Selecting the menu fills its items before they are counted.
        view.setSelected(true);
        // two items and the separator; the missing action has no item
        assertEquals(3, view.getItemCount());
        assertNotNull(m.getGUIRegistry().getPopup("p"));
        // No toolbar is declared, so any toolbar lookup gives null.
        assertNull(m.getToolBar("none"));
        assertNotNull(new Context(light).lookup(Shade.class));
    }

    @Test(expected = ConfigurationException.class)
    public void guiModuleRefusesMissingConfiguration() throws Exception {
        // A file that does not exist gives ConfigurationException.
        new GUIModule(new File(tmp.getRoot(), "none.xml").toURI().toURL());
    }
}
