/*
 * Holds the reactant and product arrays whose lengths reactantCount() and productCount() return
 * during evaluation.
 */
package beldetia.jep.context;

import beldetia.jep.ChemContext;
import beldetia.struc.Molecule;

/**
 * Evaluation context of a reaction.
 */
public class ReactionContext extends ChemContext {

    /**
     * Empty by default, so both counts give 0 until set.
     */
    private Molecule[] reactants = new Molecule[0];
    private Molecule[] products = new Molecule[0];

    public void setReactants(Molecule[] r) {
        reactants = r;
    }

    public Molecule[] getReactants() {
        return reactants;
    }

    public void setProducts(Molecule[] p) {
        products = p;
    }

    public Molecule[] getProducts() {
        return products;
    }
}
