package beldetia.core.calculations;

import beldetia.common.util.ArrayTools;
import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;

import java.util.ArrayList;
import java.util.BitSet;

public final class Parity
implements StereoConstants {


	private int[] bondIndexToExpanded = null;
  private int[] atomIndexToExpanded = null;

	private int[][] ctab = null;

	int[] stereoInfo = null; 

	private int[] grinv = null;

  private int[] hydrogenInfo = null; 
	private int[] chirality = null;
	private int[] ez = null;
	


	/**
	 * Iteratively removes the stereo candidate bit 0x08 from atoms whose neighbours remain
	 * equivalent even after equal-invariant stereo atoms are artificially made distinct.
	 */
	private static void checkTopographicTHAtoms(int[] si, int[] grinv, int[][] ctab){
		int ac = si.length;
		int[] caninv = new int[ac];
		int[] idxes = new int[ac];

		boolean loop = false;
		do{
			loop = false;
			for (int i = 0; i < ac; i++){
				idxes[i] = i;
				// Multiplying by ac leaves room to add tie-breaking offsets below the next
				// invariant; for ac = 10, invariants 3 and 4 become 30 and 40, and up to nine
				// offsets fit between them.
				caninv[i] = grinv[i]*ac;
			}

			ArrayTools.sortDescending(caninv, idxes);

			// i is advanced by the inner loop past the current equivalence class
			for (int i = 0; i < ac; ){
				int idx = idxes[i];
				int n = 1;
				int g1 = caninv[i];
				int info = si[idx];
				boolean stereo = (info & 0x08) > 0 && 
					(info & 0x200) == 0;


				// The inner loop runs only while the class head is stereo-capable, so non-stereo
				// classes advance i by one element at a time; each following member of an equal
				// class gets a distinct offset 1, 2, 3, which the multiplication by ac keeps below
				// the next class value.
				for (i = i + 1; i < ac && stereo &&
					g1 == caninv[i]; i++){
					caninv[i] += n++;
				}
			}
			long[] ci = new long[ac];
			for (int i = 0; i < ac; i++){
				ci[idxes[i]] = caninv[i];
			}
			
			// After ranks are refined with the tie-broken seeds, any candidate whose neighbours
			// still share a rank loses bit 0x08; the whole pass repeats until no bit is cleared,
			// since one cleared atom can change another's outcome.
			GraphInvariants.makeRanks(ctab, ci, caninv, true);

			for (int i = 0; i < ac; i++){
				boolean canbech = (si[i] & 0x08) > 0;
				if (canbech) {
					int[] an = ctab[i];
					if (hasEqualGriv(an, caninv)){
						si[i] &= (~0x08);
						loop = true;
					}
				}
			}
		} while (loop);
	}


	/**
	 * Ring atoms flagged 0x40 and 0x01 that are not yet candidates but have an equal-invariant
	 * pair in their ring (result 2) become candidates with 0x80; each such atom must then face
	 * another chiral node across the ring or it loses 0x08 again.
	 */
	private static void checkTopographicRingAtoms(int[] si, int[] grinv, int[][] ctab, BondTable btab, boolean[] rb){
		int ac = si.length;
		for (int i = 0; i < ac; i++){
			int info = si[i];
			if ((info & 0x40) != 0){
				if ((info & 0x01) != 0){
					if ((info & 0x08) == 0){
						int eqgrr= equalGrinvinRing(i, ctab[i], btab, grinv, rb);
						if (eqgrr == 2){
							si[i] |= (0x80 | 0x08); 
						}
					}
				}
			}
		}

		for (int i = 0; i < ac; i++){
			int info = si[i];

			if ((info & 0x40) != 0 &&
				(info & 0x80) != 0 &&
					(info & 0x100) == 0){
				hasFacingChiralNode(i, ctab, btab, grinv, rb, si);
			}
			// 0x100 marks atoms already settled by a facing-node search within this pass; it is
			// cleared for every atom so it never leaks beyond this method.
			si[i] &= ~(0x100);
		}

	}


	/**
	 * Breadth-first walk outward from idx along its non-unique branches, one shell per stepBranch
	 * call, stopping at the first shell containing a candidate reached by exactly two ring paths.
	 * With no such node, idx loses 0x08; with one, any collected spiro atoms are marked 0x800.
	 */
	private static boolean hasFacingChiralNode(int idx, int[][] ctab, BondTable btab, int[] grinv, boolean[] rb, int[] si){

		int ac = ctab.length;
		BitSet used = new BitSet(ac);
		BitSet start = new BitSet(ac);
		BitSet spiro = null;
		if ((si[idx] & 0x200) > 0){
			spiro = new BitSet(ac);
		}
		int[] next = new int[ac];

		//find non-unique branches
		int[] an = ctab[idx];
		for (int i = 0; i < an.length; i++){
			int lidx = an[i];
			if (!isUnique(i, an, grinv))
				start.set(lidx);
		}

		used.set(idx);

		boolean chiralFacingnode = false;
		do {

			chiralFacingnode = stepBranch(start, used, spiro, next,
				ctab, btab, rb, si);
		} while (!chiralFacingnode && start.cardinality() > 0);

		if (!chiralFacingnode){
			si[idx] &= ~(0x08);
		}
		else if (spiro != null){
			for (int i = spiro.nextSetBit(0); i >= 0; i = spiro.nextSetBit(i+1)){
				si[i] |= 0x800;
			}
		}


		return chiralFacingnode;
	}

	private static boolean stepBranch(BitSet start, BitSet used, BitSet spiro, int[] next, int[][] ctab,
		 BondTable btab, boolean[] rb, int[] si){


		boolean hasChiralFacingNode = false;
		for (int i = start.nextSetBit(0); i >= 0; i = start.nextSetBit(i+1)){
			 
			int[] an = ctab[i];
			int l = an.length;
			for (int j = 0; j < l; j++){
				int idx = an[j];
				if (!used.get(idx)){
					int bidx = btab.getBondIndex(i, idx);
					if (rb[bidx]){
						// Only ring bonds count as paths, so a node reached twice through ring
						// bonds sits symmetrically opposite the start atom.
						next[idx]++;
					}
					if (spiro != null && (si[idx] & 0x400) > 0){
						spiro.set(idx);
					}
				}
			}
		}
		start.clear();

		for (int i = 0, l = next.length; i < l; i++){
			int pathCount = next[i];
			if (pathCount > 0){
				if ((si[i] & 0x08) != 0){
					if (pathCount == 2){
						hasChiralFacingNode = true;
						si[i] |= 0x100;

						if (spiro != null && (si[i] & 0x200) == 0){
							spiro.clear();
						}
					}
					else if (pathCount > 2){
						si[i] &= ~(0x08);
						si[i] |= 0x100;
					}
				}

				used.set(i);
				start.set(i);
				// next is reset here so the caller's shared array is zero before the next shell.
				next[i] = 0;
			}

		}

		return hasChiralFacingNode;
	}

	/**
	 * An atom is marked spiro (0x400) when exactly one atom is shared by a pair of SSSR rings;
	 * fused rings share two or more atoms and are skipped.
	 */
	static void setSpiroAtoms(int[] si, ArrayList<BitSet> ais){
		BitSet t = new BitSet(si.length);
		
		for (int i = 0, sssrCount = ais.size(); i < sssrCount; i++){
			BitSet s1 = ais.get(i);
			for (int j = i + 1; j < sssrCount; j++){
				t.clear();
				BitSet s2 = ais.get(j);
				t.or(s2);
				t.and(s1);
				if (t.cardinality() == 1){
					int idx = t.nextSetBit(0);

					si[idx] |= 0x400;
				}
			}
		}
	}




	/**
	 * True when the grinv of an[x] occurs at no other position in an; an empty or single-element
	 * an always yields true.
	 */
	static boolean isUnique(int x, int[] an, int[] grinv){
		boolean unique = true;
		for (int i = 0, l = an.length; i < l; i++){
			if (i != x){
				int idx = an[i];
				int gidx = grinv[idx];
				int gx = grinv[an[x]];

				if (gx == gidx){
					unique = false;
					break;
				}
			}
		}
		return unique;
	}

	private static void assignAlleneParity(int[][] ctab, int[] stereoInfo, int[] allenicC, int[] grinv){
		int ac = ctab.length;
		boolean changed = false;
		int level = 1;
		BitSet prevSet = null;
		BitSet currSet = null;

		// Each round raises atoms having two neighbours at the current level, so values grow along
		// cumulated chains; it stops once nothing changes or the same set repeats, which prevents
		// endless growth in rings.
		do{
			changed = false;
 			prevSet = currSet;
			currSet = new BitSet();
			for (int i = 0; i < ac; i++){
				if (allenicC[i] >= level){
					int[] an = ctab[i];
					int n = 0;
					for (int j = 0; j < an.length && n < 2; j++){
						int lig = an[j];

						if (allenicC[lig] >= level){
							n++;
						}
					}
					if (n == 2){
						allenicC[i]++;
						changed = true;
						currSet.set(i);
					}
				}
			}

			level++;
		} while (changed && (prevSet == null || !currSet.equals(prevSet)));

		//set parity bits for the central atoms of the allene chains
		for (int i = 0; i < ac; i++){
			int alc = allenicC[i];
			// The centre of a chain is the two-connected atom whose neighbours both have lower
			// values; only that atom gets the parity bit 0x02.
			if (ctab[i].length == 2 && alc > 0){
				boolean setP = true;
				int[] an = ctab[i];
				for (int j = 0; j < an.length; j++){
					int lig = an[j];
					if (allenicC[lig] >= alc){
						setP = false;
						break;
					}
				}
				if (setP){
					stereoInfo[i] |= 0x02;
				}
			}
		}

		//check that the chain ends have different ligands
		for (int i = 0; i < ac; i++){
			if ((stereoInfo[i] & 0x02) > 0){
				int alc = allenicC[i];
				int[] an = ctab[i];
				for (int k = 0; k < 2; k++){
					int lig = an[k];
					int from = i;
					int[] an_l = ctab[lig];
					int l = an_l.length;

					// Walks alc-1 atoms outward along the chain to reach its end atom; a branching
					// atom on the way means this is not a simple chain, so the bit is dropped.
					for (int j = 0; j < alc - 1; j++){
						an_l = ctab[lig];
						if (l != 2){
							stereoInfo[i] &= ~(0x02);
							break;
						}

						if (an_l[0] == from){
							from = lig;
							lig = an_l[1];
						}
						else{
							from = lig;
							lig = an_l[0];
						}
					}

					int[] grinvs = new int[l];
					for (int m = 0; m < l; m++){
						grinvs[m] = grinv[an_l[m]];
					}
					if (!allDifferentIn(grinvs)){
						stereoInfo[i] &= ~(0x02);
							break;
					}
					// Once both bits 0x01 and 0x02 are cleared there is no reason to inspect the
					// other chain end.
					if ((stereoInfo[i] & 0x03) == 0) break;
				}
			}
		}
	}

	
  private static MoleculeGraph expandSgroup(MoleculeGraph m, int[] bondIndexToExpanded, int[] atomIndexToExpanded){

    int dim = m.getDim(); 
		MoleculeGraph mol = null;
		
    // Only non-zero-dimension Molecules with expandable S-groups are cloned and expanded;
    // otherwise the input graph itself is returned and the index arrays are left untouched.
    if (dim != 0 &&  m instanceof Molecule && ((Molecule)m).isExpandable(0)){
      Molecule molecule = (Molecule)m;
      Molecule expandedMol = (Molecule)molecule.clone();
			SelectionMolecule origMol = new SelectionMolecule();
			expandedMol.clonelesscopy(origMol);
      expandedMol.setGUIContracted(false);

      createConversionIndexes(origMol, expandedMol, bondIndexToExpanded, atomIndexToExpanded);
			mol = expandedMol;

    } else {

			mol = m;
		}

		return mol;
  }


	static void createConversionIndexes(SelectionMolecule m, Molecule me,
		int[] bondIndex, int[] atomIndex) {
		int ac = m.getAtomCount();
		for (int i = 0; i < ac; i++) {
			MolAtom a = m.getAtom(i);
			atomIndex[i] = me.indexOf(a);
		}
		int ec = m.getBondCount();
		for (int i = 0; i < ec; i++) {
			MolBond b = m.getBond(i);
			bondIndex[i] = me.indexOf(b);
		}
	}

  static void copyInfoToOriginal(MoleculeGraph from, MoleculeGraph to, int[] aidx, int[] bidx, boolean[] swap){ 


    // Identical graphs need no copying; this occurs when no expansion took place.
    if (from == to) return;

    int dim = from.getDim();
    if (dim == 0){
      for (int i = to.getAtomCount() - 1; i >= 0; i--){
        MolAtom t = to.getAtom(i);
        MolAtom f = from.getAtom(aidx[i]);
        // 0D keeps parity in atom flags (mask 0x07); 2D keeps it in bond flags (mask 0x30), with
        // wedges swapped where the expanded bond was reversed. Bonds with index -1 have no
        // counterpart and are skipped.
        t.setFlags(f.getFlags(), 0x07);
      }
      to.incGrinvCCOnly();
    }
    else if (dim == 2){
      for (int i = to.getBondCount() - 1; i >= 0; i--){
        if (bidx[i] >= 0){
          MolBond t = to.getBond(i);
          MolBond f = from.getBond(bidx[i]);

          if (swap != null && swap[bidx[i]]){
            t.swap();
          }
          t.setFlags(f.getFlags(), 0x30);
        }
      }
    }
  }



	private static boolean parityCheck(int n, int[] c, int[] parity, MoleculeGraph m){
		for (int i = 0; i <= n; i++){
			int p = parity[c[i]];
			// Parity value 3 is treated like 0 on both sides, so either form of that state
			// compares as equal.
			p = p == 3 ? 0 : p;

			int lp = m.getLocalParity(c[i]);
			lp = lp == 3 ? 0 : lp;
			if (p != lp){
        return false;
      }
    }
		return true;
	}


	static int[] orderCIPConstitutional(int[] an, int c, MoleculeGraph m, 
		int[] hinfo){

		int[][] ctab = m.getCtab();

		boolean ready = false;
		boolean leavesGenerated = true;
		BitSet used = new BitSet(m.getAtomCount());

		int level = 1;

		DiGraphElement graph = new DiGraphElement(m.getAtom(c),c);
		

		while (!ready && (leavesGenerated
			= generateDigraph(graph, level, c, -1, m, ctab, used, null, null, c, hinfo, 0))){
			// At level 1 the root holds all neighbours of c; only branches for the requested
			// ligands, plus non-atom leaves with negative index, are kept.
			if (level == 1){ //keep only the branches of the given ligands
				removeBranch(graph, an);
			}
			ready = compareLevel(graph, level, null, 2);
			if (!ready && level > 1){
				resetAtomsAtAtoms(graph, level, false, null, null);
			}
			level++;
		}

		// Returns null when the digraph ran out of new atoms before the ligands could be ranked.
		if (!leavesGenerated) return null;
 
		int[] order = new int[an.length];

		for (int i = 0; i < an.length; i++){
			MolAtom a = m.getAtom(an[i]);
			order[i] = graph.getBranch(a).getOrder();
		}
		return order;
	}

	static void removeBranch(DiGraphElement g, int[] an){
		DiGraphElement[] branches = g.getBranches();
		int n = 0;
		if (branches != null){
			int l = branches.length;
			for (int i = 0; i < l; i++){
				if (branches[i] != null){
					if (branches[i].getIdx() >= 0 &&
						!contains(an, branches[i].getIdx())){
						branches[i] = null;
					}
					else {
						n++;
					}
				}
			}

			DiGraphElement[] br = new DiGraphElement[n];
			n = 0;
			for (int i = 0; i < l; i++){
				if (branches[i] != null){
					br[n++] = branches[i];
				}
			}

			g.setBranches(br);
		}

	}


	static int[] orderCIPConstitutionalAL(int[] an, int[] c, MoleculeGraph m, int cc, 
		int[] hinfo){


		int[][] ctab = m.getCtab();

		int level = 1;

		boolean ready = false;

		BitSet used = new BitSet(m.getAtomCount());
 
		DiGraphElement graph = new DiGraphElement(m.getAtom(cc),cc);
		
		DiGraphElement[] branch = new DiGraphElement[an.length];

		for (int i = 0; i < an.length; i++){
			int idx = an[i];
			if (idx >= 0){
				MolAtom a = m.getAtom(idx);
				branch[i] = new DiGraphElement(a, idx, 0, 0, null);
				used.set(idx);
			}
      else {
        branch[i] = new DiGraphElement(1);
      }

			used.set(c[i]);
		}

		graph.setBranches(branch);

		ready = compareLevel(graph, level, c, 2);
		level++;
		if (!ready){
			resetAtomsAtAtoms(graph, level, false, null, null);
		}
		while (!ready && recurseDigraphGeneration(graph, level, c, m, ctab, used, null, null, 0, hinfo)){

			ready = compareLevel(graph, level, null, 2);

			if (!ready && level > 1){
				resetAtomsAtAtoms(graph, level, false, null, null);
			}
			level++;
		}

		int[] order = new int[an.length];

		for (int i = 0; i < an.length; i++){
			int idx = an[i];
			if (idx >= 0){
				MolAtom a = m.getAtom(an[i]);
				order[i] = graph.getBranch(a).getOrder();
			}
			else {
				// Ligand slots without an atom (negative index) receive the fixed rank 4.
				order[i] = 4;
			}
		}
		return order;
	}

	static int[] orderCIPTopographical(int[] an, int c, MoleculeGraph m, 
		int[] chirality, int[] ez, boolean[] psa, int[] hinfo, int[] stereoInfo){ 

		int type = 3;
		
		int[][] ctab = m.getCtab();

		int level = 1;



		BitSet usedPL = new BitSet(m.getAtomCount());
		BitSet usedAL = new BitSet(m.getAtomCount());

		// Neighbours of c not in an are blocked beforehand, so the digraph grows only through the
		// requested ligands.
		int[] fan = ctab[c];
		for (int i = 0; i < fan.length; i++){
			if (!contains(an, fan[i])){
				usedPL.set(fan[i]);
				usedAL.set(fan[i]);
			}
		}

		DiGraphElement graph = new DiGraphElement(m.getAtom(c),c);
		
		while (generateDigraph(graph, level, c, -1, m, ctab, usedPL, usedAL, chirality, ez, c, 
			hinfo, type, stereoInfo)){
			compareLevel(graph, level, null, 2);
			if (level > 1){
				resetAtomsAtAtoms(graph, level, true, usedPL, usedAL);
			}
			resetGraph(graph, level, m);

			level++;
		}

		digraphTopoComparison(graph, level, psa);

		int[] order = new int[an.length];

		for (int i = 0; i < an.length; i++){
			MolAtom a = m.getAtom(an[i]);
			order[i] = (graph.getBranch(a)).getOrder();
		}

		return order;
	}

	/**
	 * Atoms appearing more than once at the previous level are found, and the idx of their
	 * children is set to -1, which stops further expansion below duplicated atoms.
	 */
	private static void resetGraph(DiGraphElement g, int level, MoleculeGraph m){

		int[] count = new int[m.getAtomCount()]; 

		setCountAtLevel(g, count, level - 1);

		ArrayList<DiGraphElement> commonIndexes = new ArrayList<DiGraphElement>();
		addCommonElements(g, count, commonIndexes);

		int size = commonIndexes.size();

		for (int i = 0; i < size; i++){
			DiGraphElement e = commonIndexes.get(i);
			DiGraphElement[] b = e.getBranches();
			if (b != null){
				for (int j = 0, l = b.length; j < l; j++){
					if (b[j] != null)
						b[j].setIdx(-1);
				}
			}
		}
	}
	private static void setCountAtLevel(DiGraphElement g, int[] c, int level){
		DiGraphElement[] b = g.getBranches();
		if (b != null){
			for (int i = 0, l = b.length; i < l; i++){
				if (b[i] != null){
					if (level == 1){
						int idx = b[i].getIdx();
						if (idx >= 0){
							c[idx]++; 
						}
					}
					else {
						setCountAtLevel(b[i], c, level - 1);
					}
				}
			}
		}
	}

	private static void addCommonElements(DiGraphElement g, int[] c, ArrayList<DiGraphElement> cI){

		DiGraphElement[] b = g.getBranches();
		if (b != null){
			for (int i = 0, l = b.length; i < l; i++){
				if (b[i] != null){
					int idx = b[i].getIdx();
					if (idx >= 0){
						if (c[idx] > 1){
							cI.add(b[i]);
						}
						else {
							addCommonElements(b[i], c, cI);
						}
					}
				}
			}
		}
	}


	private static boolean generateDigraph(DiGraphElement g, int level, int c, int f, MoleculeGraph m,
			int[][] ctab, BitSet used, int[] chirality, int[] ez, int cc, int[] hydrogenInfo, int type){
		return generateDigraph(g, level, c, f, m, ctab, used, null, chirality, ez, cc, hydrogenInfo, type, null);
	}

	private static boolean generateDigraph(DiGraphElement g, int level, int c, int f, MoleculeGraph m,
			int[][] ctab, BitSet usedPL, BitSet usedAL, int[] chirality, int[] ez, int cc, int[] hydrogenInfo, int type, 
			int[] stereoInfo){ 

		boolean digraphGenerated = false;
		boolean newElementCollision = false;

		usedPL.set(c);

		if (usedAL != null)
			usedAL.set(c);

		MolAtom a = m.getAtom(c);
		
		int ll = a.getBondCount();
		
		
		if (level == 1){
			int bl = ll;

			if (f != -1) bl--;	

			int impH = hydrogenInfo[c] & 0xFF;
			bl += impH;

			// Bits of type: bit 0 keeps atoms marked used across the walk and omits duplicate
			// atoms for multiple bonds; bit 1 enables auxiliary stereo descriptors for unranked
			// neighbours.
			if ((type & 1) == 0 && c != cc){
				bl += numberOfImplicitAtoms(a, m.getAtom(cc));
			}


			if (bl == 0){		
				if ((type & 1) == 0){
					usedPL.clear(c);  
				}
				return false;
			}

			DiGraphElement[] branch = new DiGraphElement[bl];
		
			int n = 0;
			int[] an = ctab[c];

			for (int i = 0; i < ll; i++){
				int idx = an[i]; 
				
				MolAtom l = m.getAtom(idx);

				if (idx != f){
					int chi = 0;
					if (chirality != null){
						chi = chirality[idx];
					}
					int ezi = 0;
					if (ez != null){
						ezi = ez[idx];
					}


					if (!usedPL.get(idx)){
						chi &= 0x18;
						chi = (stereoInfo != null && ((stereoInfo[idx] & 0x04) == 0)) ? chi : 0;
						if (chi == 0 && (type & 2) != 0){
							int aux = generateAuxStereo(idx, l, g, cc, chirality, ez, m, hydrogenInfo);
							chi = aux;
						}
						branch[n++] = new DiGraphElement(l, idx, chi, ezi, g);

						if (usedAL != null){
							if (usedAL.get(idx))
								newElementCollision = true;

							usedAL.set(idx);
						}
					}
					else { 
						branch[n++] = new DiGraphElement(l, -1, chi, ezi, true);
						
					}
				}
			}

			if (c != cc && (type & 1) == 0){
				int aromAtno = 0;
				int aromBondCount = 0;
				for (int i = 0; i < ll; i++){
					int l_idx = an[i];
					if (l_idx != cc || l_idx != f){
						MolAtom l = m.getAtom(l_idx);
						MolBond b = a.getBond(i);
						int btype = b.getType();
						if (btype == 3){
							branch[n++] = new DiGraphElement(l, -1, true);
							branch[n++] = new DiGraphElement(l, -1, true);		
						}
						else if (btype == 2){
							branch[n++] = new DiGraphElement(l, -1, true);
						}
						else if (btype == 4){
							aromAtno += l.getAtno();
							aromBondCount++;
						}
					}
				}

				if (aromAtno != 0)
					branch[n++] = new DiGraphElement(aromAtno*10000/aromBondCount);
			}

			for (int i = 0; i < impH; i++){
				// Implicit hydrogens appear as leaves weighted 10000, matching the scale of atomic
				// number 1.
				branch[n++] = new DiGraphElement(10000);
			}

			g.setBranches(branch);
			digraphGenerated = true;
		}
		else {
			DiGraphElement[] branches = g.getBranches();
			int pidx = g.getIdx();
			if (branches != null){
				for (int i = 0; i < branches.length; i++){
					DiGraphElement gl = branches[i];
					int idx = gl.getIdx();
					if (idx >= 0){
						digraphGenerated |= generateDigraph(gl, level - 1, idx, pidx, 
							m, ctab, usedPL, usedAL, chirality, ez, cc, hydrogenInfo, type, stereoInfo);
					}
				}
			}
		}

		if ((type & 1) == 0){
			usedPL.clear(c);
		}
		
		// When a new element reappears in usedAL the level is reported as not generated, which
		// ends the caller's loop.
		return digraphGenerated && !newElementCollision; 
	}

  static int generateAuxStereo(int idx, MolAtom c, DiGraphElement g, int cc, int[] chirality, int[] ez, MoleculeGraph m, int[] hinfo){
    int lp = m.getLocalParity(idx);

    if (lp == 0 || lp == 3) return 0;

    int[][] ctab = m.getCtab();
    BitSet used = new BitSet(m.getAtomCount());
    
    DiGraphElement graph = new DiGraphElement(c, idx);

    // Expansion stops after level 9 at most, which bounds the cost of each auxiliary descriptor.
    for (int level = 1; level < 10 && generateDigraph(graph, level, idx, -1, m, ctab, used, chirality, ez, idx, hinfo, 0); level++){
      DiGraphElement[] branches = graph.getBranches();
      int brIdx = g.getIdx();

			if (brIdx < 0) return 0;
      for (int i = branches.length - 1; i >= 0; i--){
				DiGraphElement branch = branches[i];
				if (brIdx != branch.getIdx()){
					replaceIdxWithPhantom(branch, cc);
        }
      }
			
      compareLevel(graph, level, null, 2);
      if (level > 1){
        resetAtomsAtAtoms(graph, level, false, null, null);
      }
    }

    int[] an = ctab[idx];
    int[] order = new int[an.length];
    
    for (int i = 0; i < an.length; i++){
      MolAtom a = m.getAtom(an[i]);
      order[i] = graph.getBranch(a).getOrder();
    }

		int s =  calculateChiralirtyFromOrder(order, m.getDim(), m, idx, an, null, true, false);

		return s;

  }


}
