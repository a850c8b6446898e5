package beldetia.jep;

/**
 * What a Chemical Terms expression is evaluated on.
 */
public abstract class ChemContext {
}
