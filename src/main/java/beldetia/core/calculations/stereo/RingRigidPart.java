package beldetia.core.calculations.stereo;

import beldetia.core.util.BondTable;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.Queue;

/**
 * A rigid part formed by a set of ring bonds; atoms belong to it only through those bonds, so
 * membership is always derived from the bond bit set.
 */
public class RingRigidPart implements RigidPart {
  private BitSet indexes; // bit positions corresponding to indices of bonds belonging to this rigid part
  private MoleculeGraph m = null; // molecule to which this part belongs


  /**
   * 
   * @param bondIndexes bit positions corresponding to indices of bonds belonging to this rigid part
   * @param mol the molecule to which this part belongs
   */
  public RingRigidPart(BitSet bondIndexes, MoleculeGraph mol) {
    // The bit set is kept as given, not copied, so later changes by the caller are seen here.
    indexes = bondIndexes;
    m = mol;
  }


  @Override
  public boolean containsAtom(int atomIndex) {
    MolAtom atom = m.getAtom(atomIndex);
    // An atom is in the part if any of its bonds is; an atom with no bonds is never contained.
    for (int i = atom.getBondCount() - 1; i > -1; i--) {
      if (indexes.get(m.indexOf(atom.getBond(i)))) {
        return true;
      }
    }
    return false;
  }


  @Override
  public int getOppositeAtom(int atomIndex) {
    // get the atom facing towards the given atom along
    // the shortest paths through this ring
    int facingAtomIdx = getFacingAtom(m, atomIndex, indexes);
    // A negative value means the breadth-first search found no atom reached at equal distance
    // along two paths.
    if (facingAtomIdx < 0) {
      return -1;
    }
    // A facing atom with only its two ring bonds has no substituent, so it yields -1 just as a
    // missing atom does.
    return m.getAtom(facingAtomIdx).getBondCount() > 2 ? facingAtomIdx : -1;
  }


  /**
   * Transform vector <code>v</code> by suitable rotations,
   * so that the change in its orientation is consistent with a hypothetical
   * transformation as shown at
   * {@link RigidPart#transform(DPoint3, int, int)}.
   * 
   * @param v vector to transform
   * @param fromAtomIdx "original" atom
   * @param toAtomIdx "new" atom
   */
  @Override
  public void transform(DPoint3 v, int fromAtomIdx, int toAtomIdx) {
    MolAtom a1 = m.getAtom(fromAtomIdx);
    MolBond[] b1 = locateBondsToAtom(a1);// neighbouring bonds of a1
    MolAtom a2 = m.getAtom(toAtomIdx);
    MolBond[] b2 = locateBondsToAtom(a2);// neighbouring bonds of a2
    // Reorders b2 so that b1[1] and b2[1] lie on the same walk around the ring, making the two
    // plane normals comparable in sign.
    rearrangeAccordingToCanoncialWalk(b1, a1, b2, a2);
    DPoint3 n1 = getPlainVector(b1, a1);// plain vector around a1
    DPoint3 n2 = getPlainVector(b2, a2);// plain vector around a2
    DPoint3 cm1 = getCenterOfMass(b1, a1);// center of mass around a1
    // Taken relative to a1, so cm1 is a direction, not a position.
    cm1.subtract(a1.getLocation());
    DPoint3 cm2 = getCenterOfMass(b2, a2);// center of mass around a2
    cm2.subtract(a2.getLocation());
    double alpha = n1.angle3D(n2); // rotation angle from n1 to n2
    DPoint3 axis = DPoint3.cross( n1, n2 ); // cross product is the normal
    CTransform3D T = new CTransform3D();
    // A zero cross product (parallel normals) or a NaN angle leaves v and cm1 unrotated rather
    // than rotating about an undefined axis.
    if( (axis.x != 0 || axis.y != 0 || axis.z != 0) && !Double.isNaN(alpha) ) {
      T.setRotation( axis.x, axis.y, axis.z, alpha );
      T.transform( v );
      T.transform( cm1 );
    }
    // now cm1 is perpendicular to n1 ~ plain vector around a1
    cm2.x = -cm2.x;
    cm2.y = -cm2.y;
    cm2.z = -cm2.z;
    alpha = cm1.angle3D(cm2);
    axis = DPoint3.cross( cm1, cm2 );
    if( (axis.x != 0 || axis.y != 0 || axis.z != 0) && !Double.isNaN(alpha) ) {
      T.setIdentity();
      T.setRotation( axis.x, axis.y, axis.z, alpha );
      T.transform( v );
    }
  }


  /**
   * Return the centroid of the ligands, but do not include <code>a1</code> because 
   * it is not really a ligand in this case.
   * 
   * @param b1 bonds of the atom in question
   * @param a1 the atom in question
   * @return the centroid of the ligand coordinates around <code>a1</code>
   */
  private DPoint3 getCenterOfMass(MolBond[] b1, MolAtom a1) {
    DPoint3 cm = new DPoint3();
    for( int i = 0, l = b1.length; i < l; i++ ) {
      MolBond molBond = b1[i];
      MolAtom a = molBond.getOtherAtom( a1 );
      cm.x += a.getX();
      cm.y += a.getY();
      cm.z += a.getZ();
    }
    // Divides by the array length of 2; a null entry in b1 throws before this point.
    cm.x /= b1.length;
    cm.y /= b1.length;
    cm.z /= b1.length;
    return cm;
  }


