package beldetia.util;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;

public class HitDisplayUtil {

    /**
     * All six low bits set (value 63); bonds whose set sequence equals this are reset to the
     * non-hit set at the end of coloring.
     */
    public static final int SEQ_RESTORE = 1 | 2 | 4 | 8 | 16 | 32;
    public static final String PROP_ALIGNHIT = "alignHit";
    private static final int HIT_NUM = 1;
    private static final int NON_HIT_NUM = 0;
    private static final int MULTIATOM_HIT_NUM = 2;

    /**
     * Orientates the <code>molToAlign</code> to align the <code>scaffold</code>, using the
     * <code>alignHit</code> atom properties of <code>molToAlign</code>.
     * If the <code>scaffold</code> is <code>null</code> then <code>molToAlign</code> is returned.
     *
     * @param scaffold
     * @param molToAlign
     * @return the modified <code>molToAlign</code>
     */
    public static Molecule getScaffoldOrientatedHit( Molecule scaffold, Molecule molToAlign ) {
        if( scaffold == null ) {
            return molToAlign;
        }

        return getScaffoldOrientatedHit( scaffold, molToAlign, createHitList( scaffold, molToAlign ) );
    }

    /**
     * Provides the mapping between a <code>target</code> and a <code>query</code>. The <code>query.getAtomCount()</code>
     * x int[] array is returned:
     * <ul><li> if non-negative number in position <code>i</code> then position <code>i</code> in the <code>query</code>
     * is covered by the <code>target</code> atom by the number in position <code>i</code> in the returned <code>int[]</code> array.</li>
     * <li>if negative number in position <code>i</code> then position <code>i</code> in the <code>query</code>
     * is not covered by the <code>target</code> atom.</li>
     * </ul>
     *
     * @param query   query molecule
     * @param target   target molecule
     * @return hit array for the query
     */
    private static int[] createHitList(Molecule query, Molecule target){
    	// Entries start at -1, so a query atom with no tagged target atom reads as uncovered.
    	int[] hit = new int[query.getAtomCount()];
    	Arrays.fill(hit, -1);
    	// Target atoms are scanned from the end, so when two atoms carry the same alignHit value,
    	// the lowest-index one is written last and wins.
    	for(int i = target.getAtomCount() - 1; i >= 0; --i){
    		MolAtom atom = target.getAtom(i);
    		
    		if (atom.containsPropertyKey(PROP_ALIGNHIT)){
    			// The property value is used as a query atom index; a value outside 0..query atom
    			// count-1 throws ArrayIndexOutOfBoundsException.
    			int n = (Integer) target.getAtom(i).getProperty(PROP_ALIGNHIT);
    			hit[n] = i;
    		}
    	}
       	return hit;
    }
       	
    /**
     * Orientates the <code>target</code> molecule to align the <code>query</code>.
     * If <code>hit</code> is <code>null</code> the <code>target</code> molecule is returned unchanged.
     *
     * @param query
     * @param target
     * @param hit
     * @return the <code>target</code> molecule
     */
    public static Molecule getScaffoldOrientatedHit( Molecule query, Molecule target, int[] hit ) {
        if (hit != null) {
            MolAligner aligner = new MolAligner(query, target);
            aligner.calculate(hit);
            aligner.align();
        }
        return target;
    }


