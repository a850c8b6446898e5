/*
 * Handles a button press in rubber band mode by deleting whatever the pointer is on, or by
 * starting a selection when nothing is pointed at. callback routes the "init" call, which stores
 * the editor and must come first, and the "buttonDown" call, which also supplies the SelectUtil
 * used for the selection. Deletion runs under the molecule's lock with history switched off.
 * Afterwards a reaction component that was touched is split, history is restored, and one history
 * step is made if anything changed. Atoms next to a deletion pass through handleAtoms, which may
 * remove those left without bonds and then valence checks the rest.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SelectUtil;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * buttonDown replacement utility for rubber band mode.
 */
public class RubberUtil implements CallbackIface {

    private MolEditor medit;
    private SelectUtil selectUtil;

    @Override
    public Object callback(String method, Object arg) {
        if (method.equals("init")) {
            medit = (MolEditor) arg;
        } else if (method.equals("buttonDown")) {
            Object[] args = (Object[]) arg;
            selectUtil = (SelectUtil) args[0];
            boolean dblClick = (Boolean) args[1];
            int mod = (Integer) args[2];
            int r = buttonDown(dblClick, mod);
            return new Integer(r);
        }
        return null;
    }

    public int buttonDown(boolean dblClick, int modifiers) {
        // When move mode is persistent nothing is deleted and 0 is returned at once.
        if (medit.isMoveModePersistent()) {
            return 0;
        }

        Molecule mol = medit.getMol();
        SelectionMolecule selection = medit.getSelectionMolecule();
        int ret = 0;
        boolean changed = false;
        medit.setMoveMode(0, false);
        // History stays off until all removals are done and the previous state is put back
        // afterwards, so the whole deletion ends in a single historize call.
        boolean historize = medit.setHistorizeEnabled(false);

        // if the object to be removed is a reaction component, we need to split
        // the mol later anyway
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        Molecule rxncomp = null;

        synchronized (mol.getLock()) {
            // Each branch that deletes sets ret to 2; with no pointed object ret stays 0 and only
            // the selection is started.
            PointedObject po = medit.getPointedObject();
            if (po == null) {
                selectUtil.begRS();
            } else if (po instanceof BondPO) {
                MolBond b = ((BondPO) po).getBond();
                // The end atoms are saved before the bond is removed, since they are the atoms
                // whose bonds change.
                MolAtom a1 = b.getAtom1();
                MolAtom a2 = b.getAtom2();
                if (rxn != null) {
                    long id = -1;
                    if ((id = rxn.getComponentID(b)) != -1) {
                        rxncomp = rxn.getComponent(id);
                    }
                }
                selection.removeBond(b);
                medit.ungroupSgroupOf(b);
                mol.removeBond(b);
                medit.updateMolecule();
                medit.setPntbond(null);
                List<MolAtom> atoms = new ArrayList<MolAtom>(2);
                atoms.add(a1);
                atoms.add(a2);
                handleAtoms(modifiers, atoms);
                changed = true;
                ret = 2;
            } else if (po instanceof AtomPO) {
                MDocument doc = medit.getDocument();
                MolAtom a = ((AtomPO) po).getAtom();
                if (rxn != null) {
                    long id = -1;
                    if ((id = rxn.getComponentID(a)) != -1) {
                        rxncomp = rxn.getComponent(id);
                    }
                }
                Vector<MolAtom> v = new Vector<MolAtom>();
                medit.ungroupSgroupOf(a, true);
                // Ligands are gathered before the atom is removed, while its bonds still exist.
                for (int i = 0; i < a.getBondCount(); i++) {
                    MolAtom lig = a.getLigand(i);
                    if (lig != null) {
                        v.addElement(lig);
                    }
                }
                selection.removeAtom(a);
                medit.removeBrokenSgroup(a);
                medit.updateAttachmentPointOrder(a);
                medit.removeAtom(doc, a);
                medit.setPointedObject(null);
                handleAtoms(modifiers, v);
                changed = true;
                ret = 2;
            } else if (po instanceof SgroupPO) {
                MDocument doc = medit.getDocument();
                Sgroup sg = ((SgroupPO) po).getSgroup();
                Molecule sgparent = sg.getParentMolecule();

                if (rxn != null) {
                    long id = -1;
                    if ((id = rxn.getComponentID(sgparent)) != -1) {
                        rxncomp = rxn.getComponent(id);
                    }
                }
                Vector<MolAtom> v = new Vector<MolAtom>();

                // A pointed data Sgroup is only ungrouped and its atoms are kept; any other Sgroup
                // loses its atoms one at a time until it is empty, and each distinct ligand is
                // gathered on the way.
                DataSgroup sgroup = medit.getPointedDataSgroup();
                if (sgroup != null) {
                    sgroup.getParentMolecule().ungroupSgroup(sgroup);
                } else {
                    while (sg.getAtomCount() > 0) {
                        MolAtom sgnode = sg.getAtom(0);
                        for (int j = 0; j < sgnode.getBondCount(); j++) {
                            MolAtom node = sgnode.getLigand(j);
                            if (node != null && !v.contains(node)) {
                                v.addElement(node);
                            }
                        }
                        selection.removeAtom(sgnode);
                        medit.removeAtom(doc, sgnode);
                    }
                }
                medit.setPointedObject(null);
                // The pointed Sgroups are emptied because their atoms are gone.
                medit.pntSgroups = new Sgroup[0];
                handleAtoms(modifiers, v);
                changed = true;
                ret = 2;
            } else if (po instanceof MObjectPO) {
                MObject mo = ((MObjectPO) po).getMObject();
                medit.edit(1, mo, 0);
                changed = true;
                ret = 2;
            }
        }

        // actually split the rxn component if it is not null
        if (rxncomp != null) {
            long id = rxn.getComponentID(rxncomp); //cannot use the ID directly because if any objects were removed it changes
            if (id != -1) {
                rxn.splitDisconnectedComponent(id);
            }
        }

        medit.setHistorizeEnabled(historize);
        if (changed) {
            // An editor left empty gets the identity transform before the history step.
            if (medit.isEmpty()) {
                medit.setIdentityTransform();
            }
            medit.historize();
        }
        return ret;
    }

