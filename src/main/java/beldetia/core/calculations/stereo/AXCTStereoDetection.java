package beldetia.core.calculations.stereo;

import beldetia.common.util.IntVector;
import beldetia.struc.AxialStereoDescriptor;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AxialStereoValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoValue;
import beldetia.struc.CisTransStereoDescriptor;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoActivePart;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Helper class for the main detection process to detect AXial and Cis-Trans stereo descriptors.
 * 
 */
public class AXCTStereoDetection {
    MoleculeGraph molecule;
    BitSet activeAtoms;
    int[] graphInvariants;
    RigidPart[] rigidParts;

    /**
     * A Path object stores the terminal atoms of an AX or CT descriptor
     * plus the atoms and rigid parts in between. From the beginning, a
     * single atom known to be active can be used as the start of the Path
     * to traverse the molecule with rigid parts.
     */
    private static class Path  { 
		public Path (int aStartAtomIdx) {
			firstAtom = aStartAtomIdx;
		}

		/** Constructor clones an existing Path object. */
		public Path(Path path) {
			// Copies the lists, so sibling branches of the recursive search extend their own copy
			// and never see each other's steps.
			this.connectingAtoms = new ArrayList<Integer>(path.connectingAtoms);
			this.firstAtom = path.firstAtom;
			this.connectingRigidParts = new ArrayList<RigidPart>(path.connectingRigidParts);
		}

		public int lastAtom() { return connectingAtoms.get(connectingAtoms.size() - 1); }

		/**
		 * connectingAtoms excludes firstAtom. For example, with 4 rigid parts the list holds 4
		 * atoms and index 4/2-1 = 1 is returned, the second atom after the start.
		 */
		public int centerAtom() { return connectingAtoms.get(connectingAtoms.size() / 2 - 1); }

		public RigidPart lastRigidPart() { return connectingRigidParts.get(connectingRigidParts.size() - 1); }

		/** Returns true if this Path contains the specified rigid part */
		public boolean contains(RigidPart rp) {
			for ( int i = 0; i < connectingRigidParts.size(); i++ ) {
                if ( connectingRigidParts.get(i) == rp )
                    return true;
            }
			return false;
		}
    
		ArrayList<Integer> connectingAtoms = new ArrayList<Integer>();
		ArrayList<RigidPart> connectingRigidParts = new ArrayList<RigidPart>();
		int firstAtom = -1;
    }

    /**
     * The main class needs the 2D/3D molecule, the active atoms and their values, and the graph invariants
     */
    public AXCTStereoDetection(MoleculeGraph mg, BitSet activeAtoms, int[] grinv) {
    	this.molecule = mg;
    	this.activeAtoms = activeAtoms;
    	this.graphInvariants = grinv;
    	rigidParts = RigidPartDetection.detectRigidParts( mg );
    }

    /**
     * This method will detect the AX and CT descriptors and adds them to the set
     */
    public void calculateAXCTStereoDescriptors( HashSet<CIPStereoDescriptorIface> set) {
		// Traverse all active atoms using DFS
		for ( int idx = activeAtoms.nextSetBit(0); idx >= 0; idx = activeAtoms.nextSetBit(idx + 1) ) {
		    ArrayList<Path> pathList = new ArrayList<Path>();
		    // The path starts with no rigid parts. It is only stored after one part has been
		    // added, so get(0) and lastAtom() are safe to call later.
		    Path incomingPath = new Path(idx);
		    findActiveAtomPairs(idx, pathList, incomingPath);
		    if (pathList.size() > 0)
				calculateStereoValue(pathList, set);
		}
    	
    }

	/**
	 * Each active pair is reached from both ends, once from each terminal atom, and every path
	 * found adds a descriptor to the set.
	 */
	private void calculateStereoValue(ArrayList<Path> pathList, HashSet<CIPStereoDescriptorIface> set) {
		for (Iterator<Path> iterator = pathList.iterator(); iterator.hasNext();) {
    		Path path =  iterator.next();
			StereoActivePart incomingSAP = new StereoActivePart( path.firstAtom, 
																 getStereoActivePartLigands(path.firstAtom, 
																		 path.connectingRigidParts.get(0), 
																		 molecule) );
			StereoActivePart finalSAP = 
						    new StereoActivePart( path.lastAtom(), 
						    		                    getStereoActivePartLigands( path.lastAtom(), 
							     		                    							path.lastRigidPart(), 
							     		                    							molecule ) );
			if (checkPrimaryStereoActivePart(incomingSAP, finalSAP)) {
				StereoActivePart temp = incomingSAP;
				incomingSAP = finalSAP;
				finalSAP = temp;
			}
			
			CIPStereoDescriptorIface descriptor;
			if ( path.connectingRigidParts.size() % 2 == 0 ) // Even rigid parts, axial descriptor
			    descriptor = new AxialStereoDescriptor( calculateAxialValue(path, molecule, incomingSAP, finalSAP), 
			                                     path.centerAtom(), 
			                                     incomingSAP, 
			                                     finalSAP);
			else   // Odd rigid parts, CT descriptor
			    descriptor = new CisTransStereoDescriptor( calculateCisTransValue(path, molecule, incomingSAP, finalSAP), 
			                                  incomingSAP, 
			                                  finalSAP);

			// Saving descriptor
			set.add(descriptor);
	    
		}
	}

