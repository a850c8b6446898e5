/*
 * Overwrites the atom or bond under the editor's pointer with the properties of a template atom or
 * bond passed through a string-keyed callback. "init" must come first, because both overwrite
 * methods use the MolEditor it stores; "overwriteAtom" and "overwriteBond" take an Object array of
 * the pointed object and the source and return a Boolean telling whether anything changed. Edits
 * go through abEdit with setHistorizeEnabled(false), and the previous setting is restored
 * afterwards. After a change, unhistorizeIfNeeded calls unhistorize when the edit asks for it or
 * when the pointed object, main molecule graph and grinvCC match the state saved after the
 * previous change, and then saves the new state.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * A CallbackIface implementation. It's able to overwrite atoms
 * and bonds.
 */
public class ObjectOverwriter implements CallbackIface
    {    private MolEditor medit;
    
    /**
     * State saved by setLastState after each change and compared by isLastState.
     */
    private PointedObject lastPointedObject = null;
    private MoleculeGraph lastMoleculeGraph;
    private long lastGrinvCC;

    public ObjectOverwriter() {}

    public Object callback(String method, Object arg)
        {   if (method.equals("init"))
                medit = (MolEditor)arg;
            else if (method.equals("overwriteAtom"))
            {   Object args[] = (Object[])arg;
                return Boolean.valueOf(
                    overwriteAtom((AtomPO)args[0], (MolAtom)args[1]));
            }
            else if (method.equals("overwriteBond"))
            {   Object args[] = (Object[])arg;
                return Boolean.valueOf(
                    overwriteBond((BondPO)args[0], (MolBond)args[1]));
            }
            // Unknown method names and "init" return null.
            return null;
        }

    /**
     * The branch is chosen from the source atom: a valence property with atomic number 0, a query
     * property, or else its atomic number and charge. grinvcc0 is read before any edit so it can
     * be compared with the value saved after the previous change.
     */
    private boolean overwriteAtom(AtomPO pnto, MolAtom source)
        {   MoleculeGraph mol0 = medit.getDocument().getMainMoleculeGraph();
            long grinvcc0 = mol0.getGrinvCC();
            MolAtom target = pnto.getAtom();
            int itarget = medit.indexOf(target);
            // A target the editor cannot index is left untouched and false is returned.
            if (itarget < 0) return false;
            boolean changed = false;
            MoleculeGraph mol = medit.getDocument().getMainMoleculeGraph();
            int tatno = target.getAtno();
            int atno = source.getAtno();
            int chg = source.getCharge();
            boolean unhistneeded = false;

            if (source.getValenceProp() != -1 && atno==0)
            {   boolean histenabled = medit.setHistorizeEnabled(false);
                int vprop = source.getValenceProp();
                medit.abEdit(31, itarget, vprop);
                changed = true;
                medit.setHistorizeEnabled(histenabled);
            }
            else if (source.isQProp())
            {   boolean histenabled = medit.setHistorizeEnabled(false);
                String names[] = {"X", "D", "H", "h", "R", "r", "a", "s", "rb", "u"};
                int cmds[] = {32, 33, 34, 35, 36, 37, 38, 39, 40, 41};
                int qprop = -1;
                // The first name in list order that the source has as a query property is applied
                // with the command at the same index, and the loop stops there.
                for (int i = 0; i < names.length; i++)
                {   String name = names[i];
                    if ((qprop = source.getQPropAsInt(name)) != -1)
                    {   medit.abEdit(cmds[i], itarget, qprop);
                        changed = true;
                        break;
                    }
                }
                medit.setHistorizeEnabled(histenabled);
            }
            else
            {   boolean histenabled = medit.setHistorizeEnabled(false);
                // A charge-only template adds its charge to the target's, e.g. target charge 1
                // with source -1 gives 0.
                if (atno == 0 && (chg == -1 || chg == 1))
                {   medit.abEdit(22, itarget,
                        target.getCharge()+chg);
                    changed = true;
                }
                else if (atno == 209 || atno == 210)
                {   if (tatno != 135)
                    {   medit.abEdit(26, itarget,
                            source.getAtomMap());
                        changed = true;
                    }
                }
                else if (atno == 135 || tatno == 135)
                {   boolean r[] = replaceAtom(mol, source, target);
                    changed = r[0];
                    unhistneeded = r[1];
                }
                else if (atno == 134)
                {   medit.abEdit(24,itarget,
                        source.getRgroup());
                    changed = true;
                }
                else if (atno != 0)
                {   medit.abEdit(20, itarget, source.getAtno());
                    // atom lists
                    if (source.getAtno() == 128
                        || source.getAtno() == 129)
                    {   target.setList(source.getList());
                        unhistneeded = true;
                    }
                    if (source.getMassno() != 0)
                    {   int massNo = source.getMassno();
                        if (source.isSpecIsotopeSymbolPreferred())
                            massNo |= 0x1000;
                        medit.abEdit(21, itarget, massNo);
                    }
                    if (atno==136)
                        target.setAliasstr(source.getSymbol());
                    changed = true;
                }
                medit.setHistorizeEnabled(histenabled);
            }
            // An atom-number-0 template with charge 0 and no valence or query property matches no
            // branch, so the method returns false without touching history.
            if (changed)
                unhistorizeIfNeeded(mol0, grinvcc0, unhistneeded);
            return changed;
        }
    /**
     * Copies the source's whole flag word onto the target bond, and only when the two flag words
     * differ.
     */
    private boolean overwriteBond(BondPO pnto, MolBond source)
        {   MoleculeGraph mol0 = medit.getDocument().getMainMoleculeGraph();
            long grinvcc0 = mol0.getGrinvCC();
            boolean changed = false;
            MolBond target = pnto.getBond();
            int f = source.getFlags();
            if (target.getFlags()!=f)
            {   int i = medit.indexOf(target);
                if (i>=0)
                {   boolean histenabled =
                        medit.setHistorizeEnabled(false);
                    medit.abEdit(42, i, f);
                    medit.setHistorizeEnabled(histenabled);
                    changed = true;
                }
            }
            if (changed)
                unhistorizeIfNeeded(mol0, grinvcc0, false);
            return changed;
        }

    /**
     * Returns {changed, unhistneeded}. A superatom source may replace only a target with no more
     * bonds than its free attachment atoms, e.g. one free attachment atom and a target with two
     * bonds gives {false, false}; otherwise the source moves to the target's location, is merged
     * with it and becomes the pointed atom.
     */
    private boolean[] replaceAtom(MoleculeGraph mol, MolAtom source,
        MolAtom target)
        {   int n = Integer.MAX_VALUE;
            // A superatom can only replace an atom that has no more bonds
            // than its free attachment atoms
            if (source instanceof SgroupAtom)
            {   SgroupAtom sa = (SgroupAtom)source;
                SuperatomSgroup sg = sa.getSgroup();
                MolAtom attach[] = sg.getFreeLegalAttachAtoms();
                n = attach.length;
            }
            if (target.getBondCount() <= n)
            {   source.setLocation(target.getLocation());
                mol.mergeAtoms(source, target);
                source.valenceCheck();
                medit.setPointedObject(new AtomPO(target = source));
                return new boolean[] {true, true};
            }
            return new boolean[] {false, false};
        }

    /**
     * The current state is saved even when no unhistorize happens, so the next comparison is
     * against this change.
     */
    private void unhistorizeIfNeeded(MoleculeGraph mol0, long grinvcc0,
        boolean unhistneeded)
        {   if (unhistneeded || isLastState(mol0, grinvcc0))
                medit.unhistorize();
            setLastState();
        }

    /**
     * The pointed object and graph are compared by identity and grinvCC by value, so a match means
     * nothing changed the molecule since the previous overwrite of the same pointed object.
     */
    private boolean isLastState(MoleculeGraph mol0, long grinvcc0)
        {   PointedObject po = medit.getPointedObject();
            return lastPointedObject == po
                && lastMoleculeGraph == mol0
                && lastGrinvCC == grinvcc0;
        }

    private void setLastState()
        {   PointedObject po = medit.getPointedObject();
            MoleculeGraph m = medit.getDocument().getMainMoleculeGraph();
            lastPointedObject = po;
            lastMoleculeGraph = m;
            lastGrinvCC = m.getGrinvCC();
        }
}
