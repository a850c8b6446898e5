/*
 * Finds atropisomeric axes and adds one descriptor per axis to the caller's collection. An axis is
 * a single, non-ring bond joining two ring atoms. Each end must have exactly three bonds, two of
 * them aromatic bonds other than the axis. At least three of the four ligands beside the axis must
 * carry more than two bonds. The value is wiggly, unknown, or computed from 3D coordinates or from
 * 2D coordinates raised by wedges. Ring membership comes from the SSSR bond bit array read through
 * get, and a TempSAP per axis end supplies the axis atom and its ligands.
 */
package beldetia.core.calculations.stereo;

import beldetia.struc.AtropStereoDescriptor;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoActivePart;

import java.util.BitSet;
import java.util.Collection;

public class AtropStereoRecognizer {
    
    static final double TRESHOLD = 1E-16;
    
    static final double TRESHOLD_FOR_UNKNOWN = 0.08726646259971647;
        
    public  AtropStereoRecognizer(int[] graphInvariants) {
        
    }
    
    public void calculateAtropStereo(MoleculeGraph m, Collection<CIPStereoDescriptorIface> descriptors) {
        // Bit i of this array is set when bond i lies in an SSSR ring; get decodes it, and both
        // the ring atom set and the non-ring axis test depend on that one encoding.
        long[] rb = m.getSSSRBondSetInLong();
        BitSet ringAtoms = setRingAtoms(rb,m);
        
        int[] grinv = new int[m.getAtomCount()];
        m.getGrinv(grinv,3);
        
        int bondCount = m.getBondCount();
        for (int i=0; i < bondCount; i++) {
            if (!get(i,rb)) {
                MolBond axisBond = m.getBond(i);
                // single, non-ring bond as the axis
                if (axisBond.getType() == 1) {
                    
                    TempSAP sap1 = new TempSAP(axisBond.getAtom1(), m);
                    TempSAP sap2 = new TempSAP(axisBond.getAtom2(), m);
                    
                    // Both axis ends must be ring atoms while the bond itself is in no ring, as
                    // for the link between two aryl rings.
                    if (ringAtoms.get(sap1.getAxisAtomIndex()) && ringAtoms.get(sap2.getAxisAtomIndex())) {
                        // Exactly three bonds at each end leave room for only the axis and two
                        // further bonds, which calculateRingBonds then requires to be aromatic.
                        if (sap1.getAxisAtom().getBondCount() == 3 && sap2.getAxisAtom().getBondCount() == 3) {
                            MolBond[] axisAtom1Bonds = calculateRingBonds(axisBond, sap1.getAxisAtom());
                            if (axisAtom1Bonds != null) {
                                // setLigands receives the two aromatic bonds; the ligands read
                                // later through getLigandHigh and getLigandLow come from this
                                // call.
                                sap1.setLigands(m,axisAtom1Bonds);
                                MolBond[] axisAtom2Bonds = calculateRingBonds(axisBond, sap2.getAxisAtom());
                                if (axisAtom2Bonds != null) {
                                    sap2.setLigands(m,axisAtom2Bonds);
                                    // At least three of the four ligands must have more than two
                                    // bonds: degrees 3, 3, 3, 2 give 3 and pass, while 3, 3, 2, 2
                                    // give 2 and the bond is skipped without a descriptor.
                                    if (calculateOrthoLigandNumber(sap1.getLigandHigh(),sap1.getLigandLow(),sap2.getLigandHigh(),sap2.getLigandLow())>2) {
                                        // Once the ligand test passes, a descriptor is always
                                        // added below, even when the value stays UNKNOWN.
                                        CIPStereoDescriptorIface.CIPValue.AtropStereoValue value = CIPStereoDescriptorIface.CIPValue.AtropStereoValue.UNKNOWN;
                                        // 48: wiggly (up or down) bond stereo
                                        if (axisAtom1Bonds[0].getStereo1(sap1.getAxisAtom()) == 48 ||
                                            axisAtom1Bonds[1].getStereo1(sap1.getAxisAtom()) == 48 ||
                                            axisAtom2Bonds[0].getStereo1(sap2.getAxisAtom()) == 48 ||
                                            axisAtom2Bonds[1].getStereo1(sap2.getAxisAtom()) == 48 ||
                                            axisBond.getStereo1(sap1.getAxisAtom()) == 48) {
                                            value = CIPStereoDescriptorIface.CIPValue.AtropStereoValue.WIGGLY;
                                        } else {
                                            // Only the bonds to the high ligands are checked for
                                            // wedges, read from the axis atom's side;
                                            // calculateValue treats 16 and 32 as up and down.
                                            int wedgeInfo1 = StereoCalculations.convertWedge(sap1.getAxisAtom(), sap1.getAxisAtom().getBondTo(sap1.getLigandHigh()));
                                            int wedgeInfo2 = StereoCalculations.convertWedge(sap2.getAxisAtom(), sap2.getAxisAtom().getBondTo(sap2.getLigandHigh()));
                                            // A flat drawing with neither high-ligand bond wedged
                                            // carries no depth, so the axis is reported as
                                            // UNKNOWN; in 3D the coordinates decide.
                                            if (m.getDim() == 2 && wedgeInfo1 == 0 && wedgeInfo2 == 0) {
                                                value = CIPStereoDescriptorIface.CIPValue.AtropStereoValue.UNKNOWN;
                                            } else {
                                                // The end whose high ligand has the smaller atom
                                                // index becomes the front, with its wedge info
                                                // passed first, so the result does not depend on
                                                // which atom the bond stores first; high ligand
                                                // indices 7 and 3 put the second end in front.
                                                if (sap1.getLigandHighIndex() > sap2.getLigandHighIndex()) {
                                                    value =  calculateValue(sap2.getLigandHigh(),sap2.getAxisAtom(),sap1.getAxisAtom(),sap1.getLigandHigh(), wedgeInfo2, wedgeInfo1, m);
                                                } else {
                                                    value =  calculateValue(sap1.getLigandHigh(),sap1.getAxisAtom(),sap2.getAxisAtom(),sap2.getLigandHigh(), wedgeInfo1, wedgeInfo2, m);
                                                } 
                                            }
                                        }
                                        // Each end is stored as its axis atom with its high and
                                        // low ligand indices, in the bond's atom order whichever
                                        // end was front.
                                        descriptors.add(new AtropStereoDescriptor(value,new StereoActivePart(sap1.getAxisAtomIndex(),new int[]{sap1.getLigandHighIndex(),sap1.getLigandLowIndex()}),new StereoActivePart(sap2.getAxisAtomIndex(),new int[]{sap2.getLigandHighIndex(),sap2.getLigandLowIndex()})));
                                    }
                                }
                            }    
                        }
                    }
                }
            }
        }        
    }
    