	private boolean checkPrimaryStereoActivePart(StereoActivePart sap1, StereoActivePart sap2) {
		int maxValue1 = StereoCalculations.getMaxValue(sap1.getLigands());
		int maxValue2 =  StereoCalculations.getMaxValue(sap2.getLigands());
		
		// Returning true makes the caller swap, so the part with the larger getMaxValue result
		// becomes incoming. The atom index breaks a tie only when both results are
		// Integer.MIN_VALUE; the larger stereo active atom then comes first.
		return maxValue1 < maxValue2 || (maxValue1 == maxValue2 && maxValue1 == Integer.MIN_VALUE && sap1.getStereoActiveAtom() < sap2.getStereoActiveAtom());
	}
    


	public AxialStereoValue calculateAxialValue(Path path, 
										  MoleculeGraph molecule, 
										  StereoActivePart incomingSAP, 
										  StereoActivePart finalSAP) {
		
		if ( hasWiggly(incomingSAP, molecule) || hasWiggly(finalSAP, molecule))
		    return AxialStereoValue.WIGGLY;
    
		int currentAtom = path.firstAtom;
		StereoActivePart currentSAP =
		    incomingSAP.getStereoActiveAtom() == currentAtom ? incomingSAP : finalSAP;
    
    // Ligand vector shows direction of the implicit hydrogen/atom or wedge front atom from the stereo center
		DPoint3 ligandVector = getLigandVector(molecule, currentSAP);
    
        // Rotate vector for every rigid part to rotate the direction of the ligand
		ArrayList<RigidPart> connectingRigidParts = path.connectingRigidParts;
		for ( RigidPart connectingPart : connectingRigidParts ) {
		    int nextAtom = connectingPart.getOppositeAtom(currentAtom);
		    connectingPart.transform(ligandVector, currentAtom, nextAtom);
		    currentAtom = nextAtom;
		}
		
        // Build the reference frame and the rotation axes of the front and back planes
		DPoint3[] p = getReferenceFrameCoords(path, molecule, incomingSAP, finalSAP, ligandVector);
		// The subtractions work in place on p. p[0] must be reduced by p[1] before p[1] itself is
		// reduced by p[2]. p[2] is never changed, so it can serve as the base point.
		p[3].subtract(p[2]); // Front rotation axis on front rotation plane (Na-Oa)
		DPoint3 aFrontRotationAxis = p[3];
		p[0].subtract(p[1]); // Back rotation axis on back rotation plane (Ch-Oh)
		DPoint3 aBackRotationAxis = p[0];
        DPoint3 frontRotationPlaneBasePoint = p[2];
		p[1].subtract(p[2]); // Front rotation axis - back rotation axis (Oa-Oh)
		DPoint3 aFrontToBackAxisVector = p[1];

		return StereoCalculations.calculateValue(aFrontRotationAxis, aBackRotationAxis, frontRotationPlaneBasePoint, aFrontToBackAxisVector);
    }

	/**
	 * Indices:
	 *    2
	 * 1  |  3
	 * 	  0
	 * 	  
	 * @return array of:
	 *   - start SAP ligand
	 *   - start SAP
	 *   - final SAP
	 *   - final SAP ligand
	 */
	private DPoint3[] getReferenceFrameCoords(Path path, MoleculeGraph molecule, StereoActivePart incomingSAP, StereoActivePart finalSAP, DPoint3 ligandVector) {
		DPoint3[] p = new DPoint3[4];
        // Atoms of the stereo bond
		p[1] = molecule.getAtom(incomingSAP.getStereoActiveAtom()).getLocation();
		p[2] = molecule.getAtom(finalSAP.getStereoActiveAtom()).getLocation();

		if ( path.firstAtom == incomingSAP.getStereoActiveAtom() ) {
			generateCoordinatesFromSAP(molecule, finalSAP, ligandVector, p, 0, 1, 3);
		} else {
			generateCoordinatesFromSAP(molecule, incomingSAP, ligandVector, p, 3, 2, 0);
		}
		return p;
	}