    /**
     * Sets the <code>molToColor</code> hit atoms color.
     * @param substructure     query molecule
     * @param molToColor    target molecule
     * @param options  Color options 
     */
    public static void color(Molecule substructure, Molecule molToColor, HitColoringAndAlignmentOptions options) { 
    	if (substructure != null) {
            int[] hit = createHitList(substructure, molToColor);
            color(substructure, molToColor, hit, options);
        }     	
    }
    /**
     * Sets the <code>molToColor</code> hit atoms color.
     * @param substructure     query molecule
     * @param molToColor    target molecule
     * @param hit
     * @param options  Color options 
     */
    public static void color( Molecule substructure, Molecule molToColor, int[] hit, HitColoringAndAlignmentOptions options ) { 

        // When coloring is off, nothing in the molecule is touched, including its S-group states.
        if( !options.coloring ) {
            return;
        }

        //SGroup handling
        int sgCount      =  molToColor.getSgroupCount();
        // X-states are saved before expanding, so the display state of every S-group can be
        // restored at the end.
        int[] sgStates   = new int[sgCount]; 
        
        //store state of the sgroup
        for (int x=0; x<sgCount; x++){
        	Sgroup sg = molToColor.getSgroup(x);
        	sgStates[x] = sg.getXState();
        }
        // Expansion runs before hit indices are resolved to atoms, so the hit indices are read
        // against the expanded molecule.
        molToColor.expandSgroups();

        //Coloring
	    MDocument doc = new MDocument(molToColor);

	    doc.setAtomSetRGB(NON_HIT_NUM,  options.nonHitColor.getRGB() );
		doc.setAtomSetRGB(HIT_NUM, options.hitColor.getRGB());
		doc.setAtomSetRGB( MULTIATOM_HIT_NUM, options.hitHomologyColor.getRGB() );
		
		if ( molToColor.getDim() == 3 ) {
	        doc.setBondSetRGB( HIT_NUM,  options.nonHitColor3D.getRGB() );
	     } else {
	     	doc.setBondSetRGB( HIT_NUM, options.nonHitColor.getRGB() );
	     } 	

        	// A negative entry means the query atom is unmatched and it is skipped; each matched
        	// atom, and any superatom S-group containing it, goes into the hit set.
        	for ( int y = 0; y < hit.length ; y++ ) {
	            if ( hit[y] >= 0 ) {
	                MolAtom atom = molToColor.getAtom( hit[y] );
	                atom.setSetSeq( HIT_NUM );

		            for (int x=0; x<sgCount; x++){
		            	Sgroup sg = molToColor.getSgroup(x);

		            	if (sg instanceof SuperatomSgroup && sg.hasAtom(atom)){
		            		((SuperatomSgroup)sg).getSuperAtom().setSetSeq(HIT_NUM);
		            	}
		            }
	            }
        	}
        	
            //collect R-Group attachment by hit combination
            int atomCount = substructure.getAtomCount();        
            // Entries past the query atom count hold further hits laid out in blocks of that size;
            // each is compared with the entry one block earlier for the same query atom.
            for ( int y = atomCount; y < hit.length; y++ ) {
                // if there is a duplicated atomhit, then atom color by the hit at the end of  the list(the most actual hit)
                if ( hit[y] != hit[ y - atomCount ] && hit[y] >= 0 && hit[ y - atomCount ] >= 0) {
                    MolAtom atom = molToColor.getAtom( hit[y] );
                    // 134: R-group atom
                    if( atom.getAtno() == 134 ) {
                        for( MolAtom ligAtom : atom.getLigands() ) {
                            if( ligAtom.getSetSeq() == HIT_NUM ) {
                                int order = atom.getLigandOrder( ligAtom );
                                MolAtom rmAtom = molToColor.getAtom( hit[y - atomCount] );
                                for( MolAtom lig : rmAtom.getLigands() ) {
                                    if( lig.getRgroupAttachmentPointOrder() == order ) {
                                        lig.setSetSeq( HIT_NUM );
                                    }
                                }
                            }
                        }
                    }
                }
            }
            

            // Bonds returned as non-hit that are still in the non-hit set move to HIT_NUM; that
            // bond set has the non-hit color (the 3D variant for 3D molecules).
            ArrayList<MolBond> nhb = getNonHitBonds( substructure, molToColor, hit );

                for( MolBond bond : nhb ) {
                        if ( bond.getSetSeq() == NON_HIT_NUM ){
                            bond.setSetSeq(HIT_NUM);
                        }
                }
                
                
	    setMultiAtomHitColor(substructure, molToColor, hit);

        //Reset the modified bond properties
	    for (int i=0; i< molToColor.getBondCount(); i++){
				MolBond bond = molToColor.getBond(i);    			
    			// Only bonds whose set sequence is exactly SEQ_RESTORE are reset; the HIT_NUM
    			// bonds set above keep their value.
    			if (bond.getSetSeq() == SEQ_RESTORE ) {
    				bond.setSetSeq(NON_HIT_NUM);
    			}
    		}

	    for (int x=0; x<sgCount; x++){
	    	molToColor.getSgroup(x).setXState(sgStates[x]);
	    }

    }
    
    /*
     * Marks the atoms of bonds whose both ends hit the same query atom
     * (atoms appearing multiple times in the hit) with the multi-atom hit color.
     */
    