    /**
     * Builds three vectors: front ligand minus front axis atom, back axis atom minus front axis
     * atom, and back ligand minus back axis atom. In 2D, a wedge keeps the drawn ligand x and y and
     * sets its z to one unit above or below the plane.
     */
    private CIPStereoDescriptorIface.CIPValue.AtropStereoValue calculateValue(MolAtom ligandFront,MolAtom axisAtomFront,MolAtom axisAtomBack,MolAtom ligandBack,int frontWedgeInfo,int backWedgeInfo, MoleculeGraph m) {
        DPoint3 axisAtomFrontPosition = axisAtomFront.getLocation();
        DPoint3 axisAtomBackPosition = axisAtomBack.getLocation();
        DPoint3 frontLigandPosition;
        // 16: up wedge, 32: down wedge
        if (m.getDim() == 2 && frontWedgeInfo == 16) {
            // The up wedge lifts the drawn ligand position to z = +1, so the vector keeps its
            // in-plane direction.
            frontLigandPosition = new DPoint3(ligandFront.getLocation().x,ligandFront.getLocation().y,1);
        } else if (m.getDim() == 2 && frontWedgeInfo == 32) {
            // A down wedge puts the drawn ligand one unit below the plane.
            frontLigandPosition = new DPoint3(ligandFront.getLocation().x,ligandFront.getLocation().y,-1);
        } else {
            // In 3D, or for an unwedged ligand in 2D, the stored location is used unchanged.
            frontLigandPosition = ligandFront.getLocation();
        }
        
        DPoint3 backLigandPosition;
        
        if (m.getDim() == 2 && backWedgeInfo == 16 ) {
            backLigandPosition = new DPoint3(ligandBack.getLocation().x,ligandBack.getLocation().y,1);
        } else if (m.getDim() == 2 && backWedgeInfo == 32) {
            backLigandPosition = new DPoint3(ligandBack.getLocation().x,ligandBack.getLocation().y,-1);
        } else {
            backLigandPosition = ligandBack.getLocation();
        }
        
        // Each ligand vector is relative to its own axis atom; calculateValueFromVectors receives
        // the three vectors and the front axis position and returns the value.
        return StereoCalculations.calculateValueFromVectors(new DPoint3(frontLigandPosition.x - axisAtomFrontPosition.x,frontLigandPosition.y - axisAtomFrontPosition.y,frontLigandPosition.z - axisAtomFrontPosition.z),new DPoint3(axisAtomBackPosition.x - axisAtomFrontPosition.x,axisAtomBackPosition.y - axisAtomFrontPosition.y, axisAtomBackPosition.z - axisAtomFrontPosition.z),new DPoint3(backLigandPosition.x - axisAtomBackPosition.x, backLigandPosition.y - axisAtomBackPosition.y, backLigandPosition.z - axisAtomBackPosition.z), axisAtomFrontPosition);
    }
    