    private void handleAtoms(int modifiers, Collection<MolAtom> v) {
        // Bit 8 of the modifiers inverts the editor's setting: with the setting on, a plain press
        // removes bondless neighbours and a press with bit 8 keeps them, and with the setting off
        // it is the other way round.
        if (((modifiers & 8) != 0) ^ medit.isDeleteRemovesTerminalAtoms()) {
            v = removeLonelyAtoms(v);
        }
        valanceCheckAtoms(v);
    }

    /**
     * Atoms left with no bonds are removed from the document and from the passed collection
     * itself, except those with atomic number 137. Removing them through the iterator keeps them
     * out of the valence check that follows.
     */
    private Collection<MolAtom> removeLonelyAtoms(Collection<MolAtom> v) {
        MDocument doc = medit.getDocument();
        MoleculeGraph sel = medit.getSelectionDocument().getMainMoleculeGraph();

        Iterator<MolAtom> it = v.iterator();
        while (it.hasNext()) {
            MolAtom a = it.next();
            if (a.getBondCount() == 0 && a.getAtno() != 137) {
                sel.removeAtom(a);
                medit.removeBrokenSgroup(a);
                medit.removeAtom(doc, a);
                it.remove();
            }
        }
        return v;
    }

    private void valanceCheckAtoms(Collection<MolAtom> atoms) {
        for (MolAtom a : atoms) {
            a.valenceCheck();
            if (a.getStereoGroupType() != 0) {
                // reset the stereo group of atoms that are no longer chiral
                Molecule mol = medit.getMol();
                if (mol.contains(a)) {
                    int c;
                    try {
                        // Contraction is switched off so indexOf and getChirality see the full
                        // atom list, and the finally block turns it back on even if one of the
                        // calls throws.
                        mol.setGUIContracted(false);
                        int i = mol.indexOf(a);
                        c = i >= 0 ? mol.getChirality(i) : 0;
                    } finally {
                        mol.setGUIContracted(true);
                    }
                    // Zero chirality sets the stereo group type to 0 and its number to 1.
                    if (c == 0) {
                        a.setStereoGroupType(0);
                        a.setStereoGroupNumber(1);
                    }
                }
            }
        }
        medit.restoreNonReactionIfPossible();
    }

}
