package beldetia.struc.gearch;

import beldetia.core.calculations.SSSR;
import beldetia.struc.Gearch;
import beldetia.struc.Smolecule;

/**
 * Cached search information (connected components, rings) of a {@link Smolecule}.
 */
public abstract class SmoleculeGearch implements Gearch {

    protected final Smolecule smol;

    /** Connected components for each fragmentation type. */
    protected final ConnectedComponents[] connComps = new ConnectedComponents[3];

    /**
     * Transient fields are not serialized and are null after deserialization.
     */
    protected transient SSSR sssrModule;
    protected transient int[][] sssr;
    protected transient int[][] cssr;
    protected transient int[][] sssr2idx;
    protected transient int[] sssrl2idx;
    protected transient long[] sssrBondSetInLong;

    protected SmoleculeGearch(Smolecule mol) {
        smol = mol;
    }

    /** Copy constructor; with mapping the atom indexes agree, so the components are copied. */
    protected SmoleculeGearch(SmoleculeGearch gea, Smolecule mol, boolean mapping) {
        smol = mol;
        if (mapping) {
            for (int i = 0; i < connComps.length; i++) {
                if (gea.connComps[i] != null) {
                    // Components are copied only with mapping. Otherwise they are rebuilt on
                    // demand for the new molecule. The ring arrays are shared, not copied.
                    connComps[i] = new ConnectedComponents(gea.connComps[i]);
                }
            }
            sssr = gea.sssr;
            cssr = gea.cssr;
        }
    }

    private ConnectedComponents components(int type) {
        ConnectedComponents cc = connComps[type];
        if (cc == null) {
            cc = new ConnectedComponents(smol);
            // The slot is stored before mergeFrags runs, so a merge that reads connComps[type]
            // sees this instance. A type outside 0 to 2 throws.
            connComps[type] = cc;
            mergeFrags(type);
        }
        return cc;
    }

    @Override
    public int fragCount(int fragmentationType) {
        return components(fragmentationType).count();
    }

    @Override
    public int fragId(int fragmentationType, int atom) {
        return components(fragmentationType).getCC(atom);
    }

    /** Merges components for the fragmentation type; the base class has nothing to merge. */
    public void mergeFrags(int fragmentationType) {
    }

    protected synchronized void regenSSSR() {
        // The ring search module is created once and then reused for later searches.
        if (sssrModule == null) {
            sssrModule = new SSSR();
        }
        sssrModule.setGraph(smol);
        sssrModule.startRingSearch(false);
        sssr = sssrModule.getRings();
    }

    @Override
    public void resetGrinv() {
    }
}