    private static void setMultiAtomHitColor(Molecule query, Molecule molToColor, final int[] hit) {
    	int qNum = query.getAtomCount();
    	// With a single hit block no query atom can map to two target atoms, so there is nothing
    	// to mark.
    	if( hit.length == qNum) return;
    
    	int n =  molToColor.getBondCount();
    	for ( int k = 0; k < n; k++ ) {
    		MolBond b = molToColor.getBond(k);
    		int a1  = molToColor.indexOf( b.getAtom1() );
    		      		
    		int a2  = molToColor.indexOf( b.getAtom2() );
    		
    		int qa1;
    		qa1 = ArrayTools.indexInArray( hit, a1 );
    		// Taking the index modulo the query atom count folds a position in any later block
    		// back to its query atom; for example, with 5 query atoms, position 7 maps to atom 2.
    		// Negative results stay negative.
    		qa1 = qa1 < 0 ? qa1 : qa1 % qNum;
      		
    		int qa2 ;
    		qa2 = ArrayTools.indexInArray( hit, a2 );
    		qa2 = qa2 < 0 ? qa2 : qa2 % qNum;
     		
    		if( qa1 != -1 && qa2 != -1 && qa1 == qa2) {
    			b.getAtom1().setSetSeq(MULTIATOM_HIT_NUM);
    			b.getAtom2().setSetSeq(MULTIATOM_HIT_NUM);
    			
    		}
    	}
	}

	/**
     * Collects the bonds of the target which are not covered by a query bond.
     *
     * @param query
     * @param target
     * @param hit
     * @return the non-hit bonds of the target
     */
    protected static ArrayList<MolBond> getNonHitBonds( Molecule query, Molecule target, int[] hit ) {
        ArrayList<MolBond> result = new ArrayList<MolBond>();

        int n = target.getBondCount();
        int qNum = query.getAtomCount();
        for ( int k = 0; k < n; k++ ) {
            MolBond b = target.getBond(k);

            // When the query has no atoms, every bond is reported as non-hit; the check also keeps
            // the modulo below from dividing by zero.
            if( qNum != 0 ) { 
                int a1  = target.indexOf( b.getAtom1() );      
                int a2  = target.indexOf( b.getAtom2() );

                int qa1; 
                qa1 = ArrayTools.indexInArray( hit, a1 );

                int qa3;
                qa3 = ArrayTools.indexInArray( hit, a2 );

                int qa4 = qa3;

                if( qa4 !=-1 ) {
                    // Advances qa4 to the last consecutive hit position that still maps to a2, so
                    // a target atom matched by several query atoms is tested under both its first
                    // and last mapping.
                    for( ; qa4 < hit.length && hit[qa4] == a2; qa4++ )
                        ;
                    qa4--;
                }

                // In Java, -1 % qNum stays -1, so the "not found" marker survives the folding into
                // query-atom indices.
                qa1 %= qNum;
                qa3 %= qNum;
                qa4 %= qNum;

                // A bond is dropped from the result when its ends map to bonded query atoms, to
                // the same query atom, or to a query atom none of whose neighbours is in the hit.
                if( ( qa1 != -1 || qa3 != -1 || qa4 != -1)
                    && ( qa1 != -1 && qa3 != -1 &&  query.getBondTable().getBondIndex(qa1, qa3) != -1
                        || qa1 == qa3
                        || qa1 != -1 && !hasNeighbourInHit(query, qa1, hit)
                        || qa3 != -1 && !hasNeighbourInHit(query, qa3, hit)
                        || qa1 != -1 && qa4 != -1 &&  query.getBondTable().getBondIndex(qa1, qa4) != -1
                        || qa1 == qa4
                        || qa1 != -1 && !hasNeighbourInHit(query, qa1, hit)
                        || qa4 != -1 && !hasNeighbourInHit(query, qa4, hit))
                    ) {
                    continue;
                }
            }
            result.add(b);
        }

        return result;
    }


    /**
     * Checks whether any neighbour of the given query atom is covered by the hit.
     *
     * @param mol
     * @param index
     * @param hit
     * @return true if a neighbour of the atom has a non-negative hit
     */
    private static boolean hasNeighbourInHit(Molecule mol, int index, int[] hit) {
        MolAtom atom = mol.getAtom(index);
        int bondCount = atom.getBondCount();
        for (int x=0; x<bondCount; x++){
            MolAtom neighbour = atom.getLigand(x);
            int idx = mol.indexOf(neighbour);
            // The neighbour index is used to index hit directly, so only the first block of the
            // hit array is consulted.
            if (hit[idx]>=0){
                return true;
            }
        }
        return false;
    }

}
