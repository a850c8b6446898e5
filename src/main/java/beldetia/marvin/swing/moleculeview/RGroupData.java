package beldetia.marvin.swing.moleculeview;

import beldetia.struc.MoleculeGraph;

/**
 * An R-group number with its member graphs (null if the group is not defined).
 */
public class RGroupData {
    private final int rGroupID;
    private final MoleculeGraph[] graphs;

    public RGroupData(int rGroupID, MoleculeGraph[] graphs) {
        this.rGroupID = rGroupID;
        // The array is kept as given, not copied, and may be null.
        this.graphs = graphs;
    }

    public int getRGroupID() {
        return rGroupID;
    }

    public MoleculeGraph[] getGraphs() {
        return graphs;
    }
}