    /**
     * Counts how many of the four ligands have more than two bonds, giving 0 to 4.
     */
    private int calculateOrthoLigandNumber(MolAtom axisAtom1LigandHigh, MolAtom axisAtom1LigandLow, MolAtom axisAtom2LigandHigh, MolAtom axisAtom2LigandLow) {
        int orthoLigands = 0;
        if (axisAtom1LigandHigh.getBondCount() > 2) {
            orthoLigands++;   
        }
        if (axisAtom1LigandLow.getBondCount() > 2) {
            orthoLigands++;   
        }
        if (axisAtom2LigandHigh.getBondCount() > 2) {
            orthoLigands++;   
        }
        if (axisAtom2LigandLow.getBondCount() > 2) {
            orthoLigands++;   
        }
        return orthoLigands;
    }
    
    /**
     * Returns the two aromatic bonds of axisAtom other than axisBond, in the atom's bond order, or
     * null when there are fewer or more than two; the caller reads both slots, so a half-filled
     * array is never returned.
     */
    private MolBond[] calculateRingBonds(MolBond axisBond, MolAtom axisAtom) {
        MolBond[] result = new MolBond[2];
        int n = 0;
        for (int j = 0; j < axisAtom.getBondCount(); j++) {
            MolBond bond = axisAtom.getBond(j);
            // aromatic bonds other than the axis
            if (bond != axisBond && bond.getType() == 4) {
                // A third match is rejected at once, which also keeps writes inside the two-slot
                // array.
                if (n == 2) {
                    return null;   
                }
                result[n] = bond;
                n++;
            }
        }
        
        return n == 2 ? result : null;
    }
    
    /**
     * Marks both end atoms of every bond whose bit is set in rb, giving the atoms on at least one
     * SSSR ring.
     */
    private BitSet setRingAtoms(long[] rb, MoleculeGraph m) {
        BitSet result = new BitSet(m.getAtomCount());
        int bc = m.getBondCount();
        for (int i = 0; i < bc; i++) {
            if (get(i,rb)) {
                MolBond b = m.getBond(i);
                int i1 = m.indexOf(b.getAtom1());
                int i2 = m.indexOf(b.getAtom2());
                result.set(i1);
                result.set(i2);
            }
        }
        return result;
    }
    
    /**
     * Reads bit n most significant bit first within each long: n = 0 tests the top bit of r[0],
     * and n = 65 tests 1L << 62 in r[1].
     */
    private boolean get(int n, long[] r) {
        return (r[n/64] & (1L << (63 - (n % 64)))) != 0;
    }
}
