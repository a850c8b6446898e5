package beldetia.marvin.services;

/**
 * A ServiceArgument that can be calculated not only by assigning
 * the exact value to it, but also by evaluating an expression at runtime.
 * If you can simply use a <i>Chemical Terms</i>
 * expression to calculate a result from the selected molecules, use {@link ChemicalTermsArgument}.
 * If you have your own custom way of calculation, you should extend this class.
 */
public abstract class DynamicArgument<CT, RT> extends ServiceArgument<RT> {

	private String expression = null;
	
	/**
	 * Creates a default, empty DynamicArgument.
	 */
	protected DynamicArgument() {
		this(null);
	}
	
	/**
	 * Creates a DynamicArgument using the specified expression.
	 * 
	 * @param expression the expression which leads to the calculation
	 */
	protected DynamicArgument(String expression) {
		// A dynamic argument carries no constant value; the three-argument ServiceArgument
		// constructor makes it non-constant because the value is null.
		super(null, null);
		this.expression = expression;
	}	
	
	/**
	 * Sets the new expression for this argument.
	 * 
	 * @param expression the new expression
	 */
	public void setExpression(String expression) {
		this.expression = expression;
	}
	
	/**
	 * Returns the expression used to calculate new values.
	 * 
	 * @return the expression
	 */
	public String getExpression() {
		return expression;
	}

		
	/**
	 * Evaluates the expression on the specified molecule/reaction and returns 
	 * the result as the defined <i>value</i>.
	 * The return type can be different than the <i>value</i>'s type. - in this case
	 * the value is casted to the specified <i>type</i>. 
	 * 
	 * @param obj the molecule/reaction on which to calculate the new value
	 * @return the new result
	 */
	public abstract RT evaluate(CT obj);
	
	/**
	 * This implementation of the validation does not check whether the specified
	 * expression is valid or can be evaluated properly and only checks for a 
	 * non-empty {@link #setExpression(String) expression}
	 */
	@Override
	public boolean isValid() {
		// Whitespace-only expressions count as empty, so "  " is invalid; the expression is not
		// parsed or evaluated here.
		return super.isValid() && expression!=null && expression.trim().length()>0;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("Dynamic Agrument ");
		if (getExpression()!=null) {
			builder.append("expression: ").append(getExpression());
		}
		builder.append(" as ")
			.append(getType()==null?"null":getType().getName());
		return builder.toString();
	}

	/**
	 * Subclasses override this to show a specific marker, for example "<Chemical Terms>".
	 */
	public String getPlaceholderText() {
		return "<Calculated>";
	}
}
