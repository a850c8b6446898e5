/*
 * Builds a list of 3D structures from one molecule and offers them in a dialog, writing the chosen
 * one back into a cell of the panel. modfunc calls conformers, which picks up to MAX_BONDS
 * open-chain single bonds, records the atoms on one side of each, and turns those atoms about the
 * bond axis in every combination of 0, 120 and 240 degrees. Each turned copy is kept only if
 * clashes finds no non-neighbouring atoms closer than MIN_DISTANCE. The source molecule is only
 * cloned, never moved; show lays the copies out in a grid of at most three columns.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Conformers window of a molecule panel (loaded as "view.swing.ShowConformers" by "Clean 3D,
 * select conformer"): shows conformers of the 3D structure in a viewer pane; the one selected
 * replaces the molecule of the cell when OK is pressed.
 * <p>
 * Stand-in for a conformer search (no served package provides one): the conformers are the
 * structure with its open-chain single bonds turned by 120 and 240 degrees, in every
 * combination of the first {@value #MAX_BONDS} such bonds, without clashing atoms.
 */
public class ShowConformers extends MarvinModule {
    private static final long serialVersionUID = 1L;

    /**
     * With three bonds and three turns each there are 3^3 = 27 combinations, the first being the
     * unturned structure.
     */
    static final int MAX_BONDS = 3;
    /**
     * Counts the unturned structure too, so at most eight turned copies are added.
     */
    static final int MAX_CONFORMERS = 9;
    /** Atoms more than two bonds apart must stay this far apart (Angstrom). */
    private static final double MIN_DISTANCE = 1.0;

    /**
     * Cell of the panel whose molecule is replaced on OK.
     */
    private final int icell;
    private final Molecule mol;
    private final transient MolPanel panel;
    private final transient ErrorDisplay errorDisplay;

    public ShowConformers(int icell, Molecule m, MolPanel panel, ErrorDisplay errorDisplay) {
        this.icell = icell;
        this.mol = m;
        this.panel = panel;
        this.errorDisplay = errorDisplay;
    }

    /**
     * Any RuntimeException from building or showing the list is reported through errorDisplay
     * instead of escaping; the return value is always null.
     */
    public Object modfunc(Object arg) {
        try {
            show(conformers(mol));
        } catch (RuntimeException ex) {
            errorDisplay.error("Cannot show the conformers", ex);
        }
        return null;
    }

    /** The structure itself first, then its rotamers. */
    static List<Molecule> conformers(Molecule m) {
        List<Molecule> result = new ArrayList<Molecule>();
        result.add(m.cloneMolecule());
        List<int[]> bonds = new ArrayList<int[]>();  // {bond index, side atoms...}
        // Stops scanning once MAX_BONDS usable bonds are found, so only the first such bonds in
        // bond order are turned.
        for (int b = 0; b < m.getBondCount() && bonds.size() < MAX_BONDS; b++) {
            MolBond bond = m.getBond(b);
            MolAtom a1 = bond.getAtom1();
            MolAtom a2 = bond.getAtom2();
            // A bond whose atom has a single bond is skipped, since turning a terminal atom about
            // its own bond would not move it.
            if (bond.getType() != 1 || a1.getBondCount() < 2 || a2.getBondCount() < 2) {
                continue;
            }
            int[] side = side(m, bond);
            if (side != null) {
                int[] entry = new int[side.length + 1];
                entry[0] = b;
                System.arraycopy(side, 0, entry, 1, side.length);
                bonds.add(entry);
            }
        }
        // Each k from 1 to combos-1 is read as base-3 digits, one per bond, and k = 0 is the
        // structure already added.
        int combos = (int) Math.pow(3, bonds.size());
        for (int k = 1; k < combos && result.size() < MAX_CONFORMERS; k++) {
            Molecule c = m.cloneMolecule();
            int code = k;
            for (int[] entry : bonds) {
                // For example, k = 5 gives digit 2 for the first bond (240 degrees), then code 1
                // gives digit 1 for the second (120 degrees), and code 0 leaves the third
                // unturned.
                int turn = code % 3;
                code /= 3;
                if (turn > 0) {
                    rotate(c, entry, turn * 2 * Math.PI / 3);
                }
            }
            // Rejected copies do not count toward MAX_CONFORMERS, so the loop may test more
            // combinations than it keeps.
            if (!clashes(c)) {
                result.add(c);
            }
        }
        return result;
    }

