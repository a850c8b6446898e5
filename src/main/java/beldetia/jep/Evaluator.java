package beldetia.jep;

import beldetia.nfunk.jep.ParseException;

/**
 * Compiles Chemical Terms expressions (see ChemJEP for the language).
 */
public class Evaluator {

    /** Checks the syntax only. */
    public ChemJEP compile(String expression) throws ParseException {
        // Function names are checked but not their context, so a molecule function on a reaction
        // fails only when it is evaluated.
        return new ChemJEP(expression, null);
    }

    /** Compiles for a context class: the functions used must be defined for it. */
    public ChemJEP compile(String expression, Class<? extends ChemContext> contextClass) throws ParseException {
        return new ChemJEP(expression, contextClass);
    }
}
