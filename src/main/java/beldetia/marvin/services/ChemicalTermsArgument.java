package beldetia.marvin.services;

import beldetia.jep.CTFactory;
import beldetia.jep.ChemContext;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.jep.context.ReactionContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * DynamicArgument Chemical Terms expression based implementation.
 * Use this if you can calculate the argument value from a molecule 
 * object {@link ChemicalTermsArgument#evaluate(beldetia.struc.Molecule) }
 * Uses Chemical Terms expression for the calculation.
 */
public class ChemicalTermsArgument<T> extends DynamicArgument<Molecule, T> {

	/**
	 * Creates a default, empty ChemicalTermsArgument. 
	 */
	public ChemicalTermsArgument() {
		this(null);
	}
	
	/**
	 * Creates a ChemicalTermsArgument with the specified Chemical Terms expression.
	 * 
	 * @param expression the Chemical Terms expression 
	 */
	public ChemicalTermsArgument(String expression) {
		this(expression, null);
	}
	
	/**
	 * Creates a ChemicalTermsArgument with the specified Chemical Terms expression and 
	 * it will be cast to the specified type.
	 * 
	 * @param expression the Chemical Terms expression 
	 * @param type the class of the value
	 */
	public ChemicalTermsArgument(String expression, Class<T> type) {
		// The expression is stored by DynamicArgument, which passes no type or value on; the type
		// is set separately and may stay null, which makes isValid() false.
		super(expression);
		setType(type);
	}
	
	/**
	 * Evaluates the Chemical Terms expression on the specified molecule/reaction.
	 * The result is cast to the specified type.
	 * 
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T evaluate(Molecule context) throws IllegalArgumentException {
		T result = null;
		try {
			Evaluator evaluator = CTFactory.createEvaluator();
			ChemContext cte = null;
			// A reaction is recognised by isReaction(), and the cast below relies on such a
			// molecule being an RxnMolecule.
			if (context.isReaction()) {
				RxnMolecule reaction = (RxnMolecule)context;
				cte = new ReactionContext();
				((ReactionContext)cte).setReactants(reaction.getReactants());
				((ReactionContext)cte).setProducts(reaction.getProducts());
			}
			else {
				cte = CTFactory.createMolContext();
				((MolContext)cte).setMolecule(context);
			}
			
			// The expression is compiled for the concrete context class chosen above, so
			// reaction-only and molecule-only functions resolve against the matching context.
			ChemJEP jep = evaluator.compile(getExpression(), cte.getClass());
				
			// The cast is unchecked and never fails here; a mismatch with T shows up as a
			// ClassCastException only where the caller uses the value.
			result = (T)jep.evaluate(cte);
		} catch (ParseException e) {
			// A syntax error in the expression is turned into an unchecked
			// IllegalArgumentException, so callers need no ParseException handling.
			throw new IllegalArgumentException(e);
		}
		
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isValid() {
		// Parsing is attempted only after the base checks pass, so a null or blank expression
		// never reaches the compiler.
		if (super.isValid()) {
			boolean valid = true;
			try {
				// A compile without a context class only checks that the expression parses; it
				// does not check whether the functions fit a molecule or a reaction.
				CTFactory.createEvaluator().compile(getExpression());
				
			} catch (ParseException e) {
				valid = false;
			}
			return valid;
		}
		return false;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("Chemical Terms ");
		if (getExpression()!=null) {
			builder.append("expression: ").append(getExpression());
		}
		builder.append(" as ")
			.append(getType()==null?"null":getType().getName());
		return builder.toString();
	}

	@Override
	public String getPlaceholderText() {
		return "<Chemical Terms>";
	}
}
