package beldetia.marvin.services;

/**
 * Represents the arguments passed to a service when it is executed.
 */
public class ServiceArgument<T> {

	/**
	 * Creates and initializes a new argument instance with a constant value.
	 * The argument's <i>type</i> will be the specific super type of the value, so
	 * if it is a {@code String} than the <i>type</i> will be {@code String.class}.
	 * The <i>alias</i> of the returned instance will be empty, the <i>name</i> property
	 * will have the value of {@code "Unnamed"}. 
	 * 
	 * @param value the constant argument
	 * @return the new service argument instance
	 */
	public static <T> ServiceArgument<T> createArgument(T value) {
		return createArgument("Unnamed", value);
	}
	
	/**
	 * Creates and initializes a new argument instance with a constant value.
	 * The argument's <i>type</i> will be the specific super type of the value, so
	 * if it is a {@code String} than the <i>type</i> will be {@code String.class}.
	 * The <i>alias</i> of the returned instance will be empty.
	 * 
	 * @param name the name of the argument instance
	 * @param value the constant argument
	 * 
	 * @return the new service argument instance
	 */
	public static <T> ServiceArgument<T> createArgument(String name, T value) {
		@SuppressWarnings("unchecked")
		ServiceArgument<T> argument = new ServiceArgument<T>((Class<T>)value.getClass(), value, true);
		argument.setName(name);
		return argument;
	}
	
	/**
	 * Creates and initializes a new argument instance with a constant value
	 * and the specified type.
	 * 
	 * The <i>alias</i> of the returned instance will be empty, the <i>name</i> property
	 * will have the value of {@code "Unnamed"}.
	 * 
	 * @param value the constant argument
	 * @param type the cast type
	 * 
	 * @return the new service argument instance
	 */
	public static <T> ServiceArgument<T> createArgumentAs(T value, Class<T> type) {
		return createArgumentAs("Unnamed", value, type);
	}
	
	/**
	 * Creates and initializes a new argument instance with a constant value
	 * and the specified type.
	 * 
	 * The <i>alias</i> of the returned instance will be empty.
	 * 
	 * @param name the name of the argument instance
	 * @param value the constant argument
	 * @param type the cast type
	 * 
	 * @return the new service argument instance
	 */
	public static <T> ServiceArgument<T> createArgumentAs(String name, T value, Class<T> type) {
		ServiceArgument<T> argument = new ServiceArgument<T>(type, value, true);
		argument.setName(name);
		return argument;
	}
	
	/**
	 * Type of the argument, the value will be cast to this.
	 */
	protected Class<T> type = null;
	
	/**
	 * The initial argument for the service this instance represents.
	 */
	protected T value = null;
	
	/**
	 * True if the argument value is static (constant).
	 */
	protected final boolean constant;
		
	/**
	 * Descriptive name of this argument 
	 */
	protected String name = "Unnamed";
	
	/**
	 * String representation of the argument which is displayed on the UI.
	 */
	protected String alias = null;

	protected ServiceArgument(Class<T> type, T value) {
		// An argument counts as constant only when a value is given; a null value makes it
		// non-constant.
		this(type, value, (value!=null));
	}
	
	protected ServiceArgument(Class<T> type, T value, boolean constant) {
		this.type = type;
		this.value = value;
		this.constant = constant;
	}
	
	public Class<T> getType() {
		return type;
	}

	public void setType(Class<T> argumentType) {
		this.type = argumentType;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
	
	/**
	 * An argument is valid once it has a type; a null value is still allowed.
	 */
	public boolean isValid() {
		return getType()!=null;
	}
	
	/**
	 * Returns the descriptive name of this argument, which is the 
	 * name that describes the purpose of this argument in the service.
	 * 
	 * @return the name of this argument
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of the argument, this will usually be displayed
	 * in the UI to symbolize the argument itself.
	 * 
	 * @param name the new name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the short representation text of this argument that
	 * will be displayed on the UI as an input parameter.
	 *  
	 * @return the alias of this argument
	 */
	public String getAlias() {
		return alias;
	}
	
	/**
	 * Sets the short label of this argument that
	 * will be displayed on the UI as an input parameter.
	 * 
	 * @param alias new non-null label
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(String.valueOf(getValue()));
		builder.append(" as ")
			.append(getType()==null?"null":getType().getName());
		return builder.toString();
	}
	
	/**
	 * Creates an argument with the specified type's value extracted from the parameter string
	 *  
	 * @param value the string representing a value as the type suggests
	 * @param argumentClass the type to cast to
	 * 
	 * @return the new ServiceArgument or {@code null} if the versus parameters are 
	 * incompatible
	 */
	public static ServiceArgument<?> createConstantFromString(String value, Class<?> argumentClass) {
		ServiceArgument<?> argument = null;
		// A null string or a class not listed below gives null rather than an argument.
		if (value!=null)  {
			if (String.class.equals(argumentClass)) {
				argument = ServiceArgument.createArgumentAs(value, String.class);
			}
			else if (Integer.class.equals(argumentClass)) {
				// An unparsable number silently becomes zero instead of failing; "abc" for Integer
				// gives an argument holding 0.
				Integer i = new Integer(0);
				try {
					i = Integer.valueOf(value);
				} catch (NumberFormatException ex) { }
				argument = ServiceArgument.createArgumentAs(i, Integer.class);
			}
			else if (Long.class.equals(argumentClass)) {
				Long l = new Long(0);
				try {
					l = Long.valueOf(value);
				} catch (NumberFormatException ex) { }
				argument = ServiceArgument.createArgumentAs(l, Long.class);
			}
			else if (Float.class.equals(argumentClass)) {
				Float f = new Float(0);
				try {
					f = Float.valueOf(value);
				} catch (NumberFormatException ex) { }
				argument = ServiceArgument.createArgumentAs(f, Float.class);
			}
			else if (Double.class.equals(argumentClass)) {
				Double d = new Double(0);
				try {
					d = Double.valueOf(value);
				} catch (NumberFormatException ex) { }
				argument = ServiceArgument.createArgumentAs(d, Double.class);
			}
			else if (Boolean.class.equals(argumentClass)) {
				// Boolean.valueOf never throws: only "true" in any letter case gives true, and
				// anything else gives false.
				argument = ServiceArgument.createArgumentAs(Boolean.valueOf(value), Boolean.class);
			}
		}
		return argument;
	}	
}