	private void generateCoordinatesFromSAP(MoleculeGraph molecule, StereoActivePart finalSAP, DPoint3 ligandVector,
			DPoint3[] p, int ligandIdx, int pillar, int ligandIdx2) {
		// Clones first, so that adding the ligand vector leaves the stereo atom's own location
		// unchanged.
		p[ligandIdx] = (DPoint3)p[pillar].clone();
		p[ligandIdx].add(ligandVector);
		int[] ligandList = finalSAP.getLigands();
		// An empty ligand list means the only ligand outside the rigid part is an implicit
		// hydrogen.
		if (ligandList.length == 0) { // Implicit hydrogen case
			p[ligandIdx2] = (DPoint3)p[pillar].clone();
			if (molecule.getDim() == 3)
				addImplicitHcoord(p[ligandIdx2], (MolAtom) molecule.getAtom(finalSAP.getStereoActiveAtom())); 
			else   // 2D: If the other end has a wedge, it needs to be converted
				convertWedges( -1, p[ligandIdx2], finalSAP, molecule);
		} else {
			// Find the highest priority ligand of the terminal SAP; it is on the rear of the molecule on the ligand vector.
			int maxLigandIdx = StereoCalculations.getMaxValue(finalSAP.getLigands());
			p[ligandIdx2] = molecule.getAtom(maxLigandIdx).getLocation();
			convertWedges( maxLigandIdx, p[ligandIdx2], finalSAP, molecule);
		}
	}

	// Converts wedges for atoms (p)
	private void convertWedges(int otherLigandIdx, DPoint3 p, StereoActivePart incomingSAP, MoleculeGraph molecule ) {
		// Only 2D input is touched. A wedge gives the point a depth of +10 or -10 on z.
		if (molecule.getDim() == 2) { 
			MolAtom atom = (MolAtom)molecule.getAtom(incomingSAP.getStereoActiveAtom());
			MolAtom lig = null;
			MolBond bond = null;
			if (otherLigandIdx >= 0) {
				lig = (MolAtom)molecule.getAtom(otherLigandIdx);
				bond = atom.getBondTo(lig);
			}
			int stereoValue = StereoCalculations.convertWedge(atom, bond);
			if (stereoValue == 16) // wedge up
				p.z = 10;
			else if (stereoValue ==  32) // wedge down
				p.z =  - 10;
		}
	}

	private boolean hasWiggly(StereoActivePart sap, MoleculeGraph molecule) {
		int[] ligands = sap.getLigands();
		MolAtom sapAtom = (MolAtom)molecule.getAtom(sap.getStereoActiveAtom());
	    for (int i = 0; i < ligands.length; i++) {
			MolAtom lig = (MolAtom)molecule.getAtom(ligands[i]);
			MolBond b = sapAtom.getBondTo(lig);
			if (b.getStereo1(sapAtom) == 48 ) // wiggly bond
			    return true;
		}
		return false;
	}

	private int[] getStereoActivePartLigands(int atom, RigidPart rigidPart, MoleculeGraph molecule) {
        // Neighbors except given atom and rigid part
		MolAtom molAtom = molecule.getAtom(atom);
		
		IntVector nbtmps = new IntVector(4);
		// Collects every neighbor outside the given rigid part; these are the ligands that decide
		// the descriptor.
		for ( int ii = molAtom.getBondCount() - 1; ii > - 1; ii-- ) {
		    if ( !rigidPart.containsAtom(molecule.indexOf(molAtom.getLigand(ii))) ) {
		        nbtmps.add(molecule.indexOf(molAtom.getLigand(ii)));
		    }
		}
		return nbtmps.toArray();
    }


