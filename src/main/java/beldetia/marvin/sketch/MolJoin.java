/*
 * Joins a second graph, here called other, into a target molecule when their atoms or bonds come
 * close in the drawing. The constructor first looks for up to two primary join pairs by 2D
 * proximity under the given transform (priJ). It then aligns a transformed copy of other onto
 * those pairs and collects the secondary pairs within the merge distance (secJ). Last, it records
 * the bonds that some atom would sit on after the join (corruption). join() later merges each
 * pair, extends or ungroups Sgroups, re-checks aromaticity, valences and explicit hydrogens, and
 * returns the selection of the joined atoms. The fields pri, sec, atoms, bonds and tother are
 * filled during construction and read afterwards by join, hilitJoins and the getters. In pri and
 * sec, even positions hold an atom of the target and the following odd position holds its partner
 * from other.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.modules.SgroupUpdate;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Graphics2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class to handle the merging of vertices in a MoleculeGraph.
 */
public class MolJoin implements Serializable {

    private static final long serialVersionUID = 1880834186820654343L;

    //options for the join function
    public static final int AROMATIC = 0x0001;
    /**
     * When set, join adds explicit hydrogens even if the atom count of the target did not change
     * during hydrogen handling.
     */
    public static final int AUTOH = 0x0002;
    public static final int BOND = 0x0004;
    /**
     * Makes mergeToSgroup return at once, so merged atoms never pull neighbouring atoms into an
     * existing Sgroup.
     */
    public static final int LOCAL_MERGE = 0x0008;
    /**
     * join compares options with == against this value, so mergeTemplate is used only when
     * TEMPLATE is the sole flag passed.
     */
    public static final int TEMPLATE = 0x0010;   

    /**
     * Tested in priJ: it stops a second primary pair from being chosen, so at most one pair is
     * joined by proximity.
     */
    public static final int SIMPLE_MERGE = 0x0020;

    //that/other variables originate from the MolJoin constructor,
    //while tother from the secJ() function
    private Molecule that;                        
    /**
     * Graph being joined in; merging removes the discarded partner atoms and some bonds from it.
     */
    private MoleculeGraph other;
    /**
     * Either a transformed clone of other made in secJ, or other itself when no primary pair
     * exists; its graph union is indexed in step with other's union.
     */
    private MoleculeGraph tother = null;
    /**
     * Candidate target atoms. priJ collects those not in other; the constructor may rebuild the
     * list, and secJ removes atoms as they are paired.
     */
    private List<MolAtom> atoms = new ArrayList<MolAtom>();
    /**
     * Bonds of the target not in other, used as the target side when checking for atoms that would
     * land on a bond.
     */
    private List<MolBond> bonds = new ArrayList<MolBond>();
    
    /**
     * Two or four atoms (one or two pairs), or null when no primary join was found.
     */
    private MolAtom[] pri;
    /**
     * Flattened secondary pairs from secJ; null when none was closer than mergedst.
     */
    private MolAtom[] sec;
    /**
     * Bonds flagged by corruption; null when none was found.
     */
    private MolBond[] corrupt;
    /**
     * Radius for pairing atoms in secJ (compared squared there) and for the atom-on-bond test in
     * corruption.
     */
    private double mergedst;
    /**
     * Option bits, of which SKIP_H is tested here and SIMPLE_MERGE in priJ; passed on to the
     * near-atom and near-bond searches.
     */
    private int theFindOptions;
    
    /**
     * Modes for chprop: CMD_SUM adds the incoming value, clamped to the property maximum.
     */
    private static final int CMD_SUM = 0;
    /**
     * With CMD_MIN, chprop keeps the larger of the current and incoming values.
     */
    private static final int CMD_MIN = 1;
    
    /**
     * With this bit, hydrogen atoms (atomic number 1) are ignored when searching for and pairing
     * join candidates.
     */
    public static final int SKIP_H = 1;


    /**
     * Turns on SKIP_H when other has more than one atom, so hydrogens of a multi-atom fragment
     * never join, while a single dropped atom, hydrogen included, still can.
     */
    public MolJoin(Molecule that, MoleculeGraph other,
		   double stickdst, double mergedst,
		   MolAtom joint, CTransform3D trot) {
	this(that, other, stickdst, mergedst, joint, trot, other.getAtomCount()>1?SKIP_H:0);
    }
        
    /**
     * Runs priJ, then secJ when a primary pair exists, then corruption twice: other's atoms
     * against target bonds, and target atoms against other's bonds. The positions come from tother
     * and the identities from other.
     */
    public MolJoin(Molecule that, MoleculeGraph other,
		   double stickdst, double mergedst,
		   MolAtom joint, CTransform3D trot, int opts) {
	// Stays empty when there is no primary pair, so in that case corruption excludes no atom.
	List<MolAtom> S = new ArrayList<MolAtom>();

	this.that = that;
	this.other = other;
	this.mergedst = mergedst;
	theFindOptions = opts;
	
	//lefut a 2D-s transzformacio lancolodas keresese
	priJ(stickdst, joint, trot);

	// With no primary pair nothing is transformed, so tother is other itself, and atoms and bonds
	// are rebuilt from the whole target union. This replaces what priJ collected. Atoms that
	// canMerge rejects are then dropped.
	if (pri == null) {
	    tother = other;
	    MoleculeGraph u = that.getGraphUnion();
	    atoms = getAtomList(u);
	    bonds = getBondList(u);
	    //az egyeb atomok kizarasa
	    for (int i=atoms.size()-1; i>=0; i--) {
		MolAtom a = atoms.get(i);
		// Scanning backwards lets remove(i) run without shifting the indexes still to be visited.
		if (!canMerge(a, other)) atoms.remove(i);
	    }
	} else {
	    //bond
	    MolAtom j1 = pri[0];
	    MolAtom j1m = pri[1];

        BondMerger bondMerger; 

	    // Four entries mean two pairs, so BondMerger receives both target atoms and both partners
	    // to compute its alignment.
	    if (pri.length == 4) {
	    	MolAtom j2 = pri[2];
            MolAtom j2m = pri[3];
            bondMerger = new BondMerger(new MolAtom[] { j1, j2 }, new MolAtom[] { j1m, j2m }, trot);
        } else {
            bondMerger = new BondMerger(j1, j1m, trot);
        }
	
	    //szekunder transzformacio lancolodas keresese
	    S = secJ(bondMerger);
	    // The primary atoms join the skip list, so corruption never reports bonds against the
	    // atoms that are being merged.
	    for (int i=0; i<pri.length; i++) S.add(pri[i]);         
	}

	List<MolBond> C = new ArrayList<MolBond>();

	// utother and uother are index-parallel: atom i of utother is the transformed copy of atom i
	// of uother, which corruption relies on to pair positions with identities.
	MoleculeGraph utother = tother.getGraphUnion();
	MoleculeGraph uother = other.getGraphUnion();
	//other atoms * that bonds
	corruption(getAtomList(utother), bonds,
		   getAtomList(uother), bonds, C, S);
	//that atoms * other bonds
	corruption(atoms, getBondList(utother),
		   atoms, getBondList(uother), C, S);

	int n;
	// corrupt stays null unless at least one bond was collected.
	if ((n = C.size())!=0) {
	    C.toArray(corrupt = new MolBond[n]);
	}
    }

    /**
     * A pair is usable when both atoms exist, the R-group attachment check passes, and the atoms
     * lie in different fragments or allowJoin accepts them. Two usable pairs give a four-atom pri;
     * otherwise the usable one gives two entries. If neither is usable, pri keeps its previous
     * value.
     */
    private void setPrimary(MolAtom j1, MolAtom j1m, MolAtom j2, MolAtom j2m, double d) {    	
    	boolean is1JoinPossible = j1 != null && j1m != null                                             
			&& checkRgroupConnections(j1, j1m)                                              
			&& (!inSameFragment(j1, j1m) || allowJoin(j1, j1m, d));
    
    	boolean is2JoinPossible = j2 != null && j2m != null                        	          
			&& checkRgroupConnections(j2, j2m)                                            
			&& (!inSameFragment(j2, j2m) || allowJoin(j2, j2m, d));
	
        if (is1JoinPossible && is2JoinPossible) {
	    	pri = new MolAtom[4];
	    	pri[0] = j1;
	    	pri[1] = j1m;
	    	pri[2] = j2;
	    	pri[3] = j2m;
		    return;
        } 
        if (is1JoinPossible) {
	       	pri = new MolAtom[2];
	       	pri[0] = j1;
	       	pri[1] = j1m;
	       	return;
        }
        if (is2JoinPossible) {
       	    pri = new MolAtom[2];
       	    pri[0] = j2;
       	    pri[1] = j2m;
       	    return;
        }                                
	}

    /**
     * Applies only when both atoms have an attachment-point order and one has atomic number 138;
     * then the pair is accepted only if their bond counts sum to less than 2. For example, 1 + 1 =
     * 2 is refused.
     */
    private boolean checkRgroupConnections(MolAtom atom1, MolAtom atom2) {        
        if (atom1.getRgroupAttachmentPointOrder() != -1 && 
                atom2.getRgroupAttachmentPointOrder() != -1 && 
                (atom1.getAtno() == 138 || atom2.getAtno() == 138)) {
            return atom1.getBondCount() + atom2.getBondCount() < 2;
        }
        return true;
    }
    
