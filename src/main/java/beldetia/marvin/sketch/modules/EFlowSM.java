package beldetia.marvin.sketch.modules;

import beldetia.struc.MPoint;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;

import java.util.Arrays;

/**
 * Sketch mode of the electron flow arrows of arrow pushing (loaded as "sketch.EFlowSM"): an
 * arrow from an atom (its lone pair or charge) or a bond (its electron pair) to an atom, a bond
 * or a pair of atoms (a new bond). This mode draws the flow of an electron pair, EFlow1SM the
 * flow of a single electron.
 */
public class EFlowSM extends LineSM {
    private static final long serialVersionUID = 1L;

    public EFlowSM() {
        this(new MEFlow(2));
    }

    /**
     * The flow object fixes the electron count of this mode.
     */
    protected EFlowSM(MEFlow flow) {
        super(flow, 0);
    }

    public EFlowSM(EFlowSM sm) {
        super(sm);
    }

    public Object clone() {
        return new EFlowSM(this);
    }

    /** The number of electrons of the flows drawn: 2, or 1 for EFlow1SM. */
    protected int getNumElectrons() {
        return ((MEFlow) getPolyline()).getNumElectrons();
    }

    public boolean canPointToAtomPair() {
        return true;
    }

    /** A flow starts at an atom or a bond. */
    protected boolean isValidStartPoint(MPoint p) {
        // An atom set of one atom or two atoms (a bond).
        return p instanceof MAtomSetPoint && ((MAtomSetPoint) p).getAtoms().length <= 2;
    }

    /** A flow ends at an atom, a bond or a pair of atoms, not where it started. */
    protected boolean isValidEndPoint(MPoint p) {
        MPoint s = getStartPoint();
        // The start and end match only when the atom arrays are equal element by element, in the
        // same order.
        return p instanceof MAtomSetPoint && !(s instanceof MAtomSetPoint
                && Arrays.equals(((MAtomSetPoint) s).getAtoms(), ((MAtomSetPoint) p).getAtoms()));
    }

    protected MPolyline createLine(MPoint p1, MPoint p2) {
        // Any count other than 1 draws a two-electron flow.
        MEFlow l = new MEFlow(p1, p2, getNumElectrons() == 1 ? 1 : 2);
        return l;
    }
}