    private CisTransStereoValue calculateCisTransValue(Path path, 
                                                      MoleculeGraph molecule, 
                                                      StereoActivePart incomingSAP, 
                                                      StereoActivePart finalSAP) {
        if ( hasWiggly(incomingSAP, molecule) || hasWiggly(finalSAP, molecule) )
            return CisTransStereoValue.WIGGLY;
        
		int currentAtom = path.firstAtom;
		StereoActivePart currentSAP =
		    incomingSAP.getStereoActiveAtom() == currentAtom ? incomingSAP : finalSAP;
    
		// Ligand vector shows direction of the implicit hydrogen 
		// or the direction of the atom or wedge front atom from the stereo center
        DPoint3 ligandVector = getLigandVector(molecule, currentSAP);
        
		// Zero vector: implicit hydrogen in 2D without a wedge
        if ( ligandVector.x == 0 && ligandVector.y == 0 && ligandVector.z == 0 )
		    return CisTransStereoValue.UNKNOWN;

        // Rotate vector for every rigid part
		ArrayList<RigidPart> connectingRigidParts = path.connectingRigidParts;
		for ( RigidPart connectingPart : connectingRigidParts ) {
		    int nextAtom = connectingPart.getOppositeAtom(currentAtom);
		    connectingPart.transform(ligandVector, currentAtom, nextAtom);
		    currentAtom = nextAtom;
		}


		DPoint3[] p = getReferenceFrameCoords(path, molecule, incomingSAP, finalSAP, ligandVector);
        return calcCisTransStereoFromCoordinates(p[0], p[1], p[2], p[3]);
    }



    private DPoint3 getLigandVector(MoleculeGraph molecule, StereoActivePart sap) {
    	int sapIdx = sap.getStereoActiveAtom();
    	MolAtom atom = (MolAtom) molecule.getAtom(sapIdx);
    	int ligIdx = -1;
		DPoint3 ligandVector;
		int[] ligands = sap.getLigands();
		if (ligands.length == 0) { //an implicit hydrogen exists
			// In 2D the vector stays zero unless a wedge on the atom sets its z.
			ligandVector = new DPoint3();
			if (molecule.getDim() == 3)
				addImplicitHcoord(ligandVector, atom);
		} else {
			ligIdx = StereoCalculations.getMaxValue(sap.getLigands());
			ligandVector = ((MolAtom)molecule.getAtom(ligIdx)).getLocation();
			ligandVector.subtract(atom.getLocation());
		}
		
		convertWedges(ligIdx, ligandVector, sap, molecule);
		
		return ligandVector;
	}

	/**
	 * Points the implicit hydrogen away from the centroid of the neighbors. For example, with
	 * neighbors at (1,0,0) and (-1,0,0) and the atom at (0,1,0), the direction is (0,1,0).
	 */
	private void addImplicitHcoord(DPoint3 p, MolAtom atom) {
		DPoint3 q = new DPoint3();
		int bondCount = atom.getBondCount();
		for (int i = 0; i < bondCount; i++) {
			DPoint3 ligandLocation = atom.getLigand(i).getLocation();
			q.add(ligandLocation);
		}
		q.x/=bondCount;
		q.y/=bondCount;
		q.z/=bondCount;
		DPoint3 atomLocation = atom.getLocation();
		atomLocation.subtract(q);
		p.add(atomLocation);
	}
    
    /**
     * Depth-first search over rigid parts. A part already on the path is never reused. Every
     * active atom reached is recorded, and the search still continues past it, so longer chains to
     * further active atoms are also found.
     */
    private void findActiveAtomPairs( int incomingAtomIndex, ArrayList<Path> validPathList, Path incomingPath ) {
    	// Get neighboring rigid parts
        ArrayList<RigidPart> leavingParts = getNextRigidParts( incomingAtomIndex, incomingPath );
        if ( leavingParts.size() > 0 ) {
            for ( RigidPart leavingPart : leavingParts ) {
                int leavingAtomIndex = leavingPart.getOppositeAtom(incomingAtomIndex);

                // -1 means the rigid part has no atom opposite to the incoming one.
                if ( (leavingAtomIndex != -1)
                	&& hasAllowedDoubleBondCount(incomingAtomIndex)
                    && isLeavingAtomAllowed( incomingAtomIndex, leavingPart ) 
                    && isLeavingPartAllowed( incomingPath, leavingPart ) ) {
                    
                    Path outgoingPath = new Path(incomingPath);
                    outgoingPath.connectingAtoms.add(leavingAtomIndex);
                    outgoingPath.connectingRigidParts.add(leavingPart);
                    if ( activeAtoms.get(leavingAtomIndex) ) {
                        validPathList.add(outgoingPath);
                    }
                    findActiveAtomPairs(leavingAtomIndex, validPathList, outgoingPath);
                }
            }
        }
    }