    /**
     * Pass 0 handles the primary pairs and pass 1 the secondary ones. Each kept atom is added once
     * to the returned list.
     */
    private List<MolAtom> merge(SelectionMolecule sel, MoleculeGraph activeFrag) {
	List<MolAtom> Vc = new ArrayList<MolAtom>();
	
	for (int i=0; i<2; ++i) {	    
	    MolAtom[] p =   i == 0 ? pri : sec;	    
	    if (p != null) {
	    	// When the first primary pair spans two fragments, other's atoms take the aligned
	    	// coordinates from tother. This relies on both unions listing atoms in the same order.
	    	if (i == 0 && !inSameFragment(p[0], p[1])) {
                MoleculeGraph uo = other.getGraphUnion();
                MoleculeGraph ut = tother.getGraphUnion();
                for (int j=0; j<uo.getAtomCount(); ++j) {
                    MolAtom t = ut.getAtom(j);
                    MolAtom o = uo.getAtom(j);
                    o.setLocation(t.getLocation());
                }
            }
            // A single dropped bond laid over a selected single bond, with both partner atoms of
            // atomic number 0, is not merged atom by atom. Instead, a bond with the dropped bond's
            // flags is made between the two target atoms.
            if (other.getAtomCount() == 2 && other.getBondCount() == 1
                && sel.getAtomCount() == 2 && sel.getBondCount() == 1
                && p.length == 4 && p[1].getAtno() == 0 && p[3].getAtno() == 0) {
                // special case: merge a bond into another using the primary
                // joins. p[0] and p[2] will be joined with a bond.
                MolBond b = other.getBond(0);
                MolBond bb = new MolBond(p[0], p[2], b.getFlags());
                sel.removeAll();
                // If the target already holds a bond matching bb, it is replaced in place;
                // otherwise bb is added.
                int j = that.indexOf(bb);
                if (j < 0) that.add(bb);
                else that.setBond(j, bb);
		
                MolAtom a1 = bb.getAtom1();
                MolAtom a2 = bb.getAtom2();
                if (!Vc.contains(a1)) Vc.add(a1);
                if (!Vc.contains(a2)) Vc.add(a2);

	    	// Ungroups only when every Sgroup holding an end of bb is removable; ungroupSgroupOf
	    	// repeats this test itself.
	    	if (isSgroupRemovable(bb, that))
		    ungroupSgroupOf(bb, that);

                // The selection is reset to just the new bond and its two atoms.
                sel.add(bb.getAtom1());
                sel.add(bb.getAtom2());
                sel.add(bb);
            } else if (other.getAtomCount() == 2 && other.getBondCount() == 1
                && sel.getAtomCount() == 2 && sel.getBondCount() == 1
                && p.length == 2 && p[0].getAttach() != 0 && p[1].getAtno() == 0
                && !that.contains(other.getBond(0).getOtherAtom(p[1]))) {
                // special case: merge an additional atom using the primary
                // joins. The other end of the bond is bonded to p[0].
                MolBond b = other.getBond(0);
                // a2 is the free end of the dragged bond; the branch condition ensures the target
                // does not yet contain it.
                MolAtom a2 = other.getBond(0).getOtherAtom(p[1]);

                // The bond leaves other before a replacement from p[0] to a2 is added to the
                // target, together with a2.
                other.removeBond(b);
                sel.removeAll();

                MolBond bb = new MolBond(p[0], a2, b.getFlags());
                that.add(a2);
                that.add(bb);
	    } else {
    		// there is no reason to join a multicenter with the very atom
            // within that multicenter

            for (int j=0; j<p.length; j+=2) {
                // Pairs are read two at a time: p[j] is the target atom and p[j+1] its partner
                // from other.
                MolAtom a0 = p[j];
                MolAtom a1 = p[j+1];

                if (!isOwnMultiCenter(a0, a1)) {
                    MolAtom a = merge(a0, a1, activeFrag);	                 
                    
                    // When both atoms have atomic number 137, the atoms of the discarded atom's
                    // multicenter group are added to the kept atom's group, and the emptied group
                    // is ungrouped.
                    if ((a0.getAtno() == 137) && (a1.getAtno() == 137)) {
                        // fold the atoms of the old multicenter group into the kept one
                        MolAtom old = (a == a0) ? a1 : a0;
                        MulticenterSgroup mcg = that.findContainingMulticenterSgroup(a);
                        MulticenterSgroup oldMcg = that.findContainingMulticenterSgroup(old);
                        for (int k = 0; k < oldMcg.getAtomCount(); ++k) {
                            mcg.add(oldMcg.getAtom(k));
                        }
                        that.ungroupSgroup(oldMcg);
                    }
                    
                    // a0 equals a1 only when an explicit joint was paired with itself; then
                    // nothing was merged and the selection is left alone.
                    if (a0 != a1) {                 
                        //the joint atom was merged (or erased) ->
                        //its bonds are also added to the selection                       
                        MolAtom olda = (a == a0) ? a1 : a0;
                        // The discarded atom is removed from the selection and the kept one is
                        // added. Its bonds whose other end is already selected are added too, so
                        // no selected bond is left with an unselected end.
                        sel.removeAtom(olda);
                        if (!sel.contains(a)) sel.add(a);
                        for (int k=0; k<a.getBondCount(); ++k) {
  	                        MolBond b = a.getBond(k);
 	                        if (!sel.contains(b)) {
                                if (sel.contains(b.getOtherAtom(a)))
                                    sel.add(b);
                            }
                        }
                    }

                    // Looked up after the merge, so the Sgroups are those of the kept atom.
                    Sgroup sg = that.findSmallestSgroupContaining(a);

                    if (!Vc.contains(a)) Vc.add(a);
                    // For an Sgroup of type 0 in which the kept atom is a free legal attachment
                    // atom, the Sgroup is kept. Otherwise removable Sgroups are ungrouped.
                    boolean possibleCrossing = sg != null && sg.getType() == 0 
                                    && ((SuperatomSgroup)sg).isFreeLegalAttachAtom(a); 
                    Sgroup[] removableSgroups;
                    // Nothing is ungrouped for a lone self-paired joint; that is, a0 equals a1,
                    // there is a single pair and no secondary pairs.
                    if (!possibleCrossing && (removableSgroups = getRemovableSgroups(a, that)) != null &&
                        (a0 != a1 || p.length != 2 || sec != null)) {
                        ungroupSgroupOf(that, removableSgroups);
                    }
                }
            }
	    }
	}
    }
    
    // Holds each kept atom once; join uses it for Sgroup extension, valence checks and hydrogen
    // handling.
    return Vc;
    }
    
    /**
     * True when either atom has atomic number 137 and some atom of its multicenter group sits at
     * the other atom's location. Such pairs are skipped in merge and not drawn in hilitJoins.
     */
    private boolean isOwnMultiCenter(MolAtom a0, MolAtom a1) {
        if ( ((a0.getAtno() == 137) && findMultiCenterConnectedAtom(a0, a1)) ||
                ((a1.getAtno() == 137) && findMultiCenterConnectedAtom(a1, a0)) ) { 
            return true;
        }
        return false;
    }
    