    /** The atoms on the second atom's side of a bond, or null if the bond is in a ring. */
    private static int[] side(Molecule m, MolBond bond) {
        // Breadth-first walk from atom2 that never crosses the bond itself; reaching atom1 by
        // another path means both ends are linked, so the bond is in a ring.
        Set<MolAtom> seen = new HashSet<MolAtom>();
        Deque<MolAtom> todo = new ArrayDeque<MolAtom>();
        seen.add(bond.getAtom2());
        todo.add(bond.getAtom2());
        while (!todo.isEmpty()) {
            MolAtom a = todo.poll();
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                if (b == bond) {
                    continue;
                }
                MolAtom o = b.getOtherAtom(a);
                if (o == bond.getAtom1()) {
                    return null;
                }
                if (seen.add(o)) {
                    todo.add(o);
                }
            }
        }
        // The indexes refer to m and are looked up again in each clone by rotate.
        int[] r = new int[seen.size()];
        int i = 0;
        for (MolAtom a : seen) {
            r[i++] = m.indexOf(a);
        }
        return r;
    }

    /** Turns the side atoms of the bond (entry: bond index, side atom indexes) by phi. */
    private static void rotate(Molecule c, int[] entry, double phi) {
        MolBond bond = c.getBond(entry[0]);
        // Atom1 stays fixed as the origin, and the axis is the unit vector from atom1 to atom2, so
        // atom2, which lies on that axis, keeps its place.
        DPoint3 p = bond.getAtom1().getLocation();
        DPoint3 q = bond.getAtom2().getLocation();
        double ux = q.x - p.x, uy = q.y - p.y, uz = q.z - p.z;
        double len = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= len;
        uy /= len;
        uz /= len;
        double cos = Math.cos(phi), sin = Math.sin(phi);
        for (int i = 1; i < entry.length; i++) {
            MolAtom a = c.getAtom(entry[i]);
            // Each side atom is shifted so that atom1 is at the origin, rotated, then shifted
            // back.
            double x = a.getX() - p.x, y = a.getY() - p.y, z = a.getZ() - p.z;
            double dot = ux * x + uy * y + uz * z;
            // Rodrigues' rotation about the bond axis
            double rx = x * cos + (uy * z - uz * y) * sin + ux * dot * (1 - cos);
            double ry = y * cos + (uz * x - ux * z) * sin + uy * dot * (1 - cos);
            double rz = z * cos + (ux * y - uy * x) * sin + uz * dot * (1 - cos);
            a.setXYZ(rx + p.x, ry + p.y, rz + p.z);
        }
    }

    private static boolean clashes(Molecule c) {
        int n = c.getAtomCount();
        // Each unordered pair is tested once by starting j at i + 1.
        for (int i = 0; i < n; i++) {
            MolAtom a = c.getAtom(i);
            for (int j = i + 1; j < n; j++) {
                MolAtom b = c.getAtom(j);
                // Bonded atoms and atoms sharing a neighbour are close by their geometry, so only
                // pairs at least three bonds apart are tested.
                if (within2Bonds(a, b)) {
                    continue;
                }
                double dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
                // Comparing squared lengths avoids a square root for every pair.
                if (dx * dx + dy * dy + dz * dz < MIN_DISTANCE * MIN_DISTANCE) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean within2Bonds(MolAtom a, MolAtom b) {
        for (int i = 0; i < a.getBondCount(); i++) {
            // True when b is a direct neighbour of a, or a neighbour of one of a's neighbours.
            MolAtom o = a.getBond(i).getOtherAtom(a);
            if (o == b) {
                return true;
            }
            for (int j = 0; j < o.getBondCount(); j++) {
                if (o.getBond(j).getOtherAtom(o) == b) {
                    return true;
                }
            }
        }
        return false;
    }

    private void show(final List<Molecule> confs) {
        final MViewPane view = new MViewPane();
        // The list always holds the unturned structure, so cols is at least 1; seven entries give
        // 3 columns and (7 + 2) / 3 = 3 rows, a 600 by 600 pane.
        int cols = Math.min(3, confs.size());
        view.setParams("rows=" + ((confs.size() + cols - 1) / cols) + "\ncols=" + cols + "\n");
        view.setBorderWidth(1);
        view.setPreferredSize(new Dimension(200 * cols, 200 * ((confs.size() + cols - 1) / cols)));
        for (int i = 0; i < confs.size(); i++) {
            view.setM(i, confs.get(i));
        }
        AbstractDialog dialog = new AbstractDialog(SwingUtilities.getWindowAncestor(panel), "Conformers", true) {
            private static final long serialVersionUID = 1L;

            protected JComponent buildContentPanel() {
                return view;
            }

            protected JComponent buildButtonBar() {
                return buildOKCancelButtonBar();
            }

            public void apply() {
                int i = view.getSelectedIndex();
                // With no cell selected, OK leaves the panel unchanged.
                if (i < 0) {
                    return;
                }
                // A clone is passed so the molecule shown in the dialog is not the one put into
                // the panel; panels other than SketchPanel or ViewPanel get nothing.
                Molecule c = confs.get(i).cloneMolecule();
                if (panel instanceof SketchPanel) {
                    ((SketchPanel) panel).updateMol(icell, c);
                } else if (panel instanceof ViewPanel) {
                    ((ViewPanel) panel).setM(icell, c);
                }
            }
        };
        dialog.open();
        // The dialog is built anew on each call, so it is released once open returns.
        dialog.dispose();
    }
}
