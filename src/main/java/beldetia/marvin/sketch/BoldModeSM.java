/*
 * Sketch mode that cycles a clicked bond's flags through marked and stereo variants; each press on
 * a bond rewrites its flags, re-checks valences when type or stereo changed, and historizes.
 * incType and changeUp carry progress between consecutive presses, and pointerMove resets both, so
 * moving the pointer restarts the cycle; release and drags do nothing.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

public class BoldModeSM extends SketchMode implements StereoConstants {

    /**
     * Set when a plain type-4 bond (flags 4) is clicked, so later presses step into the stereo
     * states instead of resetting.
     */
    private boolean incType = false;
    /**
     * Records that the stereo bond was already swapped once, so the next press swaps it back.
     */
    private boolean changeUp = false;

    public BoldModeSM(MolEditor med) {
        super(med);
    }
    
    protected BoldModeSM(BoldModeSM bmsm) {
    	super(bmsm);
    	this.incType = bmsm.incType;
    	this.changeUp = bmsm.changeUp;
    }
    
    public boolean containedObjectEquals(SketchMode msm) {
        return msm != null && msm instanceof BoldModeSM;
    }
    
    public Object clone() {
    	return new BoldModeSM(this);
    }

    public boolean canPointToBond() {
        return true;
    }
    
    public boolean canPointToSgroup() {
        return true;
    }

    public int buttonDown(boolean dblclick, int mods) {
        int ret = 0;
        MolEditor med = getEditor();
        if (med.isMoveModePersistent()) {
            return 0;
        }
        Molecule mol = med.getMol();
        med.setMoveMode(0, false);
        boolean changed = false;
        // Presses are ignored while the current fragment holds anything.
        if (!med.getCurfrag().isEmpty()) {
            return ret;
        }
        synchronized (mol.getLock()) {
            med.edit(14);
            PointedObject po = med.getPointedObject();
            MolBond pbond = (po != null && po instanceof BondPO) ? ((BondPO)po).getBond() : null;

            if (pbond != null) {
                int pflags = pbond.getFlags();
                // Flags split into low-nibble type, stereo bits 0x3f0 and topology bits 0xc00; for
                // example, flags 20 gives type 4, stereo 16 and topology 0.
                int pt = pflags & 0xf;
                int pstereo = pflags & 0x3f0;
                int ptopo = pflags & 0xc00;
                boolean changedTS = false;
                if (pflags == 1 || pflags == 2) {
                    pbond.setFlags((pflags|0x40000000));
                } else if (pbond.isBold() && (pt == 1 || pt == 2)) {
                    pbond.setFlags(pt);
                } else if (pflags == 4) {
                    pbond.setFlags(0x40000004);
                    incType = true;
                } else if (pbond.isBold() && pt == 4 && pstereo == 0) {
                    if (incType) {
                        pbond.setFlags(20);
                        changedTS = true;
                    } else {
                        pbond.setFlags(4);
                    }
                } else if (pt == 4 && pstereo == 16 && ptopo == 0) {
                    if (!incType) {
                        pbond.setFlags(0x40000004);
                    } else if (!changeUp) {
                        pbond.swap();
                        changeUp = true;
                    } else {
                        pbond.swap();
                        pbond.setFlags(4);
                        changeUp = false;
                    }
                    changedTS = true;
                } else {
                    // Any other bond state is set to 0x40000001 and handled as a type or stereo
                    // change.
                    pbond.setFlags(0x40000001);
                    changedTS = true;
                }
                // The Sgroup is ungrouped and both end atoms rechecked only when type or stereo
                // changed, not for marking alone.
                if (changedTS) {
                    getEditor().ungroupSgroupOf(pbond);
                    MolAtom a1 = pbond.getAtom1();
                    MolAtom a2 = pbond.getAtom2();
                    a1.valenceCheck();
                    a2.valenceCheck();
                }
                ret = 2;
                changed = true;
            }
        } //synchronized
        if (changed) {
            med.historize();
        }
        return ret;
    }
    
    public int buttonUp(int mods, boolean doHist) {
        int ret = 0;
        return ret;
    }
    
    public boolean pointerMove(int mods) {
        boolean ret = false;
        incType = false;
        changeUp = false;
        return ret;
    }



    public boolean pointerDrag(int mods) {
        boolean ret = false;
        return ret;
    }



    public boolean pointerCopyDrag(int mods) {
        boolean ret = false;
        return ret;
    }
}