    /**
     * Compares locations with DPoint3.equals rather than identity, so any group atom at exactly
     * the same coordinates counts as found.
     */
    private boolean findMultiCenterConnectedAtom(MolAtom multiCenter, MolAtom atomToFind) {
        MulticenterSgroup group = that.findContainingMulticenterSgroup(multiCenter);
        for (MolAtom atom : group.getAtomArray()) {
            if (atom.getLocation().equals(atomToFind.getLocation())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows merge, with these differences: on the primary pass other always takes tother's
     * coordinates, whatever the fragments. Each atom merge also gets a clone of activeFrag, and
     * the multicenter and attachment-atom checks are left out.
     */
    private List<MolAtom> mergeTemplate(SelectionMolecule sel, MoleculeGraph activeFrag) {
        List<MolAtom> Vc = new ArrayList<MolAtom>();
        
        for (int i=0; i<2; ++i) {
            MolAtom[] p = (i == 0) ? pri : sec;
            if (p != null) {
                if (i == 0) {
                    MoleculeGraph uo = other.getGraphUnion();
                    MoleculeGraph ut = tother.getGraphUnion();
                    for (int j=0; j<uo.getAtomCount(); ++j) {
                        MolAtom t = ut.getAtom(j);
                        MolAtom o = uo.getAtom(j);
                        o.setLocation(t.getLocation());
                    }
                }
                
                if (other.getAtomCount() == 2 && other.getBondCount() == 1
                    && sel.getAtomCount() == 2 && sel.getBondCount() == 1
                    && p.length == 4 && p[1].getAtno() == 0 && p[3].getAtno() == 0) {
                    // special case: merge a bond into another using the primary
                    // joins. p[0] and p[2] will be joined with a bond.
                    MolBond b = other.getBond(0);
                    MolBond bb = new MolBond(p[0], p[2], b.getFlags());                    
                    sel.removeAll();
                    int j = that.indexOf(bb);
                    if (j < 0) that.add(bb);
                    else       that.setBond(j, bb);
                    
                    MolAtom a1 = bb.getAtom1();
                    MolAtom a2 = bb.getAtom2();
                    if (!Vc.contains(a1)) Vc.add(a1);
                    if (!Vc.contains(a2)) Vc.add(a2);

                    if (isSgroupRemovable(bb, that))
                    ungroupSgroupOf(bb, that);
                    
                    sel.add(bb.getAtom1());
                    sel.add(bb.getAtom2());
                    sel.add(bb);
                } else if (other.getAtomCount() == 2 && other.getBondCount() == 1
                    && sel.getAtomCount() == 2 && sel.getBondCount() == 1
                    && p.length == 2 && p[0].getAttach() != 0 && p[1].getAtno() == 0
                    && !that.contains(other.getBond(0).getOtherAtom(p[1]))) {
                    // special case: merge an additional atom using the primary 
                    // joins. The other end of the bond is bonded to p[0].
                    MolBond b = other.getBond(0);
                    MolAtom a2 = other.getBond(0).getOtherAtom(p[1]);
                    
                    other.removeBond(b);
                    sel.removeAll();
                    
                    MolBond bb = new MolBond(p[0], a2, b.getFlags());
                    that.add(a2);
                    that.add(bb);
                } else {
                    //even indices: marked as merge candidate (that)
                    //odd  indices: atoms of other
                    for (int j=0; j<p.length; j+=2) {
                        MolAtom a0 = p[j];  //marked as merge candidate
                        MolAtom a1 = p[j+1];//fragment clicked
                        // Since merge(aa, a, sel) swaps selection entries only in the graph it is
                        // given, the clone keeps those replacements out of activeFrag.
                        MolAtom a = merge(a0, a1, (MoleculeGraph)activeFrag.clone());
                        if (a0 != a1) {
                            //the joint atom was merged (or erased) ->
                            //its bonds are also added to the selection
                            MolAtom olda = (a == a0) ? a1 : a0;
                            sel.removeAtom(olda);
                            if (!sel.contains(a)) sel.add(a);
                            for (int k=0; k<a.getBondCount(); ++k) {
                                MolBond b = a.getBond(k);
                                if (!sel.contains(b)) {
                                    if (sel.contains(b.getOtherAtom(a))) sel.add(b);
                                }
                            }
                        }
                        if (!Vc.contains(a)) Vc.add(a);
			Sgroup[] removableSgroups;
			// As in merge, nothing is ungrouped for a single self-paired joint with no secondary
			// pairs.
			if ((removableSgroups = getRemovableSgroups(a,that)) != null
                            && (a0 != a1 || p.length != 2 || sec != null) ) {
                            ungroupSgroupOf(that, removableSgroups);
			}
                    }
                }
            }
        }
        return Vc;
    }

    /**
     * Adds the atoms reachable from atom a without crossing the brackets
     * of sg to sg and to its parent Sgroups.
     *
     * @param a the start atom
     * @param mol the molecule containing the Sgroups
     * @param sg the Sgroup to extend
     */
    private void mergeToSgroupRecursion(MolAtom a, Molecule mol, Sgroup sg) {
        // Walks outward from a through bonds that do not cross sg's brackets.
        for (int k=0; k<a.getBondCount(); ++k) {
	    MolBond b = a.getBond(k);
	    if (!sg.isBracketCrossingBond(b)) {
	        MolAtom otherAtom = (a == b.getAtom1()) ? b.getAtom2() : b.getAtom1();
	        // An Sgroup atom reached this way adds its own Sgroup as a child of sg.
	        if (otherAtom instanceof SgroupAtom) {
                    sg.addChildSgroup(((SgroupAtom)otherAtom).getSgroup());
                }
	        // Only atoms in no Sgroup yet are added and recursed into. Once an atom is added it is
	        // skipped, so the walk ends even on rings.
	        if (mol.findSgroupContaining(otherAtom) == null) {
                    mol.setSgroupParent(otherAtom, sg, true);
            	    Sgroup psg = sg;
                    // The new atom is also added to every ancestor of sg, up to the top-level
                    // Sgroup.
                    while ((psg = psg.getParentSgroup()) != null) {
                	mol.setSgroupParent(otherAtom, psg, true);
                    }
                    mergeToSgroupRecursion(otherAtom, mol, sg);
	        }
	    }
        }
    }

    private void mergeToSgroup(MolAtom a, Molecule mol, Sgroup sg, int options) {
        // A merged atom outside any Sgroup, or LOCAL_MERGE, leaves Sgroups unchanged.
        if (sg == null || (options & LOCAL_MERGE) != 0) {
	    return;
	}
	// Only types that SgroupUpdate marks for extension to a subgraph or to whole fragments, plus
	// type 2, are extended.
	if (!SgroupUpdate.isSgroupToExtendToSubgraph(sg.getType()) && 
	    !SgroupUpdate.isSgroupToExtendToWholeFragments(sg.getType()) &&
	    sg.getType() != 2) {
	    return; 
	}

	mergeToSgroupRecursion(a, mol, sg);

	// Whole-fragment Sgroups get new bracket coordinates, using the type of their first bracket.
	if (SgroupUpdate.isSgroupToExtendToWholeFragments(sg.getType())) {
	    CleanUtil.generateBracketCoords(sg, ((MBracket)sg.getBrackets().get(0)).getType());
	}
    }

    /**
     * Starts at the smallest Sgroup holding a and climbs through parents while a still belongs to
     * them, collecting those that isRemovable accepts. Returns null rather than an empty array
     * when none qualify.
     */
    public static Sgroup[] getRemovableSgroups(MolAtom a, Molecule mol) {
        Sgroup sg = mol.findSmallestSgroupContaining(a);
        if (sg != null) {            
            List<Sgroup> removableSgroups = new ArrayList<Sgroup>();
            for (Sgroup psg = sg; (psg != null) && (psg.indexOf(a) >= 0); psg = psg.getParentSgroup()) {
                if (isRemovable(psg, a)) {
                    removableSgroups.add(psg);
                }                                    
            }
            if (removableSgroups.size() == 0) {
                return null;
            }
            Sgroup[] sgroups = new Sgroup[removableSgroups.size()];
            removableSgroups.toArray(sgroups);
	    return sgroups;
       	}
        return null;
    }    

    private static boolean isRemovable(Sgroup sgroup, MolAtom a) {
        // For a type 0 Sgroup and an atom with a nonzero attach value, removability also depends
        // on external connections.
        if (sgroup.getType() == 0 && a.getAttach() > 0) {
            SuperatomSgroup ssg = (SuperatomSgroup)sgroup;
            int numConnections = ssg.getExternalConnections(a);
            
            int allowedConnections = 0;
            // Attach 1 or 2 allows one external connection, 3 allows two, and any other value
            // none. For example, attach 3 with two connections gives 2 > 2, false, so the Sgroup
            // stays.
            switch (a.getAttach()) {
                case 1:
                case 2:
                    allowedConnections = 1;
                    break;
                case 3:
                    allowedConnections = 2;
                    break;
                default:
                    allowedConnections = 0;
                    break;
            }
            
            return sgroup.isRemovable() && (numConnections > allowedConnections);
        }
        return sgroup.isRemovable(); 
    }
    
    /**
     * True when each bond end lies in no Sgroup or in a removable one.
     */
    public static boolean isSgroupRemovable(MolBond b, Molecule mol) {
	Sgroup sg1 = mol.findSgroupContaining(b.getAtom1());	
	Sgroup sg2 = mol.findSgroupContaining(b.getAtom2());	

	return (sg1 == null || sg1.isRemovable()) && 
	       (sg2 == null || sg2.isRemovable());
    }
    
    /**
     * Copies the properties of a onto the kept atom that; does nothing when a is null or the same
     * atom.
     */
    private static void merge0(MolAtom that, MolAtom a) {
        if ((a != null) && (a != that)) {
            int atno = that.getAtno();
            int aatno = a.getAtno();
            int amap = a.getAtomMap();
            boolean mappable = amap == 0 || that.isMappable();
	
            // The kept atom moves to a's location and loses its implicit hydrogen count before
            // anything else is copied.
            that.setLocation(a.getLocation());
            that.setImplicitHcount(0);
            // For atomic numbers 209 and 210, only the atom map is copied, and only if mappable;
            // nothing else is merged.
            if ((aatno == 209) || (aatno == 210)) {
                if (mappable) {
                    that.setAtomMap(amap);
                }
                return;
            }

            // An existing nonzero atom map on the kept atom is never overwritten here.
            if (mappable && that.getAtomMap() == 0) {
                that.setAtomMap(amap);
            }

            //keep query property from "a" in "that"
            //or try to set it!
            String querystr = that.getQuerystr();
            String aquerystr = a.getQuerystr();
            boolean hasqprops = that.hasQProps();
            // An unbonded atom with atomic number 131 and a query string is handled as atomic
            // number 0 for the rest of this method.
            if (aatno == 131 && aquerystr != null && a.getBondCount() == 0) {
                aatno = 0;
            }
            if (querystr  != null) querystr  = that.getQuerystr();
            if (aquerystr != null) aquerystr = a.getQuerystr();
            
            if (!(that instanceof SgroupAtom)) {
                mergeElectronShellProperties(that, a);
            }
             
            // A concrete element from a replaces the kept atom's query properties; an atomic
            // number of 0 adds to them instead.
            if (aatno != 0) {
                that.clearQProps();	    
            }
            addPropsOf(that, a);
   
            String aaliasstr = a.getAliasstr();
            if (aaliasstr != null) {
                if (aaliasstr.length() != 0) {
                    that.setAliasstr(aaliasstr);
                }
            }

            String valueString = a.getExtraLabel();
            if (null != valueString) {
                if (valueString.length() != 0) {
                    that.setExtraLabel(valueString);
                }
            }

            // The attach value is copied only when the kept atom has none.
            if (that.getAttach() == 0) that.setAttach(a.getAttach());
            // Element, R-group, mass number and list are copied only when a has a nonzero atomic
            // number, so a bare property atom never changes the element.
            if (aatno != 0) {
                that.setAtno(aatno);
                that.setRgroup(a.getRgroup());
                that.setMassno(a.getMassno());
                that.setList(a.getList());
            }
            
            // The query string is copied only when the kept atom had none, and either a is an
            // unbonded, uncharged atomic number 0 atom without query properties, or the kept atom
            // itself had atomic number 0 and no query properties.
            if (querystr == null && aquerystr != null) {
                if ((aatno == 0    && a.getCharge()==0 && 
		    !a.hasQProps() && a.getBondCount()==0)
                    ||
		    (atno == 0 && !hasqprops)
		    ) {
                    that.setQuerystr(aquerystr);
                }
            }

            int astgrp = a.getStereoGroupType();
            // Same stereo group type and number on both atoms turns the group off (type 0, number
            // 1); otherwise a's group is adopted. For example, matching type and number 2 resets
            // the kept atom.
            if (aatno == 0 && astgrp != 0) {
                int n = a.getStereoGroupNumber();	
                if (that.getStereoGroupType() == astgrp && 
                        that.getStereoGroupNumber() == n) {
                    that.setStereoGroupType(0);
                    that.setStereoGroupNumber(1);
                } else {
                    that.setStereoGroupType(astgrp);
                    that.setStereoGroupNumber(n);
                }
            }
        }
    }
    
    static void mergeElectronShellProperties(MolAtom that, MolAtom a) {
        int atno = that.getAtno();
        int aatno = a.getAtno();

        int acharge = a.getCharge();
        // The charges add, except that a with atomic number 134 replaces the charge instead. For
        // example, +1 kept and -1 incoming gives 0.
        int delta = aatno != 134 ? that.getCharge() : 0;
        int arad = a.getRadical();

        // Only an unbonded atom with atomic number 0 counts as a property carrier. It is classed
        // by which single property it holds: charge, query properties, or neither.
        boolean aCanBeProp = 
            (aatno == 0 && a.getBondCount() == 0);

        boolean aIsChargeProp = 
            aCanBeProp && !a.hasQProps() && a.getValenceProp() == 0 && arad == 0 && acharge != 0;

        boolean aIsQProp = 
            aCanBeProp && a.hasQProps() && a.getValenceProp() == 0 && arad == 0 && acharge == 0;

        boolean aIsValenceProp = 
            aCanBeProp && !a.hasQProps() && a.getValenceProp() == 0 && arad == 0 && acharge == 0;

        //set charge
        that.setCharge(acharge + delta);
        
        //set electron properties
            
        if (acharge  == 0 && !aIsChargeProp && !aIsQProp && !aIsValenceProp) {
            // Electron property codes: -1 steps the lone-pair count up by one modulo 5, treating
            // -3 as 0 (4 becomes 0); a value of 0 or more is copied as is; other codes keep the
            // current value.
            if (a.getElectronProp() != -2) {
                int lonePairs = that.getElectronProp();
                if (a.getElectronProp() == -1) {
                    int lp = 
                        (that.getElectronProp() == -3) ? 0 : that.getElectronProp();
                    lonePairs = (lp + 1) % 5;
                } else if (a.getElectronProp() >= 0) {
                    lonePairs = a.getElectronProp();
                }
                that.setElectronProp(lonePairs);
            }
        }    
        
        if ( acharge == 0 && !aIsChargeProp && !aIsQProp && !aIsValenceProp) {
            // Radical codes: -2 toggles the radical value between 0 and 1, and -4 steps the
            // radical count modulo 5 but jumps from 2 to the value 11. With -3, or a nonzero
            // atomic number, a's radical is copied.
            if (a.getElectronProp() == -2) {
                //there is no way to differentiate between one and two
                //radical electrons :(
                that.setRadical((that.getRadical() + 1) % 2);
            } else if (a.getElectronProp() == -4) {
                if (that.getRadicalCount() == 2) {
                    that.setRadical(11);
                } else {
                    that.setRadical((that.getRadicalCount() + 1) % 5);
                }
            } else if (a.getElectronProp() == -3 ||
                         aatno != 0) {
                that.setRadical(arad);
            }
        }
        
        
        // The 0x10000 flag bit is ORed from both atoms, and cleared when both have nonzero atomic
        // numbers and neither is a query atom. setFlags writes only that bit.
        int fixc = (that.getFlags() | a.getFlags()) & 0x10000;
        if (atno != 0 && aatno != 0 && !that.isQuery() && !a.isQuery()) {
            fixc = 0;
        }
        that.setFlags(fixc, 0x10000);
    }
    
    /**
     * Merges the counted query properties through chprop: r keeps the larger value and the rest
     * add up.
     */
    private static void addPropsOf(MolAtom that, MolAtom a) {
        chprop("H", a, that, CMD_SUM);
        chprop("v", a, that, CMD_SUM); //valenciaprop
        chprop("X", a, that, CMD_SUM);
        chprop("R", a, that, CMD_SUM);
        chprop("r", a, that, CMD_MIN);
        chprop("rb",a, that, CMD_SUM);
        chprop("s",  a, that, CMD_SUM);
        chprop("D",  a, that, CMD_SUM);
	chprop("h",  a, that, CMD_SUM);

        //aromatis
        int arom  =  that.getQueryAromaticity();
        int aarom = a.getQueryAromaticity();
        // An unset aromaticity on the kept atom takes a's value. Otherwise it is incremented only
        // when a is atomic number 0 with aromaticity 1.
        if (arom == 0) {
            that.setQueryAromaticity(aarom);
        }
	else 
	if (aarom == 1 && a.getAtno() == 0) {
	    that.incQueryAromaticity();
	}

	// The u property is set from a when the kept atom has none. When both have it, the value
	// becomes -1.
	int unsat = a.getQPropAsInt("u");
	if (unsat != -1) {
	    int unsaat = that.getQPropAsInt("u");
	    unsaat = unsaat == -1 ? unsat : -1;
	    that.setQProp("u", unsaat);
	}
    }

    private static void chprop(String name, MolAtom a, MolAtom that, int cmd) {
        boolean vprop = name.equals("v");
        int aprop = vprop ? a.getValenceProp() : a.getQPropAsInt(name);
        // The incoming value 255 decrements the kept atom's property, 257 increments it, and 256
        // is stored unchanged.
        if      (aprop == 255) {
            if (vprop) that.decValenceProp(); else that.decQProp(name);
        }
	else if (aprop == 257) {
	    if (vprop) that.incValenceProp(); else that.incQProp(name);
	}
	else if (aprop == 256) {
	    that.setQProp(name, 256);
        }
	else if (aprop != -1 && a.getAtno() == 0) {
	    // An atomic number 0 donor sets any defined value directly instead of combining it.
	    if (vprop) that.setValenceProp(aprop); else that.setQProp(name, aprop);
	}
        else if (aprop >= 0) {
            int prop   = vprop ? that.getValenceProp()   : that.getQPropAsInt(name);
            int[] minmax = vprop ? that.getValencePropMinMax() : that.getQPropMinMax(name);
            int max    = minmax[1];	    
 	    // For CMD_SUM a negative current value counts as 0, and the sum is clamped to the maximum.
 	    // For example, current 2, incoming 3 and max 4 gives 4.
 	    if (cmd == CMD_SUM) {
		if (prop < 0)	 prop = 0;
		if ((prop += aprop) > max) prop = max;
	    } else if (cmd == CMD_MIN) {
		if (prop < 0 || prop<aprop) prop = aprop;
	    } else {
		prop = aprop;
	    }
            if (vprop) that.setValenceProp(prop); else that.setQProp(name, prop);
        } else if (aprop == -2) {
            that.setQProp(name, -2);
        }
    }       
    
    /**
     * Returns the field itself, so callers see the array that join reads.
     */
    public MolAtom[] getPrimary() {
	return pri;
    }    

    public MolAtom[] getSecondary() {
	return sec;
    }    

    /**
     * Compares by identity against every atom in pri and sec.
     */
    public boolean isJoin(MolAtom a) {
	if (pri != null) {
	    for (int i=0; i<pri.length; ++i) if (pri[i] == a) return true;
	}
	if (sec != null) {
	    for (int i=0; i<sec.length; ++i) if (sec[i] == a) return true;
	}
	return false;
    }

    public MolBond[] getCorrupt() {
	return corrupt;
    }

    //-------------------------------------------------------------
    //Keres a that molekula atomjai kozt, olyat amely a megadott 
    //transzformacioval kapcsolodhat az other molekula egy atomjahoz. 
    //Ha ilyen talalhato, a that-beli elsodleges atomot beallitja 
    //pri0-nak, a talalhato partner atomot pedig pri1-nek 
    //Ha meg ezek utan is tortent kapcsolat, akkor masik partok 
    //(pri2, pri3) is keresnek.
    private void priJ(double d, MolAtom joint,
			     CTransform3D trot) {
	// j1 and j1m hold the last target/other pair found; since the search radius only shrinks, that
	// is the closest pair apart from label hits.
	MolAtom j1 = null;
	MolAtom j1m = null;
	// One-element array used as an in-out radius: each successful search writes the found distance
	// back into it, so later candidates must be closer.
	double[] R = new double[1];
	R[0] = d; //keressuk a d tavolsagnal kiesebbeket

	MoleculeGraph uthat = that.getGraphUnion();
	MoleculeGraph uother = other.getGraphUnion();

	int na = uthat.getAtomCount();
        // When either side has at most one atom, a point inside an atom label also counts as a
        // hit.
        boolean atomic = na <= 1 || uother.getAtomCount() <= 1;

	DPoint3 pa = new DPoint3();
	DPoint3 paa = new DPoint3();

	//megkeresi azokat az atomokat, amelyekhez kozel vannak az 
	//other molekula atomjai, majd az utolso bekoloral ilyen atomot
	for (int i=0; i<na; ++i) {
	    MolAtom a = uthat.getAtom(i); //a that (union) atomja
	    a.getLocation(pa);
	    trot.transform(pa);
	    if (isSkipped(a)) continue;
	    // Atoms that already belong to other are neither joined nor recorded as candidates.
	    if (!other.contains(a)) { //csak ekkor
		MolAtom am = findNearAtom(other.getAtomArray(),
		    pa.x, pa.y, R, atomic, trot, theFindOptions); //A kozelben
		// A superatom found as partner is dropped when it has fewer free attachment atoms than the
		// target atom has bonds.
		if (am != null  && !canBeReplacedBy(am, a)) am = null;
		// A label hit can leave the radius above d, so it is clamped back to d.
		if (R[0]>d) R[0] = d;
		// When nothing is in range and one side is a single atom, the first other atom whose
		// transformed position falls inside the target atom's label is used.
		if (am==null && atomic) {
		    for (int j=0; j<uother.getAtomCount(); ++j) { //atfedes
			MolAtom aa = uother.getAtom(j);
			aa.getLocation(paa);
			trot.transform(paa);
			if (a.insideLabel(paa.x, paa.y) && canBeReplacedBy(aa, a)) {
			    am = aa;
			    break;
			}
		    }
		}
		if (am != null) {
		    j1 = a;
		    j1m = am;
		}
		// Every target atom not in other becomes a candidate, whether or not it was paired.
		this.atoms.add(a);
	    }
	}

	//final adding of the that molecule's bonds 
	for (int i=0; i<uthat.getBondCount(); ++i) { //J(that)
	    MolBond b = uthat.getBond(i);
	    // The same filter applies to bonds: only those not in other are kept.
	    if (!other.contains(b)) this.bonds.add(b);
	}

        
        // An explicit joint replaces whatever was found and is paired with itself, which merge
        // later leaves unmerged.
        if (joint != null) {
	    j1m = j1 = joint;
	}

	if (j1 != null) {
	    MolAtom j2 = null;
            MolAtom j2m = null;
	    R[0] = d;
	    //linear search for the second bond
	    DPoint3 pam = new DPoint3();
	    // Searches the neighbours of j1m in other for a second pair. Each neighbour's transformed
	    // position is matched against the candidates that are not j1, j1m or the neighbour itself,
	    // and the shared radius makes the closest match win.
	    for (int i=0; i<j1m.getBondCount(); ++i) {
		MolAtom am = j1m.getLigand(i);
		if (isSkipped(am)) continue;
		if (!other.contains(am)) continue;
        if (am instanceof SgroupAtom) continue; 
		am.getLocation(pam);
		trot.transform(pam);
		for (Iterator<MolAtom> it = atoms.iterator(); it.hasNext(); ) {
		    MolAtom a = it.next();       
		    // Candidates that canMerge rejects are ignored, for instance skipped hydrogens or
		    // superatoms without free attachment atoms.
		    if (!canMerge(a, other)) continue;
		    
	        boolean near = isNearIn2D(a, pam.x, pam.y, R, trot) || 
                         (atomic && a.insideLabel(pam.x, pam.y));
            
        boolean isSimpleMerge = (theFindOptions & SIMPLE_MERGE) != 0;

            if ((a != j1) && (a != j1m) && (a != am) && near) {                
                // An atom already bonded to j1 is not paired, which would join a bond onto an
                // existing one.
                if (a.getBondTo(j1) == null) {
                    if (!isSimpleMerge) {
                        j2 = a;
                        j2m = am;
                    }
                }
            }
		}
	    }
        // setPrimary may still reject either pair.
        setPrimary(j1, j1m, j2, j2m, d);
	} else { //egyetlen atom/fragment
	    //megkeresi azokat a that-beli kotesvonalakat, amelyekhez kozel 
        //vannak az other molekula atomjai, majd az utolso bekoloral 
        //ilyen kotest és kozeli atomot
	    List<MolBond> bvec = new ArrayList<MolBond>();
	    // Only target bonds whose ends both pass canMerge and neither lies in other can take a
	    // sprouted atom.
	    for (int i=0; i<uthat.getBondCount(); ++i) { //J(that)
		MolBond b = uthat.getBond(i);
		MolAtom a1 = b.getAtom1();
		MolAtom a2 = b.getAtom2();
		// Only bonds with both ends mergeable and neither end in other are candidates for
		// sprouting.
		if (canMerge(a1, other) && canMerge(a2, other) &&
	            !other.contains(a1) && !other.contains(a2))
		    bvec.add(b);
	    }

	    MolAtom jm = null;
	    MolBond jb = null;
	    R[0] = d;
	    DPoint3 pam = new DPoint3();
	    // For each other atom, the nearest candidate bond is sought; the radius shrinks, so the
	    // last hit is the closest atom/bond pair overall.
	    for (int i=0; i<uother.getAtomCount(); ++i) {
		MolAtom am = uother.getAtom(i);
		am.getLocation(pam);
		trot.transform(pam);
		MolBond[] bonds = new MolBond[bvec.size()];
		bvec.toArray(bonds);
		MolBond bm = findNearBond(bonds, pam.x, pam.y, R, trot, theFindOptions);
		if (bm != null) {
		    jm = am;
		    jb = bm;
		}
	    }
	    // The bond end closer to the other atom is paired with it. For example, squared distances
	    // 0.5 and 1.2 pick a1.
	    if (jm != null) {
		MolAtom a1 = jb.getAtom1();
		MolAtom a2 = jb.getAtom2();
		DPoint3 pa1 = a1.getLocation(); 
		DPoint3 pa2 = a2.getLocation();
		DPoint3 pjm = jm.getLocation();
		trot.transform(pa1);
		trot.transform(pa2);
		trot.transform(pjm);
		double dx1 = pa1.x-pjm.x;
		double dy1 = pa1.y-pjm.y;
		double dx2 = pa2.x-pjm.x;
		double dy2 = pa2.y-pjm.y;
        setPrimary((dx1*dx1 + dy1*dy1 < dx2*dx2 + dy2*dy2) ? a1 : a2, jm, null, null, d);
	    }
	}
    }

    private boolean allowJoin(MolAtom a, MolAtom am, double d) {
    	// Inside one fragment, the join is allowed when the partner's parent graph has a single
    	// atom, or when the untransformed distance is below d.
    	if (am.getParent() != null && am.getParent().getAtomCount() == 1) {
    	    return true;
    	}
	return a.getLocation().distance(am.getLocation()) < d;
    }
    
    //-------------------------------------------------------------
    //Transforms a copy of other onto the primary joins and collects
    //the secondary join pairs (that atom, other atom) closer than mergedst.
    private List<MolAtom> secJ(BondMerger bondMerger) {
	// Squared so that it can be compared with squared distances without taking a root.
	double d = mergedst*mergedst;
	
	if (pri != null) {
	    // The paired target atoms leave the candidate list so that no secondary pair reuses them.
	    atoms.remove(pri[0]);
	    if (pri.length == 4) {
		atoms.remove(pri[2]);
        // When other bonds its two primary partners, the target bond between pri[0] and pri[2] is
        // dropped from the bond candidates, since the two will coincide.
        if (other.contains(new MolBond(pri[1], pri[3]))) {
            bonds.remove(new MolBond(pri[0], pri[2]));
        }
	    }
	}

	List<MolAtom> S = new ArrayList<MolAtom>();

	// The clone is moved by the BondMerger transform, except when other is a single bond, whose
	// clone stays in place.
	tother = (MoleculeGraph)other.clone();
	if (!other.isBond()) {
	    CTransform3D t = bondMerger.getTransform();
	    tother.transform(t);
    }
	
	MoleculeGraph uother = other.getGraphUnion();
	MoleculeGraph utother = tother.getGraphUnion();
	DPoint3 p = new DPoint3();

	// Index i addresses the same atom in uother and utother.
	for (int i=0; i<utother.getAtomCount(); ++i) {
	    MolAtom t = utother.getAtom(i); //tother
	    if (isSkipped(t)) continue;

	    MolAtom o = uother.getAtom(i);  //original
        if (o instanceof SgroupAtom) continue; 
	    //move the transformed primary partner atoms onto their joints
	    if (pri != null) {
	        // The transformed primary partners are snapped exactly onto their target atoms.
	        if (o == pri[1]) {
	    	pri[0].getLocation(p);
		    t.setLocation(p);
        } else if ((pri.length == 4) && (o == pri[3])) {
	    	pri[2].getLocation(p);
		    t.setLocation(p);
	        }
	    }
        
	    if (pri != null && (pri[0] == o || (pri.length >= 4 && pri[2] == o))) {
	        continue;
	    }
    	    // else move the rest close each other

	    for (int j=atoms.size()-1; j>=0; j--) {
		MolAtom a = atoms.get(j);
		if (isSkipped(a)) continue;

	        // An atom that is itself o, because other lies inside the target, is dropped rather
	        // than paired.
	        if (a == o) {
		    atoms.remove(j); 
		} else {
		    double dx = t.getX()-a.getX();
		    double dy = t.getY()-a.getY();
		    double dz = t.getZ()-a.getZ();

		    if (dx*dx+dy*dy+dz*dz < d) {
			t.setLocation(a.getLocation());
			S.add(a);
			S.add(o);
			atoms.remove(j);
		    }
		}
	    }
	}
	
	int n;
	if ((n = S.size())!=0) {
	    S.toArray(sec = new MolAtom[n]);
	}
		
	return S;
    }
  
    /**
     * True only for hydrogens, and only when SKIP_H is set.
     */
    private boolean isSkipped(MolAtom a) {
    	return (theFindOptions & SKIP_H) != 0 && a.getAtno() == 1;
    }

    /**
     * Bonds with an end of atomic number 137 are always allowed. Others are allowed only with two
     * primary pairs in which pri[0] or pri[2] has atomic number 137. corruption reports only bonds
     * that are not allowed.
     */
    private boolean isExtraJoinAllowed(MolBond b) {
	if (!(b.getAtom1().getAtno() == 137 || b.getAtom2().getAtno() == 137)) {
	    //the extra join is only an option with two primary joins
	    if (pri == null || pri.length == 2) {
		return false;
	    }
	    //bond to bond
	    if (!(pri[0].getAtno() == 137 || pri[2].getAtno() == 137)) {
		return false;
	    }
	}
	return true;
    }

    /**
     * ac1 and bc2 give the positions to test, while aorig and borig, in the same index order, give
     * the atoms and bonds to report. Matches go into bcout; atoms in skip are ignored.
     */
    private void corruption(List<MolAtom> ac1, List<MolBond> bc2,
			    List<MolAtom> aorig, List<MolBond> borig,
			    List<MolBond> bcout, List<MolAtom> skip) {
	//bcout -- output bond container
	double[] R = new double[1];
	DPoint3 pa1 = new DPoint3();
     	for (int i=0; i<ac1.size(); i++) {
  	    MolAtom a1 = ac1.get(i);
	    MolAtom a = aorig.get(i);
	    a1.getLocation(pa1);
      	    // Hydrogens, atomic number 137 atoms and already joined atoms are never tested against
      	    // bonds.
      	    if (a1.getAtno() == 1 || a1.getAtno() == 137 || skip.contains(a)) continue;
	    for (int j=0; j<bc2.size(); j++) {
		MolBond b = borig.get(j);
		// A bond that ends at the atom being tested is never reported for that atom.
		if (b.getAtom1() == a || b.getAtom2() == a) continue;
		if (isSkipped(b.getAtom1()) || isSkipped(b.getAtom2())) continue;
    
		// The radius is reset for each bond, so every test uses the full mergedst and not a
		// distance left by an earlier hit.
		R[0] = mergedst;
	        MolBond bb = bc2.get(j);
		if (isNearIn3D(bb.getAtom1(), bb.getAtom2(), pa1.x, pa1.y, pa1.z, R, 1)) {
    		    // A bond is reported once, and not at all when the bond and the atom all belong to
    		    // other.
    		    if (!bcout.contains(b) 
			    && !(other.contains(b.getAtom1())
                        && other.contains(b.getAtom2())
                        && other.contains(a))) {
		      //the bond is not yet collected and not both the bond
		      //and the atom belong to other
		      if (!isExtraJoinAllowed(b)) bcout.add(b);
    		    }
		}
	    }
    	}
    }
    
    /**
     * Marks each join pair with a ring of radius stickdst for primary pairs or mergedst for
     * secondary pairs, draws a line between the partners, then draws the corrupt bonds in the
     * corrupted colour.
     */
    public void hilitJoins(MolPainter painter, MoleculeGraph mol,
	    MoleculeGraph thing, double stickdst, Graphics2D g) {
	int n;
	g.setColor(painter.getColors().getHighlightColor());
	int npri = 0;
	if (pri == null) {
	    n = 0;
	} else {
	    n = npri = pri.length;
	}
	if (sec != null) n += sec.length;

	// i runs over pri first, then continues into sec with the offset npri.
	for (int i=0; i<n; i+=2) {
	    MolAtom a1,a2;
	    double d;
	    if (i<npri) {
		a1 = pri[i];
		a2 = pri[i+1];
		d = stickdst;
	    } else {
        	a1 = sec[i-npri];
        	a2 = sec[i+1-npri];
        	d = mergedst;
	    }
	    DPoint3 p1 = a1.getLocation();
	    DPoint3 p2 = a2.getLocation();
        if (!isOwnMultiCenter(a1, a2)) {
            painter.ringAround(p1, p2, d, g);
            painter.calcGP(p1);
            painter.calcGP(p2);
            // The integer casts truncate the coordinates produced by calcGP.
            g.drawLine((int)p1.x, (int)p1.y, (int)p2.x, (int)p2.y);
        }
	}
	
	g.setColor(painter.getColors().getCorruptedColor());
	n = (corrupt!=null) ? corrupt.length : 0;
	// A single other atom with atomic number 200 or more, or with a query property, shows no
	// corrupt bonds.
	painter.recalcScreenCoords(mol);
        if (other.isAtom()) {
	    MolAtom a = other.getAtom(0);
	    if (a.getAtno() >= 200 || a.isQProp())  n = 0;
	}

        MolPainterCommon common = painter.getCommon();
        
        AtomLabeller alabeller = new AtomLabeller(common);
        alabeller.setMol(mol);
        LinePainter lpainter = new LinePainter(common,
            painter.getColors(), painter.getLineThickness(),
            painter.getLineThicknessAsInt());
	for (int i=0; i<n; i++) {
	    MolBond b = corrupt[i];
	    // Corrupt bonds no longer in mol are skipped.
	    if (mol.contains(b)) {
		painter.bondLine(g, lpainter, mol, b, 3, alabeller, mol.getDocument(), 0, null);
            }
	}
    }
    
    /**
     * Ungroups at most one of the Sgroups holding the bond's ends, and only when isSgroupRemovable
     * accepts both.
     */
    static void ungroupSgroupOf(MolBond b, Molecule mol) {        
	if (isSgroupRemovable(b, mol)) {
	    MolAtom a1 = b.getAtom1();
	    MolAtom a2 = b.getAtom2();
	    Sgroup sg1 = mol.findSgroupContaining(a1);
	    Sgroup sg2 = mol.findSgroupContaining(a2);

	    // With different Sgroups, where sg1 is null or a1 is an attachment atom, sg2 is ungrouped
	    // only if it exists and a2 is not an attachment atom. In every other case sg1 is
	    // ungrouped.
	    if (sg1 != null || sg2 != null) { 
                // there is an Sgroup containing one of the atoms of b 
                if (sg1 != sg2 && (sg1 == null || a1.getAttach() != 0)) {
                    // if sg1 is null, it means there is an sg2, we need to
                    // remove it. Moreover if sg2 is not null and is not the 
		    // same as sg1 (which means that sg1 would not be removed) and
                    // a1 is an attachment point, it makes sense to remove sg2.
                    if (sg2 != null && a2.getAttach() == 0) {
                        mol.ungroupSgroup(sg2);
		    }
	        } else {
		    mol.ungroupSgroup(sg1);
	        }
    	    }
    	}
    }
    
    /**
     * Each Sgroup is ungrouped through its own parent molecule by index. Returns false only for a
     * null array.
     */
    static boolean ungroupSgroupOf(Molecule mol, Sgroup[] removableSgroups) {
	if (removableSgroups != null) {
	    for (int i = 0; i < removableSgroups.length; ++i) {
		Molecule parent = removableSgroups[i].getParentMolecule();
	        // Ungrouping goes through the Sgroup's parent molecule rather than mol.
	        parent.ungroupSgroup(parent.indexOf(removableSgroups[i]), 0);
	    }
	    return true;
	}
	return false;
    }
    
    private void specifyEndgroupIfNeeded(MolAtom aa, MolAtom a) {
        // A star atom of any repeating-unit Sgroup in aa's molecule takes a's atomic number before
        // the merge.
        if (aa != null && aa.getSymbol() != null && aa.getSymbol().equals("*")) {  
	    MoleculeGraph p = aa.getParent();
	    if (p instanceof Molecule) {
	        Molecule mol = (Molecule)(p);
		for (int i = 0; i < mol.getSgroupCount(); ++i) {
		    if (mol.getSgroup(i) instanceof RepeatingUnitSgroup) {
			RepeatingUnitSgroup sg = (RepeatingUnitSgroup)mol.getSgroup(i);
			if (sg.isStarAtom(aa)) {
                            aa.setAtno(a.getAtno());
			}
		    }
		}
	    }
	}
    }
    
    /**
     * aa is the target atom and a its partner from other. Returns the atom that survives, and aa
     * itself when a is null or the same atom.
     */
    private MolAtom merge(MolAtom aa, MolAtom a, MoleculeGraph sel) {
        // merges the two atoms and returns the atom that is kept
        if ((aa != null) && (aa != a)) {
            int atno = a.getAtno();
            specifyEndgroupIfNeeded(aa, a);
            // A superatom partner is kept and aa is merged into it.
            if (a instanceof SgroupAtom) {
                this.that.mergeAtoms(a, aa);
                this.other.removeAtom(aa);
                replaceAtom(aa, a, sel);
            } else if ((aa instanceof SgroupAtom) && a.getBondCount() != 0) {
                // When a superatom aa meets a bonded atom, the two are swapped if the superatom
                // has enough free attachment atoms, so the superatom survives. Otherwise an atomic
                // number 0 partner becomes atomic number 6.
                if (canBeReplacedBy(aa, a)) {
                    MolAtom tmp = aa;
                    aa = a;
                    a = tmp;
                } else if (a.getAtno() == 0) {
                    // approximate with carbon
                    a.setAtno(6);
                }
                this.that.mergeAtoms(a, aa);
                this.other.removeAtom(aa);
                replaceAtom(aa, a, sel);
            } else {
                // An unbonded partner with atomic number 0, a query atom with atomic number 131,
                // or atomic number 200 to 215 only passes its properties to aa. The method then
                // returns aa early, skipping the bond cleanup below.
                if ((atno == 0 ||
                     atno == 131 && a.getQuerystr() != null || // Qbond   
                     atno >= 200 && atno <= 215)  // Query, eg. collections
                    && a.getBondCount() == 0) {
                    merge0(aa, a);
                    replaceAtom(a, aa, sel);
                    return aa;
                } else if (isAttachmentPointChanged(atno, aa, a)) {
                    // Here a is neither merged into the target nor removed from other; only its
                    // selection slot goes to aa.
                    replaceAtom(a, aa, sel);
                    return aa;
                }  else {
                    // For a target atom with atomic number 137 and a single-bonded partner, the
                    // partner's neighbour moves outward by half the bond vector (origin (0,0),
                    // neighbour (1,0) gives (1.5,0)), and the roles swap so the 137 atom survives.
                    if (aa.getAtno() == 137){ //if there is a multicenter modify center
                        if (a.getBondCount() == 1) {
                            final DPoint3 origin = a.getLocation();
                            final MolAtom other = a.getBond(0).getOtherAtom(a);
                            final DPoint3 position = other.getLocation();
                            position.x += (position.x - origin.x) * 0.5;
                            position.y += (position.y - origin.y) * 0.5;
                            position.z += (position.z - origin.z) * 0.5;
                            other.setLocation(position);
                        }
                        final MolAtom tmp = aa;
                        aa = a;
                        a = tmp;
                    }
                    
                    // If the surviving atom has atomic number 0, it first takes the properties of
                    // the other atom.
                    if (a.getAtno() == 0) {
                        merge0(a, aa);
                    }
                    
                    a.twicesumbonds(false, false);
                    replace(a, aa, sel);
                }
            }
            
            // Removes loop bonds from the target, and bonds naming a as an end that are no longer
            // in a's bond list, from both graphs.
            MoleculeGraph uthat = that.getGraphUnion();
            //remove loop bonds and bonds of a that it no longer holds
            for (int i = uthat.getBondCount() - 1; i >= 0; --i) {
                MolBond b = uthat.getBond(i);
                boolean r = false;
                if (b.getAtom1() == b.getAtom2()) {
                    r = true;
                } else if (b.getAtom1() == a || b.getAtom2() == a) {
                    r = true;
                    for (int j = 0; j < a.getBondCount(); ++j) {
                        if (a.getBond(j) == b) {
                            r = false;
                            break;
                        }
                    }
                }
               
                if (r) {
                    that.removeBond(b);
                    other.removeBond(b);
                }
            }	
            // Loop bonds left in other by the merge are removed as well.
            MoleculeGraph uother = other.getGraphUnion();
            for (int i = uother.getBondCount() - 1; i >= 0; --i) {
                MolBond b = uother.getBond(i);
                if (b.getAtom1() == b.getAtom2()) {
                    other.removeBond(b);
                }
            }
            return a;
        }
        return aa;
    }
    
    private boolean isAttachmentPointChanged(int atno, MolAtom aa, MolAtom a) {
        //an R-group atom is joined to an atom of the same R-group
        boolean rgatomJoin = atno == 134 && other.isAtom() && that instanceof RgMolecule 
        && ((RgMolecule)this.that).rgroupIdOf(aa) == a.getRgroup();
        
        //a new attachment point atom is joined
        boolean attachmentAdded = other.isAtom() && a.getAtno() == 138 && a.getRgroupAttachmentPointOrder() == -1;
        
        // True for an atomic number 134 single atom dropped on a member of its own R-group in an
        // RgMolecule, or for a dropped atomic number 138 atom without an attachment-point order.
        return rgatomJoin || attachmentAdded;
    }
    
    private boolean inSameFragment(MolAtom a1, MolAtom a2) {
        SelectionMolecule fragment = new SelectionMolecule();
        // Collects a1's whole connected fragment by recursive depth-first search, so its recursion
        // depth grows with the fragment size.
        findFragment(fragment, a1);
        return fragment.contains(a2);
    }
    
    private void findFragment(SelectionMolecule fragment, MolAtom a1) {
        fragment.add(a1);
        for (int i = 0; i < a1.getBondCount(); ++i) {
            // Atoms already collected are not revisited, which keeps the search finite on rings.
            if (fragment.indexOf(a1.getBond(i).getOtherAtom(a1)) == -1) {
                findFragment(fragment, a1.getBond(i).getOtherAtom(a1));
            }
        }
    }
    
    private void replace(MolAtom a1, MolAtom a2, MoleculeGraph sel) {
        DPoint3 location = a2.getLocation();
        // Taken before mergeAtoms, since the merge may alter the connectivity.
        boolean inSameFragment = inSameFragment(a1, a2);
        
        this.that.mergeAtoms(a1, a2);
        this.other.removeAtom(a2);
        replaceAtom(a2, a1, sel);

        // Within one fragment, the kept atom moves to where the removed atom was.
        if (inSameFragment) a1.setLocation(location);
    }
    
    /**
     * Joins the fragment curfrag to the that molecule.
     *
     * @param curfrag the current fragment
     * @param options combination of the option flags of this class
     * @return the selection of the joined fragment, or null if no atom was merged
     */

    public SelectionMolecule join(MoleculeGraph curfrag, int options) {
        // drawn on an R-group member: the member grows (RgMolecule.add adds to the scaffold)
        if (that instanceof RgMolecule && pri != null && ((RgMolecule) that).getRgroupMemberID(pri[0]) >= 0) {
            // Drawing on an R-group member retargets the field that to the member's molecule, for
            // this call and any later call.
            that = (Molecule) pri[0].getParent();
        }
        // Fuses curfrag into a selection and merges the pairs. Unless the fragment is unconnected,
        // it then moves documents and Sgroups into the target, rechecks aromaticity, and handles
        // hydrogens and valences. The selection is returned only when some atom was merged.
        MDocument doc = that.getDocument();
        MDocument curfragdoc = curfrag.getDocument();
	SelectionMolecule scurfrag;
	// A Molecule supplies its own kind of selection; other graphs get a plain SelectionMolecule.
	if (curfrag instanceof Molecule) {
            scurfrag = ((Molecule)curfrag).newSelectionMolecule();
	} else {
	    scurfrag = new SelectionMolecule();
	}
            
        // When curfrag has a document, the target and the selection get one too, so fuseDoc has a
        // document to move objects into.
        if (curfragdoc != null) {
            if (doc == null) {
                doc = new MDocument(this.that);
            }
            if (scurfrag.getDocument() == null) {
                MSelectionDocument scurfragDoc = new MSelectionDocument(scurfrag);
		assert(scurfrag.getDocument() == scurfragDoc);
            }
        }
	// The selection takes over curfrag's document objects and atoms before merging, so merge can
	// edit it.
	fuseDoc(curfrag, scurfrag);
	
        // Computed before merging, from the fragments around the primary and secondary atoms.
        MoleculeGraph activeFrag = getActiveFrag();
        //check and possible mark curfrag to carry out aromatize/dearomatize
        //after the merge operation
        boolean aromatized1 = false, aromatized2 = false;
        // Bond types from both sides are saved before any aromatization so they can be restored
        // afterwards.
        Map<MolBond,Integer> savedBonds = new HashMap<MolBond,Integer>();
        saveBondOrders(activeFrag, savedBonds);
        saveBondOrders(curfrag, savedBonds);
        //if curfrag contains aromatic bonds then check
        //if it starts to be aromatic by docking
        if (activeFrag.getAtomCount() > 0 && (options & AROMATIC) != 0) {
            // When curfrag has type 4 bonds, or gains them after aromatizing a clone with more
            // than two atoms and bonds, and activeFrag has none, activeFrag is aromatized for the
            // merge.
            if (isAromatic(curfrag)) {
                //if the fragment was aromatic, then aromatize it (
                //in the case the aromaticity is not destroyed after the join)
                aromatized1 = !isAromatic(activeFrag); 
            } else {
                // A clone is aromatized, so curfrag itself changes only through the aromatize(4)
                // call below.
                if (curfrag.getAtomCount() > 2 && curfrag.getBondCount() > 2) {
                    MoleculeGraph mm = (MoleculeGraph)curfrag.clone();
                    mm.aromatize();
                    aromatized2 = isAromatic(mm);
                    if (aromatized2) aromatized1 = !isAromatic(activeFrag);
                }
            }  
        }
        
        // aromatize(4) runs only for the sides marked above; after the merge, only activeFrag is
        // dearomatized again.
        if (aromatized1) {
            activeFrag.aromatize(4);
        }
        if (aromatized2) {
            curfrag.aromatize(4);
        }
        
        List<MolAtom> tocheck;
        // TEMPLATE must be the only option bit for the template merge to be used.
        if (options == TEMPLATE) {
            tocheck = mergeTemplate(scurfrag, activeFrag);
        } else {
            tocheck = merge(scurfrag, activeFrag);
        }
        // Nothing merged, and curfrag already inside the target's document or graph, means the
        // drop made no connection.
        boolean unconnectedPart =
            (tocheck.size() == 0 && (doc != null && curfragdoc != null ?
                                    doc.contains(curfragdoc) :
                                    this.that.contains(curfrag)));
        // Counts taken after merging and before fusing; they feed the total check near the end.
        MoleculeGraph ucurfrag = curfrag.getGraphUnion();
        int naCurfrag = ucurfrag.getAtomCount();
        int nbCurfrag = ucurfrag.getBondCount();

        MoleculeGraph uthat = that.getGraphUnion();
        int naOrig = uthat.getAtomCount();
        int nbOrig = uthat.getBondCount();            
        
        if (unconnectedPart) {
            activeFrag = ucurfrag;
        } else {
            // The selection's atoms and document objects move into the target, followed by
            // curfrag's Sgroups.
            fuseDoc(scurfrag, that);
            // the groups of the fragment (e.g. a contracted abbreviated group) come with its atoms
            if (curfrag instanceof Molecule) {
                for (Sgroup sg : ((Molecule) curfrag).getSgroupArray()) {
                    that.addSgroup(sg, false);
                }
            }
            // Each merged atom may extend the smallest Sgroup that contains it.
            for (Iterator<MolAtom> it = tocheck.iterator(); it.hasNext(); ) {
                MolAtom a = it.next();
                Sgroup sg = that.findSmallestSgroupContaining(a);
                mergeToSgroup(a, that, sg, options);            
            }            
            // Rebuilt as the connected part of the target that holds the first atom of the old
            // activeFrag.
            if (activeFrag.getAtomCount() > 0) {
                activeFrag = getConnectedPart(that, activeFrag.getAtom(0));
            } else {
                activeFrag = ucurfrag;
            }
        }
       if (!unconnectedPart) {
            List<MolAtom> topropcheck = new ArrayList<MolAtom>();
            // Atoms of curfrag with an R or r query property that were not merged get qpropCheck
            // after hydrogen handling.
            for ( int i = ucurfrag.getAtomCount() - 1; i >= 0; --i) {
                MolAtom a = ucurfrag.getAtom(i);
                if (a.getQProp("R") != null || a.getQProp("r") != null) {
                    if (!tocheck.contains(a)) {
                        topropcheck.add(a);
                    }
                }
            }
            
            // If dearomatizing still leaves type 4 bonds, the saved bond types are written back.
            if (aromatized1) {
                activeFrag.dearomatize();
                if (isAromatic(activeFrag)) restoreBondOrders(activeFrag, savedBonds);
            }
            
            //////////////////////////////////////////////////////////////////
            //hydr
            ////////////////////////////////////////////////////////////////
            boolean hydr_enabled = true;
            // Hydrogen handling is off when either side has expandable or contractable Sgroups,
            // when a dropped single bond has a hydrogen end, or when a dropped atom's atomic
            // number lies outside 1 to 199.
            if ((((curfrag instanceof Molecule) && 
                (((Molecule)curfrag).countExpandableContractableSgroups() != 0))
                                      || (that.countExpandableContractableSgroups() != 0))) {
                hydr_enabled = false;
            }
            if (curfrag.getBondCount() == 1 && curfrag.getAtomCount() == 2) {
                MolAtom a1 = curfrag.getAtom(0);
                MolAtom a2 = curfrag.getAtom(1);
                hydr_enabled &= (a1.getAtno() != 1 && a2.getAtno() != 1);
            } else if (curfrag.getAtomCount() == 1) {
                MolAtom a = curfrag.getAtom(0);
                int atno = a.getAtno();
                hydr_enabled &= (atno >= 1 && atno < 200);
            }

            // Both lists are built before addNeighbors grows tocheck.
            MolAtom[] hlist = listExplicitHAtoms(tocheck.iterator(), curfrag);
            MolAtom[] alist = listAtomsForExplicitHAdding(tocheck.iterator());
            
            uthat = that.getGraphUnion();
            // Counted before the hydrogens are removed, so any removal makes the count differ and
            // triggers re-adding.
            int numAtoms = uthat.getAtomCount();
            
            if (hydr_enabled) {
                for (int i = 0; i < hlist.length; ++i) {
                    curfrag.removeAtom(hlist[i]);
                    scurfrag.removeAtom(hlist[i]);
                }
            }
            
            // Direct neighbours of the merged atoms are also valence-checked.
            addNeighbors(tocheck); 
            for (Iterator it = tocheck.iterator(); it.hasNext(); ) ((MolAtom)it.next()).valenceCheck();
            
            // Explicit hydrogens are re-added to the listed atoms when some were removed, or when
            // AUTOH is set.
            if (hydr_enabled && (uthat.getAtomCount() != numAtoms || (options & AUTOH) != 0)) {
                that.addExplicitHydrogens(0, alist);
            }
            
            for (Iterator<MolAtom> it = topropcheck.iterator(); it.hasNext(); ) {
                 it.next().qpropCheck();
            }
        }
        
        //filling the non-coordinate parameter of the bonds, which lost its
        //meaning after merge
        ucurfrag = curfrag.getGraphUnion();
        // Any curfrag bond with a nonzero type clears the anyBondsFromCoords property of the
        // target.
        for (int i = 0; i < ucurfrag.getBondCount(); ++i) {
            if (ucurfrag.getBond(i).getType() != 0) {
                that.setProperty("anyBondsFromCoords", null);
                break;
            }
        }

        uthat = that.getGraphUnion();
        // If the totals do not add up, curfrag is cleared. For example, a target of 10 atoms plus
        // 3 dropped atoms with one merged gives 12, not 13.
        if ((uthat.getAtomCount() != naOrig+naCurfrag) ||
                (uthat.getBondCount() != nbOrig+nbCurfrag))
        {
            //delete all data concerning the added fragment
            curfrag.removeAll();
        }

        // Null signals that no atom was merged.
        return tocheck.size() > 0 ? scurfrag : null;
    }

    private static void addNeighbors(List<MolAtom> l) {
        int n = l.size();
        // Only the first n entries are expanded, so exactly one ring of neighbours is added.
        for (int j=0; j<n; ++j) {     
            MolAtom a = l.get(j);
            for (int k=0; k<a.getBondCount(); ++k) {
                MolAtom aa = a.getLigand(k);
                if (!l.contains(aa))
                    l.add(aa);
            }
        }
    }
    
    private MolAtom[] listExplicitHAtoms(Iterator<MolAtom> it, MoleculeGraph curfrag) {
       
        MolAtom curH = null;
        // A single hydrogen that is both curfrag and other is never listed for removal.
        if (curfrag.isAtom() && other.isAtom()) {
            MolAtom a1 = curfrag.getAtom(0);
            MolAtom a2 = other.getAtom(0);
            if ((a1 == a2) && a1.getAtno() == 1) {
                curH = curfrag.getAtom(0);
            }
        }
        List<MolAtom> list = new ArrayList<MolAtom>();
        while (it.hasNext()) {
            MolAtom a = it.next();
            int atno = a.getAtno();
            // Lists hydrogens bonded to exactly one non-hydrogen atom, plus every hydrogen ligand
            // of a non-hydrogen atom.
            if (atno == 1 && a != curH //H shouldn't explicit
                && a.getBondCount() == 1 
		&& a.getBond(0).getOtherAtom(a).getAtno() != 1) 
	    {
                list.add(a);
            } else {
	        if (atno != 1) {
                    for (int j = 0; j < a.getBondCount(); ++j) {
                        MolAtom aj = a.getLigand(j);
                	if (aj.getAtno() == 1) 
			    list.add(aj);
                    }
                }
	    }
                
        }
        MolAtom[] atoms = new MolAtom[list.size()];
        list.toArray(atoms);
        return atoms;
    }

    private MolAtom[] listAtomsForExplicitHAdding(Iterator<MolAtom> it) {
       
        List<MolAtom> list = new ArrayList<MolAtom>();
        while (it.hasNext()) {
            MolAtom a = it.next();
            int atno = a.getAtno();
	    // For such a hydrogen its heavy neighbour is listed instead; a hydrogen that fails this
	    // test is left out; every other atom is listed itself.
	    if (atno == 1 && 
		a.getBondCount() == 1 && a.getBond(0).getOtherAtom(a).getAtno() != 1)
		list.add(a.getBond(0).getOtherAtom(a));
	    else {
		if (atno != 1) 
		    list.add(a);
	    }
	}
        MolAtom[] atoms = new MolAtom[list.size()];
        list.toArray(atoms);
        return atoms;
    }
    
    static boolean canBeReplacedBy(MolAtom a, MolAtom aa) {
        // A superatom can be replaced only if its free legal attachment atoms number at least aa's
        // bonds; any other atom always can.
        if (aa != null && a instanceof SgroupAtom) {
            SgroupAtom sa = (SgroupAtom)a;
	    SuperatomSgroup sg = sa.getSgroup();
	    MolAtom[] attach = sg.getFreeLegalAttachAtoms();
	    return aa.getBondCount() <= attach.length;
	}
	return true;
    }

    static boolean canJoinByBond(MolAtom sga, MolAtom toa) {
	if (toa != null && sga instanceof SgroupAtom) {
            SgroupAtom sa = (SgroupAtom)sga;
	    SuperatomSgroup sg = sa.getSgroup();
	    MolAtom[] attach = sg.getFreeLegalAttachAtoms();
	    // A superatom with no free attachment atoms cannot bond. A superatom target must have a
	    // free attachment atom, and a plain target must have an implicit hydrogen.
	    if (attach.length == 0) return false;
            if (toa instanceof SgroupAtom) {
                SgroupAtom stoa = (SgroupAtom)toa;
                SuperatomSgroup sgtoa = stoa.getSgroup();
                MolAtom[] attachtoa = sgtoa.getFreeLegalAttachAtoms();
                return attachtoa.length > 0;
            } else {
                return toa.getImplicitHcount() > 0;
            }
	} 
	return true;
    }
    
    static boolean canBeSproutTo(MolAtom a, MolAtom aa) {
    	// True only for a superatom with exactly one free attachment atom sprouting onto a plain
    	// atom with more than one bond.
    	if (aa.getBondCount() > 1 && !(aa instanceof SgroupAtom) && a instanceof SgroupAtom) {
	    SgroupAtom sa = (SgroupAtom)a;
	    SuperatomSgroup sg = sa.getSgroup();
	    MolAtom[] attach = sg.getFreeLegalAttachAtoms();
	    return attach.length == 1;
	}
	return false;
    }
    
    static boolean canBeSpiroTo(MolAtom sga, MolAtom toa) {
    	if (sga instanceof SgroupAtom) {
	    SgroupAtom sa = (SgroupAtom)sga;
	    SuperatomSgroup sg = sa.getSgroup();
	    MolAtom[] attach = sg.getFreeLegalAttachAtoms();
	    // True only when a superatom with exactly one free attachment atom meets a target with
	    // exactly one bond.
	    if (toa.getBondCount() == 1) return attach.length == 1;
	}
	return false;
    }
    
    private boolean canMerge(MolAtom atom, MoleculeGraph other) {
        // A superatom can merge only when other is a single bond and the superatom can still be
        // bound; other atoms merge unless they are skipped hydrogens.
        if (atom instanceof SgroupAtom) {
            return other.isBond() && canBeBound(atom);
        }
        return !isSkipped(atom);
    }
    
    public static boolean canBeBound(MolAtom atom) {
        if (atom instanceof SgroupAtom) {
            SgroupAtom sa = (SgroupAtom)atom;
            SuperatomSgroup sg = sa.getSgroup();
            MolAtom[] attach = sg.getFreeLegalAttachAtoms();
            return attach.length != 0;
        } else if (atom.getAtno() == 138) {
            return atom.getBondCount() == 0;
        }
        
        return true;
    }
    
    private static MolAtom
        findNearAtom(MolAtom[] atoms, double x, double y, double[] rmax, boolean checkLabel, CTransform3D trot, int opts) {
        double min = Double.MAX_VALUE;
        MolAtom closest = null;
        for (int i=atoms.length-1; i>=0; --i) {
            MolAtom a = atoms[i];
            // Scans from the end with a strict comparison, so among equal distances the lowest
            // index wins.
            if ( ((opts & SKIP_H) == 0) || a.getAtno() != 1 ) {
                double r = distance2D(a, x, y, trot);
                if (r < min) {
                    closest = a;
                    min = r;
                }
            }
        }

        // Accepts the closest atom within rmax, or one whose label contains the point when
        // checkLabel is set; the distance then goes into rmax, even if it exceeds the old radius.
        if (min <= rmax[0] || (checkLabel && closest != null && closest.insideLabel(x, y))) {
            rmax[0] = min;
            return closest;
        }

        return null;
    }
    
    public static MolAtom
        findNearAtom(MolAtom[] atoms, double x, double y, double d, boolean checkLabel, CTransform3D trot)
    {
        double[] R = new double[1];
        R[0] = d; //keressuk a d tavolsagnal kiesebbeket
        return findNearAtom(atoms, x, y, R, checkLabel, trot, 0);
    }

    private static MolBond findNearBond(MolBond[] bonds, double x, double y, double[] rmax, CTransform3D trot, int opts) {
	MolBond bn = null;
	for (int i=0; i<bonds.length; i++) {
	    MolBond b = bonds[i];
	    MolAtom a1 = b.getAtom1();
	    MolAtom a2 = b.getAtom2();

            // A hit shrinks rmax, so later bonds must be closer and the last hit is the nearest
            // bond.
            if ( (((opts & SKIP_H) == 0) || (a1.getAtno() != 1 && a2.getAtno() != 1)) &&
            isNearIn2D(a1, a2, x, y, rmax, 1.0d, trot)) {
                bn = b;
            }
	}
	return bn;
    }

    public static MolBond findNearBond(MolBond[] bonds, double x, double y, double d, CTransform3D trot) {
        double[] R = new double[1];
        R[0] = d; //keressuk a d tavolsagnal kiesebbeket

        return findNearBond(bonds, x, y, R, trot, 0);
    }

    public static MolAtom[] findNearAtomPair(MolAtom[][] pairs, double x, double y, double d, double c2,
					     CTransform3D trot) {
        double[] R = new double[1];
        R[0] = d;
    	return findNearAtomPair(pairs, x, y, R, c2, trot);
    }

    private static MolAtom[] findNearAtomPair(MolAtom[][] pairs, double x, double y, double[] rmax, double c2,
					     CTransform3D trot) {
    	MolAtom[] a = null;
	for (int i=0; i<pairs.length; i++) {
	    // Each pair is tested as a segment; the shrinking radius makes the last hit the closest
	    // pair.
	    if (isNearIn2D(pairs[i][0], pairs[i][1], x, y, rmax, c2, trot)) {
    	    	a = new MolAtom[2];
        	a[0] = pairs[i][0];
        	a[1] = pairs[i][1];
            }
        }
    	return a;
    }

    private static boolean    //a wrapper function
    isNearIn2D(MolAtom a, double x, double y, double[] rmax, CTransform3D trot) {
	double r = distance2D(a, x, y, trot);
	// On a hit the found distance becomes the new radius.
	if (r < rmax[0]) {
	    rmax[0] = r;
	    return true;
	} else {
	    return false;
	}
    }

    private static boolean //a wrapper function
    isNearIn3D(MolAtom a, double x, double y, double z, double[] rmax) {
	double r = distance3D(a, x, y, z);
	if (r < rmax[0]) {
	    rmax[0] = r;
	    return true;
	} else {
	    return false;
	}
    }

    private static boolean //Megmondja, hogy ha az a1-> a2 szakaszhoz kepest az
    //(x,y) pont a szakaszhoz kepest korkozel van, is azon belul esik, akkor True
    //Feltetele, hogy ez a pont 'kozel' legyen az a1-hez kepest!
    isNearIn2D(MolAtom a1, MolAtom a2, double x, double y, double[] rmax, double c2,
	       CTransform3D trot) {
	DPoint3 pa1 = a1.getLocation();
	DPoint3 pa2 = a2.getLocation();
	trot.transform(pa1);
	trot.transform(pa2);

	double dx12 = pa2.x - pa1.x; //kote irany
	double dy12 = pa2.y - pa1.y; //
	double dr12 = Math.sqrt(dx12*dx12 + dy12*dy12); //kote hossza

	// A bond of near-zero length is tested as the single point a1.
	if (dr12<1.0e-8) {
	    return isNearIn2D(a1, x, y, rmax, trot); //a wrapper function
	} else { //egyebkent
	    double dx2 = pa2.x - x; //(x,y)->a2
	    double dy2 = pa2.y - y; //
	    double dr2 = Math.sqrt(dx2*dx2 + dy2*dy2); //tavolsag a2-vel

	    // Bonds of length 1.54 or more reject points farther from a2 than c2 times the bond
	    // length.
	    if (dr12 >= 1.54 &&
    	        dr2 > dr12*c2) {
		return false;
	    }

	    double dx = x - pa1.x; //(x,y)->a1
	    double dy = y - pa1.y; //
	    // l is the projection of the point onto the bond from a1, and only points projecting
	    // strictly inside the segment count. For a1 (0,0), a2 (2,0) and the point (1,0.3): l is 1
	    // and r is 0.3.
	    double l =(dx12*dx+dy12*dy)/dr12;

	    if (l>0 && l<dr12) { //merolegesen vetulnek
	        // The cross product divided by the bond length gives the perpendicular distance to the
	        // bond line.
	        double r = (dy12*dx-dx12*dy)/dr12; //tavolsag
		if (r<0) r = -r;
	        if (r<rmax[0]) {
		    rmax[0] = r;
		    return true;
		}
	    }
	    return false;
	}
    }

    private static boolean //Megmondja, hogy ha az a1-> a2 szakaszhoz kepest az
    //(x,y) pont a szakaszhoz kepest korkozel van, is azon belul esik, akkor True
    //Feltetele, hogy ez a pont 'kozel' legyen az a1-hez kepest!
    isNearIn3D(MolAtom a1, MolAtom a2, double x, double y, double z, double[] rmax, double c2) {
	

	double dx12 = a2.getX() - a1.getX(); //kote irany
	double dy12 = a2.getY() - a1.getY(); //
	double dz12 = a2.getZ() - a1.getZ(); //
	// The bond length and the a2 distance use only x and y, while the projection and the
	// perpendicular distance include z.
	double dr12 = Math.sqrt(dx12*dx12 + dy12*dy12);

	if (dr12<1.0e-8) {
	    return isNearIn3D(a1, x, y, z, rmax); //a wrapper function
	} else { //egyebkent
	    double dx2 = a2.getX() - x; //(x,y)->a2
	    double dy2 = a2.getY() - y; //
	    double dr2 = Math.sqrt(dx2*dx2 + dy2*dy2);

	    if (dr2 > dr12*c2) {
		return false;
	    }

	    double dx = x - a1.getX(); //(x,y)->a1
	    double dy = y - a1.getY(); //
	    double dz = z - a1.getZ(); //
	    double l =(dx12*dx+dy12*dy+dz12*dz)/dr12;

	    if (l>0 && l<dr12) { //merolegesen vetulnek
	        // The three components of the cross product divided by the bond length; their norm is
	        // the perpendicular 3D distance.
	        double rx = (dz12*dy-dy12*dz)/dr12; //tavolsag
	        double ry = (dx12*dz-dz12*dx)/dr12; //tavolsag
	        double rz = (dy12*dx-dx12*dy)/dr12; //tavolsag
	        double r = Math.sqrt(rx*rx+ry*ry+rz*rz); //tavolsag
	        if (r<rmax[0]) {
		    rmax[0] = r;
		    return true;
		}
	    }
	    return false;
	}
    }

    //megadja az a pont és (x,y) pont tavolsagat, ha a-t a *trot transzformalja
    private static double
    distance2D(MolAtom a, double x, double y, CTransform3D trot) {
	// Only a's position is transformed; the point (x, y) is used as given and z is ignored.
	DPoint3 p = a.getLocation();
	trot.transform(p);
	double dx = p.x - x;
	double dy = p.y - y;
	return Math.sqrt(dx*dx+dy*dy);
    }

    private static double distance3D(MolAtom a, double x, double y, double z) {
	double dx = a.getX() - x;
	double dy = a.getY() - y;
	double dz = a.getZ() - z;
	return Math.sqrt(dx*dx+dy*dy+dz*dz);
    }
//---------------------------------------------------------------------------
    private MoleculeGraph getActiveFrag() {
        // Collects the target fragments around the primary atoms, minus atoms of other, then adds
        // the fragments around the secondary atoms without that filter.
        SelectionMolecule frag = new SelectionMolecule(); 

	MoleculeGraph u = that.getGraphUnion();
	
	if (pri != null) {
	    for (int i=0; i<pri.length; i++) {
		int j = u.indexOf(pri[i]);
		if (j>=0) u.findFrag(j, frag);
	    }
	    for (int i=frag.getAtomCount()-1; i>=0; --i) {
	        MolAtom a = frag.getAtom(i);
		if (other.contains(a)) frag.removeAtom(i);
    	    }
	}
	if (sec != null) {
	    for (int i=0; i<sec.length; i++) {
		int j = u.indexOf(sec[i]);
		if (j>=0) u.findFrag(j, frag);
	    }
	}
	
	return frag;
    }
    
    private static MoleculeGraph getConnectedPart(MoleculeGraph m, MolAtom a) {
        SelectionMolecule frag = new SelectionMolecule();
    	MoleculeGraph u = m.getGraphUnion();
	int i = u.indexOf(a);
    	
	// An atom not found in m yields an empty selection.
	if (i>=0) u.findFrag(i, frag);
	return frag;
    }
    
    //finds if there is an aromatic bond
    private static boolean isAromatic(MoleculeGraph m) {
        MoleculeGraph u = m.getGraphUnion();
        for (int i=0; i<u.getBondCount(); ++i) {
            // True as soon as any bond of type 4 is found.
            if (u.getBond(i).getType()==4) return true;
        }
        return false;
    }
    
    private static void saveBondOrders(MoleculeGraph m, Map<MolBond,Integer> h) {
        MoleculeGraph u = m.getGraphUnion();
        for (int i=0; i<u.getBondCount(); ++i) {
            MolBond b = u.getBond(i);
            // Keyed by bond object, so saving a bond again overwrites its earlier type.
            h.put(b, new Integer(b.getType()));
        }
    }
    
    private static void restoreBondOrders(MoleculeGraph m, Map<MolBond,Integer> h) {
        MoleculeGraph u = m.getGraphUnion();
        for (int i=0; i<u.getBondCount(); ++i) {
            MolBond b = u.getBond(i);
            Integer k = h.get(b);
            // Bonds missing from the map keep their current type.
            if (k != null) b.setType(k.intValue());
        }
    }
    
    private static void replaceAtom(MolAtom a, MolAtom aa, MoleculeGraph sel) {
        int i;
        if ((i = sel.indexOf(a)) >= 0) {            
            // The atom is swapped in place only when the replacement is not already in the
            // selection.
            if (!sel.contains(aa)) sel.setAtom(i,aa);
        }
    }
    
    private static void fuseDoc(MoleculeGraph m1, MoleculeGraph m2) {
	MDocument m1doc = m1.getDocument();
	MDocument m2doc = m2.getDocument();
	
	if (m1doc != null) {
	    List<Integer> added = new ArrayList<Integer>();
	    for (int i=0; i<m1doc.getObjectCount(); ++i) {
		MObject mo = m1doc.getObject(i);
		// Every object except m1's own structure wrapper and internally selectable objects moves
		// to m2's document, and copies already there are not added again.
		if (mo instanceof MChemicalStruct &&
		    ((MChemicalStruct)mo).getMoleculeGraph() == m1)
		{
		    continue;
		}
		if (mo.isInternalSelectable()) continue;
		if (!m2doc.contains(mo)) {
		    m2doc.addObject(mo);
		}
		added.add(new Integer(i));
	    }
	    // Removing from the highest recorded index down keeps the earlier indexes valid.
	    for (int i=added.size()-1; i>=0; --i) {
		int k = added.get(i).intValue();
		m1doc.removeObject(k);
	    }
	}
	
	// After the objects move, the graph itself is fused into m2.
	m2.fuse(m1);
    }
    
    private static List<MolAtom> getAtomList(MoleculeGraph m) {
	List<MolAtom> atoms = new ArrayList<MolAtom>();
	// Returns a new modifiable list filled from the graph's atom array.
	Collections.addAll(atoms,m.getAtomArray());
	return atoms;
    }

    private static List<MolBond> getBondList(MoleculeGraph m) {
	List<MolBond> bonds = new ArrayList<MolBond>();
	Collections.addAll(bonds,m.getBondArray());
	return bonds;
    }

    
}
