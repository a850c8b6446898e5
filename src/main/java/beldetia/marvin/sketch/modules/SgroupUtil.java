/*
 * Dispatches editor callbacks by method name to operations that contract, expand, ungroup or
 * remove S-groups in the editor's molecule. The "init" call must come first, because it stores the
 * editor through which every other operation reads the molecule and the selection. The bulk
 * operations act on the selected atoms when there is a selection and otherwise on the whole
 * molecule. contractAll and expandOrUngroupAll then shift the molecule so its center stays where
 * it was. For single-group edits through editSgroup, an expanded multiple-group parent is
 * ungrouped first, and afterwards the editor's pntSgroups and selection are cleared.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class SgroupUtil implements CallbackIface
{
    /**
     * Set only by the "init" callback, and every other callback dereferences it, so init has to be
     * called first.
     */
    private MolEditor medit = null;

    @Override
    public Object callback(String method, Object arg){
	if(method.equals("init")){
	    medit = (MolEditor)arg;
	} else if(method.equals("contractAll")){
	    return new Boolean(contractAll());
	} else if(method.equals("expandOrUngroupAll")){
	    try {
		// arg must be an Integer command; a failed cast is caught together with errors from the
		// operation and reported through the editor.
		int cmd = ((Integer)arg).intValue();
		return new Boolean(expandOrUngroupAll(cmd));
	    } catch(Throwable ex){
		medit.internalError(ex);
		return null;
	    }
	} else if(method.equals("editSgroup")){
	    // Expects a two-element array holding the command code and then the S-group index, both
	    // passed to editSgroup.
	    int[] args = (int[])arg;
	    return new Boolean(editSgroup(args[0], args[1]));
	}
	return null;
    }

    private boolean contractAll(){
	Molecule mol = medit.getMol();
	boolean changed = false;
	// The center is recorded before contraction so the molecule can be shifted back afterwards.
	DPoint3 center_before = mol.calcCenter();
	try {
	    if(medit.hasSelection()){
		Expandable[] x = getSelectedNonContractedSgroups();
		for(int i = 0; i < x.length; i++){
		    // contract is evaluated before the || so every selected group is contracted even after
		    // changed has become true.
		    changed = x[i].contract(0) || changed;
		}
		if(changed)
		    medit.unselect();
	    } else {
		changed = contractSgroups(mol);
	    }
	} catch(Throwable ex){
	    medit.internalError(ex);
	    return false;
	}
	// Translating by before minus after keeps the center fixed; for example, a center of (2,0,0)
	// before and (3,1,0) after gives a shift of (-1,-1,0).
	DPoint3 center_after = mol.calcCenter();
	CTransform3D t = new CTransform3D();
	t.setTranslation(center_before.x - center_after.x,
			 center_before.y - center_after.y,
			 center_before.z - center_after.z);
	mol.transform(t);
	return changed;
    }

    /**
     * Recurses into reaction components for the indices 0, 1 and 2, and into the R-group root and
     * every R-group member; for a plain molecule it contracts each Expandable S-group. Returns
     * true if any contraction succeeded.
     */
    private boolean contractSgroups(Molecule mol){
	boolean success = false;
	if(mol instanceof RxnMolecule){
	    RxnMolecule rxn = (RxnMolecule) mol;
	    for(int i = 0; i < rxn.getComponentCount(0); i++){
		success |= contractSgroups(rxn.getComponent(0,i));
	    }
	    for(int i = 0; i < rxn.getComponentCount(1); i++){
		success |= contractSgroups(rxn.getComponent(1,i));
	    }
	    for(int i = 0; i < rxn.getComponentCount(2); i++){
		success |= contractSgroups(rxn.getComponent(2,i));
	    }
	} else 	if(mol instanceof RgMolecule){
	    RgMolecule rgmol = (RgMolecule) mol;
	    success |= contractSgroups(rgmol.getRoot());
	    for(int i = 0; i < rgmol.getRgroupCount(); i++){
		for(int j = 0; j < rgmol.getRgroupMemberCount(i); j++){
		    success |= contractSgroups(rgmol.getRgroupMember(i,j));
		}
	    }
	} else 	if(mol instanceof Molecule){
	    for(int i = 0; i < mol.getSgroupCount(); i++){
		if(mol.getSgroup(i) instanceof Expandable){
		    success |= contractSgroup(mol.getSgroup(i),mol);
		}
	    }
	}
	return success;
    }

    /**
     * Collects each Expandable group that contains a selected atom and is currently expanded,
     * adding it only once even when several of its atoms are selected.
     */
    private Expandable[] getSelectedNonContractedSgroups(){
	MoleculeGraph sel = medit.getSelectionDocument().getMainMoleculeGraph();
	Molecule mol = medit.getMol();
	Vector v = new Vector();
	for(int i = 0; i < sel.getAtomCount(); i++){
	    MolAtom a = sel.getAtom(i);
	    Sgroup sg = mol.findSgroupContaining(a);
	    if(sg != null && sg instanceof Expandable
	       && ((Expandable)sg).isExpanded() && !v.contains(sg)){
		v.addElement(sg);
	    }
	}
	Expandable[] arr = new Expandable[v.size()];
	v.copyInto(arr);
	return arr;
    }

    /**
     * Expands the group behind the S-group atom. With a non-null set it recurses into nested
     * S-group atoms and adds the remaining member atoms to atomSet; with null it expands only this
     * group.
     */
    private boolean preexpand(SgroupAtom a, HashSet atomSet){
	Sgroup sg = a.getSgroup();
	Expandable x = (Expandable)sg;
	boolean changed = x.expand(0);
	if(atomSet != null){
	    MolAtom[] arr = sg.getAtomArray();
	    for(int j = 0; j < arr.length; j++){
		if(arr[j] instanceof SgroupAtom){
		    preexpand((SgroupAtom)arr[j], atomSet);
		} else {
		    atomSet.add(arr[j]);
		}
	    }
	}
	return changed;
    }

    private boolean expandOrUngroupAll(int cmd){
	boolean changed = false;
	Molecule mol = medit.getMol();
	Sgroup[] ungrouped = null;
	DPoint3 center_before = mol.calcCenter();
	Set selatoms = medit.getSetOfAllOrSelectedAtoms();
	// command 24 ungroups, the others only expand
	if(cmd == 24
	   && mol instanceof RgMolecule){
	    RgMolecule rgmol = (RgMolecule)mol;
	    changed |= (rgmol.unRgroupAtoms(selatoms) != 0);
	}

	// The whole-molecule path runs only when nothing is selected and the R-group step changed
	// nothing; every other case uses the selection path below.
	if(!medit.hasSelection() && !changed){
	    changed |= mol.expandSgroups();
	    if(cmd == 24){
		ArrayList mc_list = new ArrayList();
		for(int i = 0; i < mol.getAtomCount(); i++){
		    MolAtom a = mol.getAtom(i);
		    if(a instanceof SgroupAtom){
			changed |= preexpand((SgroupAtom)a, null);
		    }
		}
		// Every S-group whose type is neither 14 nor 10 becomes an ungroup candidate.
		for(int s = 0; s < mol.getSgroupCount(); s++){
		    Sgroup sg = mol.getSgroup(s);
		    if(sg.getType() != 14
		       && sg.getType() != 10){
			mc_list.add(sg);
		    }
		}
		ungrouped = new Sgroup[mc_list.size()];
		mc_list.toArray(ungrouped);
	    }
	} else {
	    Vector ungroupedV = new Vector();
	    Iterator it = selatoms.iterator();
	    // Gathers the plain atoms from the atom set together with the member atoms reached through
	    // preexpand.
	    HashSet atomSet = new HashSet();
	    while(it.hasNext()){
		MolAtom a = (MolAtom)it.next();
		if(a instanceof SgroupAtom){
		    changed |= preexpand((SgroupAtom)a, atomSet);
		} else {
		    atomSet.add(a);
		}
	    }
	    it = atomSet.iterator();
	    while(it.hasNext()){
		MolAtom a = (MolAtom)it.next();
		Sgroup sg = mol.findSgroupContaining(a);
		if(sg != null 
		   && sg.getType() != 14
		   && sg.getType() != 10){
		    // Each group is queued once, followed by any of its descendants that contain this
		    // atom.
		    if(cmd == 24 && !ungroupedV.contains(sg)){
			ungroupedV.addElement(sg);
			addChildSgroups(sg,ungroupedV,a);
		    }
		    if(sg instanceof Expandable 
		       && !((Expandable)sg).isExpanded()){
			((Expandable)sg).expand(0);
			changed = true;
		    }
		}
	    }
	    ungrouped = new Sgroup[ungroupedV.size()];
	    ungroupedV.copyInto(ungrouped);
	    if(changed)
		medit.unselect();
	}
	// For each atom, walks from its smallest containing group up through its parents; wherever a
	// listed group is met, the atom is ungrouped from it, and the walk stops at a group with no
	// parent.
	if(ungrouped != null){
	    MoleculeGraph umol = mol.getGraphUnion();
	    for(int j = 0; j < umol.getAtomCount(); j++){
		MolAtom a = umol.getAtom(j);
		Sgroup psg, g = mol.findSmallestSgroupContaining(a);
		while(g != null){
		    psg = null;
		    for(int i = 0; i < ungrouped.length; i++){
			Sgroup sg = ungrouped[i];
			if(g == sg){
			    psg = g.getParentSgroup();
			    ungroupAtom(mol, sg, a);
			    changed = true;
			} else if(psg == null){
			    psg = g.getParentSgroup();
			}
			updateChildAfterUngroup(sg);
		    }
		    g = psg;
		}
	    }
	    // After ungrouping, disconnected pieces of a reaction are split into separate components.
	    RxnMolecule rxn = RxnMolecule.getReaction(mol);
	    if(rxn != null){
		rxn.splitAllDisconnectedComponents();
	    }
	}
	DPoint3 center_after = mol.calcCenter();
	CTransform3D t = new CTransform3D();
	t.setTranslation(center_before.x - center_after.x,
			 center_before.y - center_after.y,
			 center_before.z - center_after.z);
	mol.transform(t);
	return changed;
    }

    /**
     * Visits children from the end, at every depth; a child is queued only if it contains the
     * atom, but its own children are searched either way.
     */
    private void addChildSgroups(Sgroup sg, Vector ungroupedV, MolAtom a){
	for(int i = sg.getChildSgroupCount() - 1; i >= 0; i--){
	    Sgroup csg = sg.getChildSgroup(i);
	    if(!ungroupedV.contains(csg)
	       && csg.indexOf(a) > -1){
		ungroupedV.addElement(csg);
	    }
	    addChildSgroups(csg,ungroupedV,a);
	}
    }

    /**
     * Command 17 contracts, 18 expands, 19 ungroups and 20 removes the group at index arg; 19 and
     * 20 always report true, and any other command reports false.
     */
    private boolean editSgroup(int cmd, int arg){
	Molecule mol = medit.getMol();
	switch(cmd){
	case 17:
	    return contractSgroup(mol.getSgroup(arg), mol);
	case 18:
	    return expandSgroup(mol.getSgroup(arg), mol);
	case 19:
	    ungroupSgroup(mol.getSgroup(arg), mol);
	    break;
	case 20:
	    removeSgroup(mol.getSgroup(arg), mol);
	    break;
	default:
	    return false;
	}
	return true;
    }

    private boolean expandSgroup(Sgroup sg, Molecule mol){
	ungroupParentIfNeeded(sg, mol);
	Expandable x = (Expandable)sg;
	// When expand returns false, the method returns false and leaves the editor's state untouched.
	if(!x.expand(4)){
	    return false;
	}
	medit.pntSgroups= new Sgroup[0];
	medit.unselect();
	return true;
    }

    private boolean contractSgroup(Sgroup sg, Molecule mol){
	ungroupParentIfNeeded(sg, mol);
	// A type 0 group that is not visible is reported as unchanged and left alone.
	if(sg.getType() == 0 && !sg.isVisible())
	    return false;
	Expandable x = (Expandable)sg;
	if(!x.contract(4)){
	    return false;
	}
	medit.pntSgroups= new Sgroup[0];
	medit.unselect();
	return true;
    }

    private void ungroupSgroup(Sgroup sg, Molecule mol){
	ungroupParentIfNeeded(sg, mol);
	// The component ID is read from the group's first atom before ungrouping, so that this
	// reaction component can be split afterwards.
	RxnMolecule rxn = RxnMolecule.getReaction(mol);
	long componentID = -1;
	if(rxn != null){
	    componentID = rxn.getComponentID(sg.getAtom(0));
	}

	// A contracted group is expanded before its atoms are released.
	if(sg instanceof Expandable){
	    Expandable x = (Expandable)sg;
	    if(!x.isExpanded()){
		x.expand(0);
	    }
	}
	if (sg instanceof DataSgroup) {
	    medit.setDataSgroupObject(null);
	}
	if(sg instanceof RepeatingUnitSgroup){
	    ((RepeatingUnitSgroup)sg).removeStarAtoms();
	}
	MolAtom[] arr = sg.getAtomArray();
	for(int j = 0; j < arr.length; j++){
	    ungroupAtom(mol, sg, arr[j]);
	}
	updateChildAfterUngroup(sg);
	mol.ungroupSgroup(sg, 0);
	if(componentID != -1){
	    rxn.splitDisconnectedComponent(componentID);
	}
	medit.pntSgroups= new Sgroup[0];
	medit.unselect();
    }

    /**
     * ungroupSgroup calls this method again for the parent, so ungrouping climbs through
     * consecutive expanded multiple-group parents.
     */
    private void ungroupParentIfNeeded(Sgroup sg, Molecule mol){
	Sgroup psg = sg.getParentSgroup();
	if(psg != null && psg instanceof MultipleSgroup
	   && ((MultipleSgroup)psg).isExpanded()){
	    ungroupSgroup(psg, mol);
	}
    }

    /**
     * Only an emptied group drops its children; removing from the end keeps the remaining indices
     * valid.
     */
    private static void updateChildAfterUngroup(Sgroup sg){
	if(sg.isEmpty()){
	    for(int i = sg.getChildSgroupCount() - 1; i >= 0; i--){
		Sgroup csg = sg.getChildSgroup(i);
		sg.removeChildSgroup(csg);
	    }
	}
    }

    /**
     * Each member atom is removed from the selection graph as well as from the molecule; for a
     * superatom group, the superatom itself is removed too.
     */
    private void removeSgroup(Sgroup sg, Molecule mol){
	MDocument seldoc = medit.getSelectionDocument();
        MoleculeGraph sel = seldoc.getMainMoleculeGraph();
        MolAtom[] arr = sg.getAtomArray();
	for(int j = 0; j < arr.length; j++){
	    sel.removeAtom(arr[j]);
	    mol.removeAtom(arr[j]);
	}
	if(sg instanceof SuperatomSgroup) {
	    SgroupAtom sa = ((SuperatomSgroup)sg).getSuperAtom();
	    sel.removeAtom(sa);
	    mol.removeAtom(sa);
	}
	medit.pntSgroups= new Sgroup[0];
	medit.unselect();
    }

    /**
     * Detaches a from sg. If findSgroupContaining no longer returns sg, the atom's attach value is
     * reset to 0, with a valence check when it was nonzero. The group is ungrouped once it is
     * empty.
     */
    private static void ungroupAtom(Molecule mol, Sgroup sg, MolAtom a){
	mol.setSgroupParent(a, sg, false);
	if(mol.findSgroupContaining(a) != sg){
	    int apo = a.getAttach();
	    a.setAttach(0);
	    if(apo != 0){
		a.valenceCheck();
	    }
	}
	if(sg.isEmpty()){
	    mol.ungroupSgroup(sg, 0);
	}
    }

}