    /**
     * Atoms with three or more double bonds are never passed through.
     */
    private boolean hasAllowedDoubleBondCount(int atomIndex) {
    	MolAtom atom = molecule.getAtom(atomIndex);
    	int count = 0;
    	for (int i = 0; i < atom.getBondCount(); i++) {
    		MolBond bond = atom.getBond(i);
    		if (bond.getType() == 2) { // double bond
    			count++;
    		}
    	}
    	return count < 3;
	}

	/**
	 * All ligands joined to the atom through bonds of the leaving part must share one graph
	 * invariant. With no such ligand the set is empty and the step is refused.
	 */
	private boolean isLeavingAtomAllowed(int incomingAtom, RigidPart leavingPart) {
		MolAtom atom = molecule.getAtom(incomingAtom);
		HashSet<Integer> grinvSet = new HashSet<Integer>();
		MolAtom[] ligands = atom.getLigands();
		for (MolAtom ligand : ligands) {
			int grinvIdx = molecule.indexOf(ligand);
			if (leavingPart.containsAtom( grinvIdx) && leavingPart.containsBond(molecule.indexOf(atom.getBondTo(ligand))))
    			grinvSet.add(graphInvariants[grinvIdx]);
		}
		return grinvSet.size() == 1;
    }


    /**
     * A part sharing a bond with the previous part cannot follow it on the path.
     */
    private boolean isLeavingPartAllowed(Path path, RigidPart leavingPart) {
    	if ((path.connectingRigidParts.size() > 0)
    			&& leavingPart.hasCommonBond(path.lastRigidPart()))
    		return false;
        return true;
    }

	// Returns rigid parts which contain the specified atom.
    private ArrayList<RigidPart> getNextRigidParts( int currentAtom, 
                                                    Path connectingPath ) {
    	ArrayList<RigidPart> returnedRigidParts = new ArrayList<RigidPart>();
        for ( RigidPart rigPart : rigidParts ) {
        	if ( !connectingPath.contains(rigPart) && rigPart.containsAtom(currentAtom))
        		returnedRigidParts.add(rigPart);
        }
        return returnedRigidParts;
    }

  /**
   * Calculates the Cis/Trans value for 2 atoms and the 2 neighbors, 
   * connected to the atoms, respectively
   * @param atom1 The 1st neighbor.
   * @param atom2 The stereo center atom
   * @param atom3 The 2nd stereo center
   * @param atom4 The 2nd neighbor
   * @return the cis/trans value, or null if any coordinate is missing
   */
  public static CisTransStereoValue calcCisTransStereoFromCoordinates(DPoint3 atom1, DPoint3 atom2,
          DPoint3 atom3, DPoint3 atom4) {
      // Any missing coordinate yields null rather than a value.
      if (atom1 == null || atom2 == null || atom3 == null || atom4 == null)
          return null;
      // A ligand lying on its stereo atom gives no direction.
      if (atom1.equals(atom2) || atom3.equals(atom4))
          return CisTransStereoValue.UNKNOWN;
      double ax, ay, az, bx, by, bz, cx, cy, cz;
      ax = atom1.x - atom2.x;
      ay = atom1.y - atom2.y;
      az = atom1.z - atom2.z;

      bx = atom3.x - atom2.x;
      by = atom3.y - atom2.y;
      bz = atom3.z - atom2.z;

      cx = atom4.x - atom3.x;
      cy = atom4.y - atom3.y;
      cz = atom4.z - atom3.z;

      double ab = ax * bx + ay * by + az * bz;
      double ac = ax * cx + ay * cy + az * cz;
      double bb = bx * bx + by * by + bz * bz;
      double bc = bx * cx + by * cy + bz * cz;

      // Expanding d gives -bb times the dot product of the parts of a and c perpendicular to the
      // central bond b. So d > 0 means the two ligands point to opposite sides (TRANS). For
      // example, with atom2 at the origin, atom3 at (1,0,0) and atom1 at (0,1,0): atom4 at (1,1,0)
      // gives d = -1 (CIS), and atom4 at (1,-1,0) gives d = 1 (TRANS).
      double d = ab * bc - ac * bb;
      double k = bb * bb * (ax * ax + ay * ay + az * az) * (cx * cx + cy * cy + cz * cz);

      double EPS = 0.0000577;

      // d*d/k is the squared cosine of the dihedral angle. Below EPS means |cos| < about 0.0076,
      // i.e. within about half a degree of 90, so the geometry is too close to perpendicular to
      // decide.
      if (d * d < k * EPS)
          return CisTransStereoValue.UNKNOWN;

      return (d > 0) ? CisTransStereoValue.TRANS : CisTransStereoValue.CIS;
  }
}
