package beldetia.jep;

import beldetia.jep.context.MolContext;

/**
 * Creates Chemical Terms evaluators and contexts.
 */
public class CTFactory {

    /**
     * Each call returns a new, independent evaluator.
     */
    public static Evaluator createEvaluator() {
        return new Evaluator();
    }

    public static MolContext createMolContext() {
        return new MolContext();
    }
}
