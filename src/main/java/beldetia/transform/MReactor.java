/*
 * Yields one product per substructure match: setSchema loads the reactant as the search query,
 * setReactant sets the target and restarts from the first match, and each react call applies the
 * schema to a fresh clone of the target, returning null once matches run out.
 */
package beldetia.transform;

import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Calculate products for each opportunity for reaction.
 * Based on SubstructureSearch.
 */
public class MReactor extends ReactionPerformer {
    private final SubstructureSearch search = new SubstructureSearch();
    private boolean isFirst = true;
    private Molecule target;

    @Override
    public void setSchema(RxnMolecule schema) throws IllegalArgumentException {
        super.setSchema(schema);
        search.setQuery(getReactant());
    }

    public void setReactant(Molecule reactant) {
        this.target = reactant;
        isFirst = true;
        search.setTarget(reactant);
    }

    public Molecule react() {
        // The first call after setReactant uses findFirst and later calls use findNext; the target
        // itself is never changed, so every match indexes the same atoms.
        if (isFirst ? search.findFirst() : search.findNext()) {
            isFirst = false;
            int[] result = search.getResult();
            Molecule target = this.target.cloneMolecule();
            performReaction(target, result);
            return target;
        }
        return null;
    }
}
