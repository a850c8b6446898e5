/*
 * Rewrites the current selection in place to match a template molecule. A one-atom template gives
 * each differing selected atom its element, charge, mass number and R-group; a one-bond template
 * gives each differing selected bond its flags. Edits run under the edited molecule's lock, and
 * "init" must come first so the editor is set.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Editor module, called by name: "changeSelection" (Molecule) gives the selected atoms the
 * element, charge, isotope and R-group of a one-atom template, or the selected bonds the type of
 * a one-bond template. Returns whether anything changed.
 */
public class ChangeSelection implements CallbackIface {

    /**
     * Set by "init"; a "changeSelection" call before it fails on this null field.
     */
    private MolEditor editor;

    public Object callback(String method, Object arg) {
        if ("init".equals(method)) {
            editor = (MolEditor) arg;
        } else if ("changeSelection".equals(method)) {
            return Boolean.valueOf(changeSelection((Molecule) arg));
        }
        return null;
    }

    private boolean changeSelection(Molecule m) {
        MoleculeGraph sel = editor.getSelectionMolecule();
        if (sel == null || m == null) {
            return false;
        }
        boolean changed = false;
        synchronized (editor.getMol().getLock()) {
            if (m.isAtom()) {
                MolAtom t = m.getAtom(0);
                for (int i = 0; i < sel.getAtomCount(); i++) {
                    MolAtom a = sel.getAtom(i);
                    // Atoms already matching on all four properties are skipped, so changed stays
                    // false when nothing differs.
                    if (a.getAtno() != t.getAtno() || a.getCharge() != t.getCharge()
                            || a.getMassno() != t.getMassno() || a.getRgroup() != t.getRgroup()) {
                        a.setAtno(t.getAtno());
                        a.setCharge(t.getCharge());
                        a.setMassno(t.getMassno());
                        a.setRgroup(t.getRgroup());
                        // Runs after all four setters, so the check sees the new element and
                        // charge together.
                        a.valenceCheck();
                        changed = true;
                    }
                }
            } else if (m.isBond()) {
                // A template that is neither one atom nor one bond changes nothing and yields
                // false.
                int flags = m.getBond(0).getFlags();
                for (int i = 0; i < sel.getBondCount(); i++) {
                    MolBond b = sel.getBond(i);
                    if (b.getFlags() != flags) {
                        editor.setBondFlags(b, flags);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }
}
