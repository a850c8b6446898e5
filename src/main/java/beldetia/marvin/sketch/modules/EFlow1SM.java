package beldetia.marvin.sketch.modules;

import beldetia.struc.graphics.MEFlow;

/**
 * Sketch mode of the single electron flow arrows (half-headed), loaded as "sketch.EFlow1SM";
 * see EFlowSM.
 */
public class EFlow1SM extends EFlowSM {
    private static final long serialVersionUID = 1L;

    public EFlow1SM() {
        // A flow of one electron.
        super(new MEFlow(1));
    }

    public EFlow1SM(EFlow1SM sm) {
        super(sm);
    }

    public Object clone() {
        return new EFlow1SM(this);
    }
}
