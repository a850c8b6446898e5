package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Editor module of atom actions, called by name:
 * "branch" (MolAtom) adds a bond of the last bond type and a carbon atom to the atom, pointing
 * away from its neighbours, and returns 2 (changed) or 0;
 * "rAttachmentBranch" (MolAtom) does the same with an R-group attachment point on the atom;
 * "remove" (MolAtom) removes the atom and returns whether it was removed.
 */
public class AtomActions implements CallbackIface {

    /** Atomic number of the pseudo atom drawn at an R-group attachment. */
    private static final int RGROUP_ATTACHMENT = 138;

    private MolEditor editor;

    /**
     * "init" must come first, because every other call uses the stored editor. Unknown names
     * return null.
     */
    public Object callback(String method, Object arg) {
        if ("init".equals(method)) {
            editor = (MolEditor) arg;
        } else if ("branch".equals(method)) {
            // Returns 2 when the atom was added and 0 when nothing changed.
            return Integer.valueOf(branch((MolAtom) arg, 6) ? 2 : 0);
        } else if ("rAttachmentBranch".equals(method)) {
            return Integer.valueOf(branch((MolAtom) arg, RGROUP_ATTACHMENT) ? 2 : 0);
        } else if ("remove".equals(method)) {
            return Boolean.valueOf(remove((MolAtom) arg));
        }
        return null;
    }

    /**
     * Adds a new atom of atomic number atno, bonded to a0, one bond length away. Returns false
     * without changing anything when a0 has no parent or can take no more bonds.
     */
    private boolean branch(MolAtom a0, int atno) {
        MoleculeGraph m = a0.getParent();
        if (m == null || !editor.canHaveMoreBonds(a0)) {
            return false;
        }
        // Direction, position and both additions happen under the molecule lock. The history entry
        // is made only after the lock is released.
        synchronized (editor.getMol().getLock()) {
            DPoint3 p0 = a0.getLocation();
            // direction: away from the mean of the neighbours, turned 120 degrees for one neighbour
            double dx = 0, dy = 0;
            int n = a0.getBondCount();
            for (int i = 0; i < n; i++) {
                DPoint3 q = a0.getBond(i).getOtherAtom(a0).getLocation();
                dx += p0.x - q.x;
                dy += p0.y - q.y;
            }
            // Falls back to the +x direction when there are no neighbours or their pulls cancel,
            // e.g. two neighbours on opposite sides.
            if (n == 0 || dx * dx + dy * dy < 1e-6) {
                dx = 1;
                dy = 0;
            }
            double phi = Math.atan2(dy, dx);
            if (n == 1) {
                // Example: one neighbour at (-1, 0) from an atom at the origin gives phi 0, then
                // 60 degrees. The new bond is then 120 degrees from the existing one.
                phi += Math.PI / 3;
            }
            MolAtom a = new MolAtom(atno);
            if (atno == RGROUP_ATTACHMENT) {
                // Each new attachment point takes the next order, e.g. 3 when the highest so far
                // is 2.
                a.setRgroupAttachmentPointOrder(m.getMaxRgroupAttachmentPointOrder() + 1);
            }
            MolBond b = editor.getLastBond(a0, a);
            // The R-group pseudo atom is sized as a carbon, so it sits at a normal bond length.
            double len = m.getDesiredLength(a0.getAtno(), atno == RGROUP_ATTACHMENT ? 6 : atno, b.getType());
            a.setXYZ(p0.x + len * Math.cos(phi), p0.y + len * Math.sin(phi), p0.z);
            // The new atom is added before the bond that joins it to a0.
            m.add(a);
            m.add(b);
        }
        editor.historize();
        return true;
    }

    private boolean remove(MolAtom a) {
        MoleculeGraph m = a.getParent();
        // An atom outside any molecule is not removed, and false is returned.
        if (m == null) {
            return false;
        }
        synchronized (editor.getMol().getLock()) {
            editor.getDocument().removeAtom(a);
        }
        return true;
    }
}