  private void rearrangeAccordingToCanoncialWalk(MolBond[] b1,
      MolAtom a1,
      MolBond[] b2,
      MolAtom a2) {
    // nodes of the simulated DFS
    MolAtom a = a1;// from
    // Starts the walk from a1 through its second ring bond and follows ring bonds until a2 is
    // reached or no further ring bond exists.
    MolBond b = b1[1];// through
    boolean foundBond = true;
    while( a != a2 && foundBond ) {
      a = b.getOtherAtom( a );// download e to v
      foundBond = false;
      for( int i = 0; i < a.getBondCount(); i++ ) {
        MolBond next = a.getBond( i );
        // Takes the first ring bond other than the one just used; in a simple ring that is the
        // only choice.
        if( (next != b) && indexes.get(m.indexOf(next)) ) {
          b = next; // download f to e
          foundBond = true;
          break;
        }
      }
    }
    // If the walk reached a2 through b2[0], the two entries are swapped so the arriving bond is
    // second.
    if( b2[1] != b ) {
      b2[0] = b2[1];
      b2[1] = b;
    }
  }


  /**
   * Calculate the plain vector on first 2 bonds in a list.
   * The atoms in <code>b</code> are in a canonically sorted order as in 
   * {@link #locateBondsToAtom(MolAtom)}.
   * <br><br>
   * I.e. the order of bonds in <code>v1</code> and <code>v2</code> are lexicografical,
   * the direction of the cross product defines the 'up' or 'down' direction.
   * <br><br> 
   * If the atom <code>atom</code> had a trigonal planar geometry there should be a third 
   * bond not deduced by this method.
   * 
   * @returns the cross product of two three dimensional vectors:
   * <code>v1</code> og the first bond in the list (<code>b[0]</code>,
   * and <code>v2</code> on the second bond (<code>b[1]</code>
   *  
   * @returns the calculated vector (the methods assumes <code>b</code> is a non null list and
   * that it has at least 2 elements.
   */
  private DPoint3 getPlainVector(MolBond[] b, MolAtom atom) {
    DPoint3 c = atom.getLocation();
    MolAtom a = b[0].getOtherAtom( atom );
    DPoint3 v1 = a.getLocation();
    a = b[1].getOtherAtom( atom );
    DPoint3 v2 = a.getLocation();
    v1.subtract( c );
    v2.subtract( c );
    // The normal's sign depends on bond order: swapping b[0] and b[1] flips it.
    return DPoint3.cross( v1, v2 );
  }


  /**
   * @param atom the <code>MolAtom</code> to investigate
   * @return the 2 bonds belonging to <code>atom</code>
   * Note: there must be exactly 2 bonds!
   */
  private MolBond[] locateBondsToAtom(MolAtom atom) {
    MolBond[] bonds = new MolBond[2];
    int n = 0;
    for( int i = 0; i < atom.getBondCount(); i++ ) {
      MolBond b = atom.getBond( i );
      int bondIdx = m.indexOf(b);
      // Checked before storing, yet n can only reach 3 after a third store into a two-slot array,
      // so more than two ring bonds raises ArrayIndexOutOfBoundsException instead.
      if( n >= 3 ) {// three edges? impossible
        throw new RuntimeException("More than 2 bonds for atom "+m.indexOf(atom));
      }
      if( indexes.get(bondIdx) ) {
        bonds[n++] = b;
      }
    }
    return bonds;
  }

  
  private int getFacingAtom(MoleculeGraph mol, int startAtom, BitSet usableEdges) {
	  // A null bit set lets every bond be walked.
	  boolean edgeUsabilityFlag = usableEdges != null;
      BondTable bTab = mol.getBondTable();
      int N = mol.getAtomCount();
      int ctab[][] = mol.getCtab();
      
      // initialize data structures
      int parent[] = new int[N];
      Arrays.fill(parent, -1);
      Queue<Integer> queue = new LinkedList<Integer>();
      boolean reached[] = new boolean[N];
      LinkedList<Integer> reachedInCurrentStep = new LinkedList<Integer>();
      int distances[] = new int[N];
      Arrays.fill(distances, -1);
      // Breadth-first search from the start atom, recording each atom's distance.
      distances[startAtom] = 0;
      queue.add(startAtom);
      reached[startAtom] = true;
      
      while (!queue.isEmpty()) {
    	  int current = queue.poll();
    	  for (int i = 0; i < ctab[current].length; i++) {
    		  int neighbor = ctab[current][i];
    		  int bondIndex = bTab.getBondIndex(current, neighbor);
    		  if (!edgeUsabilityFlag || usableEdges.get(bondIndex)) {
	  		      if (!reached[neighbor]) {
				      queue.add(neighbor);
				      reached[neighbor] = true;
				      distances[neighbor] = distances[current] + 1;
				      reachedInCurrentStep.add(neighbor);
	    		  }
	    		  else if (distances[neighbor] == distances[current] + 1) {    			  
	    			  return neighbor;
	    		  }
    		  }
    	  }
      }
    
	  return -1;
  }
  
  
  
  @Override
  public boolean containsBond(int bondIndex) {
    return indexes.get(bondIndex);
  }


  @Override
  public boolean hasCommonBond(RigidPart rigidPart) {
	if (rigidPart instanceof RingRigidPart) {
      // Ring parts overlap only if their bond sets share a bond; any other kind of part is treated
      // as sharing none.
      return indexes.intersects(((RingRigidPart)rigidPart).indexes);
	}
	return false;
  }
}
