/*
 * Finds, documents and runs calculator commands by reflection. A command is a public method of a
 * Calculator class that carries @Command, and the class's @Parameter fields become its settable
 * options. runCommand builds a fresh calculator for each molecule and sets the molecule. It then
 * applies the values stored by setParameter, followed by the command's fixed option defaults, and
 * invokes the method. The formatter turns the returned value into text. getAllCommands loads a
 * properties resource that maps command names to class names, once, into a static table;
 * getCommandGroups and the help text build on these lookups.
 */
package beldetia.calculator;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class CalculatorRunner {
	
	/**
	 * Classpath resource whose keys are command names and whose values are Calculator class names,
	 * read by getAllCommands.
	 */
	private static final String CALCULATORLISTPATH = "/beldetia/calculator/calculatorlist.properties";
	
	static public class CalculatorParameter {
		
		final Field property;
		Parameter annotation;
		/**
		 * Cached after the first lookup in setValue.
		 */
		Method setter;
		/**
		 * Stays null if the first constructor fails to create an instance.
		 */
		Calculator calculator;
	
		/**
		 * Creates a fresh calculator through the no-arg constructor, so getValue reports the
		 * field's initial value. Instantiation failures are only printed.
		 */
		protected CalculatorParameter(Field property, Class<? extends Calculator> calcClass) {
			this.property = property;
			annotation = this.property.getAnnotation(Parameter.class);
			try {
				calculator = calcClass.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Binds to an existing calculator, as used when setting values during a run.
		 */
		protected CalculatorParameter(Field property, Calculator calculator) {
			this.property = property;
			annotation = this.property.getAnnotation(Parameter.class);
			this.calculator = calculator;
		}
		
		/**
		 * Builds the optional "    -x " short form, a space, then "--name", followed by the
		 * description and " (default: v)" when the value's string is non-empty. For example, the
		 * help field gives "    -h  --help" with no default suffix. A null field value throws here
		 * because toString is called on it.
		 */
		protected String getHelpText(int indentCount) {
			StringBuilder shortName = new StringBuilder();
			if (getShortname().length() > 0) {
				shortName.append("    -").append(getShortname()).append(" ");
			}
			shortName.append(" ");
			StringBuffer fullName = new StringBuffer();
			fullName.append("--").append(getName());
			String description = getDescription();
			String defaultValue = getValue().toString();
			if (defaultValue.length() > 0) {
				defaultValue = " (default: " + defaultValue + ")";
			}
			shortName.append(fullName);
			StringBuilder text = new StringBuilder(description);
			text.append(defaultValue);
			return format(shortName, text, indentCount) + "\n";
		}
		
		/**
		 * Pads the header to the indent column and appends the text. It then wraps at 79
		 * characters, replacing the last space before each limit with a newline plus indent
		 * spaces. When no space lies past the indent, the break goes in at the limit itself.
		 */
		private static String format(StringBuilder header, StringBuilder text, int indent) {
			int lineLen = 79;
			header.append(" ");
			// A header already longer than the indent keeps just the single added space.
			while (header.length() < indent) {
				header.append(" ");
			}
			// Continuation prefix of indent spaces, so wrapped lines line up with the text column;
			// an indent of 25 gives 25 spaces.
			String spaces = " ";
			for (int i = 1; i < indent; i++) {
				spaces += " ";
			}
			header.append(text);
			
			int index = lineLen;
			while (index < header.length()) {
				// Only a space past the indent column is used, so the padding itself is never
				// split.
				int tmpind = header.lastIndexOf(" ", index);
				if (tmpind > indent) {
					index = tmpind;
					header.delete(index, index+1);
				}
				header.insert(index, "\n" + spaces);
				// The next limit is one full line past the newline just inserted, so each wrapped
				// line, including its indent, stays within 79 characters.
				index += lineLen + 1;
			}
			return header.toString();
		}
	
		public String getName() {
			return annotation.name();
		}
		
		public String getShortname() {
			return annotation.shortName();
		}
	
		/**
		 * Appends the list of choices after a two-space gap when there is a description; without
		 * one, only the choices are returned.
		 */
		private String getDescription() {
			String description = annotation.description();
			if (description.length() > 0) {
				String innerDescription = getInnerDescription("  ");
				return description + innerDescription;
			}
			return getInnerDescription("");
		}
	
		private String getInnerDescription(String indent) {
			Class c = property.getType();
			Field[] fields = c.getDeclaredFields();
			StringBuilder text = new StringBuilder();
			boolean empty = true; 
			for (int i = 0; i < fields.length; i++) {
				Parameter param = fields[i].getAnnotation(Parameter.class);
				if (param != null) {
					if (!empty) {
						text.append(" | ");
					}
					String name = param.name().length() == 0 ? fields[i].getName() : param.name();
					text.append(name);
					if (param.description().length() > 0) {
						text.append("(" + param.description() + ")");
					}
					empty = false;
				}
			}
			if (empty) {
				return "";
			} else {
				return indent + "[" + text.toString() + "]";
			}
		}
		
		/**
		 * Reads the field from the held calculator even if it is private. When access fails, it
		 * prints the error and returns null.
		 */
		private Object getValue() {
			property.setAccessible(true);
			try {
				return property.get(calculator);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Looks up "set" plus the capitalized parameter name, not the field name, with the field's
		 * exact type as the argument; the name "pH" gives setPH. If no setter is found, setter
		 * stays null and the invoke below throws.
		 */
		private void setValue(Object value) {
			if (setter == null) {
				String name = getName().substring(0, 1).toUpperCase() + getName().substring(1);
				try {
					setter = calculator.getClass().getMethod("set" + name, property.getType());
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			}
			try {
				// Primitive setter arguments accept the boxed values that convertFromString
				// produces.
				setter.invoke(calculator, value);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	
		@Override
		public String toString() {
			return getName() + " " + super.toString();
		}

		// looked up by name to print the help option
		@Parameter(name="help", shortName="h", description="this help message")
		static String help = "";
	}
	
	
	/**
	 * Option values from setParameter, keyed without leading dashes and reused for every molecule
	 * in runCommand.
	 */
	private HashMap<String, String> parameters = new HashMap<String, String>();
	/**
	 * Taken from the last calculator run; true until a run sets it.
	 */
	private boolean needHeader = true;
	
	/**
	 * Filled lazily by getAllCommands and shared by all runners.
	 */
	private static Hashtable<String, Class<? extends Calculator>> allCommands;
	
	/**
	 * Assembles, in order: class description, command, description, usage line, the help option,
	 * each option not fixed by this alias, and the example. The command must exist on the class,
	 * because getCommand's result is dereferenced directly.
	 */
	public static String getHelpText(Class<? extends Calculator> calcClass, String command) {
		int indent = 25;
		StringBuilder text = new StringBuilder();
		Command c = getCommand(calcClass, command).getAnnotation(Command.class);
		String description = getDescription(c, command);
		
		// A @Parameter on the class itself supplies a "description: " prefix; without one, no
		// prefix is added.
		Parameter cld = calcClass.getAnnotation(Parameter.class);
		String classDescription = cld == null ? "" : cld.description() + ": "; 
				
		text.append(classDescription).append(command).append("\n\n")
		.append(description).append("\n\n");
		
		// Finds the alias's position among the annotation's names, ignoring case, so that
		// options()[index] yields that alias's fixed options. It stays 0 when no name matches.
		int index = 0;
		for (int i = 0; i < c.name().length; i++) {
			if (c.name()[i].equalsIgnoreCase(command)) {
				index = i;
				break;
			}
		}
		
		text.append("Usage:\n" +
		"cxcalc [general options] [input files/strings] " + command + " [" + command + " options] [input files/strings]\n\n");
		text.append(command + " options: \n");
		Field[] allFields = getAllParameterField(calcClass, c, index);
		text.append(getHelpText(calcClass, indent));
		for (int i = 0; i < allFields.length; i++) {
			if (allFields[i].isAnnotationPresent(Parameter.class)) {
				// Each option gets a fresh calculator, so the default it shows is the field's
				// initial value.
				CalculatorParameter param = new CalculatorParameter(allFields[i], calcClass);
				text.append(param.getHelpText(indent));
			}
		}
		text.append("\nExample: cxcalc ").append(command)
			.append(" ")
			.append(c.example())
			.append("\n");
		return text.toString();
	}
	
	/**
	 * Help line for the shared help field; gives empty text if the field lookup fails.
	 */
	private static String getHelpText(Class<? extends Calculator> calcClass, int indentCount) {
		try {
			CalculatorParameter helpParam = new CalculatorParameter(CalculatorParameter.class.getDeclaredField("help"), calcClass);
			return helpParam.getHelpText(indentCount);
		} catch (SecurityException e) {
		} catch (NoSuchFieldException e) {
		}
		return "";
	}
	
	/**
	 * Returns the description at the alias's index. If the description array is shorter, or the
	 * name is not found, it falls back to the first entry, so at least one description is
	 * required. With names {a, b} and descriptions {X}, "b" gives X.
	 */
	private static String getDescription(Command cmd, String name) {
		for (int i = 0; i < cmd.name().length; i++) {
			if (cmd.name()[i].equalsIgnoreCase(name)) {
				if (cmd.description().length > i) {
					return cmd.description()[i];
				}
				return cmd.description()[0];
			}
		}
		return cmd.description()[0];
	}

	/**
	 * Applies the same filtering as the help text: one CalculatorParameter per annotated field
	 * that the matched alias's options do not fix.
	 */
	public static CalculatorParameter[] getAllParameter(Class<? extends Calculator> calcClass, String command) {
		
		Command cmd = getCommand(calcClass, command).getAnnotation(Command.class);
		
		int index = 0;
		for (int i = 0; i < cmd.name().length; i++) {
			if (cmd.name()[i].equalsIgnoreCase(command)) {
				index = i;
				break;
			}
		}
		Field[] paramFields = getAllParameterField(calcClass, cmd, index);
		CalculatorParameter[] params = new CalculatorParameter[paramFields.length];
		for (int i = 0; i < paramFields.length; i++) {
			params[i] = new CalculatorParameter(paramFields[i], calcClass);
		}
		return params;
	}
	
	private static Field[] getAllParameterField(Class<? extends Calculator> calcClass, Command command, int index) {
		Field[] allFields = calcClass.getDeclaredFields();
		List<Field> relevants = new ArrayList<Field>();
		Collection<String> fixParameterNames = getParamNames(command.options()[index]);
		for (int i = 0; i < allFields.length; i++) {
			Parameter param = allFields[i].getAnnotation(Parameter.class);
			if (param != null) {
				if (!fixParameterNames.contains(param.name()) && !fixParameterNames.contains(param.shortName())) {
					relevants.add(allFields[i]);
				}
			}
		}
		return relevants.toArray(new Field[0]);
	}
	
	/**
	 * Collects the keys of a space-separated "key=value" list, so "a=1 b=2" gives {a, b}. Empty
	 * pieces from repeated spaces are skipped, but a piece without "=" makes substring throw,
	 * since indexOf returns -1.
	 */
	private static Collection<String> getParamNames(String optionString) { 
		Collection<String> optionNames = new HashSet<String>();
		String[] options = optionString.split(" ");
		for (int i = 0; i < options.length; i++) {
			if (options[i].length() > 0) {
				optionNames.add(options[i].substring(0, options[i].indexOf('=')));
			}
		}
		return optionNames;
	}
	
	
	/**
	 * Strips up to two leading dashes, so "--name", "-name" and "name" store the same key. A
	 * repeated key replaces the earlier value.
	 */
	public void setParameter(String key, String value) {
		for (int i = 0; i < 2; i++) {
			if (key.startsWith("-")) {
				key = key.substring(1);
			}
		}
		parameters.put(key, value);
	}
	
	/**
	 * Produces one formatted result per molecule. Any failure to instantiate, find the command or
	 * invoke it returns null for the whole batch rather than partial results. No molecules gives
	 * an empty array.
	 */
	public String[] runCommand(String command, Class<? extends Calculator> calcClass, Molecule... molecule) {
		int i = 0;
		String[] result = new String[molecule.length];
		while (i < result.length) {
			Calculator c = null;
			try {
				c = calcClass.newInstance();
			} catch (InstantiationException e1) {
				e1.printStackTrace();
				return null;
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				return null;
			}
			c.setMolecule(molecule[i]);
			Method method = getCommand(calcClass, command);
			// The method is looked up again for each molecule; an unknown command returns null.
			if (method == null) return null;
			setParameters(c, method.getAnnotation(Command.class), command);
				try {
					// A null return from the command leaves a null entry, since the formatter maps
					// null to null.
					result[i] = c.getFormatter().convert(method.invoke(c));
					// Overwritten for each molecule, so the flag reflects the last calculator run.
					needHeader = c.needHeader();
					// Advances only on success, and every failure path returns, so no molecule is
					// run twice.
					i++;
				} catch (IllegalArgumentException e) {
					return null;
				} catch (IllegalAccessException e) {
					return null;
				} catch (InvocationTargetException e) {
					return null;
				}
		}
		return result;
	}
	
	public boolean needHeader() {
		return needHeader;
	}
	
	/**
	 * User values are applied first and the command's fixed defaults second, so a fixed option
	 * wins over a user value for the same field.
	 */
	private void setParameters(Calculator c, Command command, String command2) {
		HashMap<String, String> defaults = storeDefaultParameters(command, command2);
		Field[] allFields = c.getClass().getDeclaredFields();
		setParamValues(parameters, allFields, c);
		setParamValues(defaults, allFields, c);
	}
	
	/**
	 * For each annotated field, it looks up a value by full name, then by short name. It converts
	 * that string to the field's type and sets it through the setter.
	 */
	private void setParamValues(HashMap<String, String> parameters, Field[] fieldList, Calculator calculator) {
		 
		for (int i = 0; i < fieldList.length; i++) {
			Parameter annotation = fieldList[i].getAnnotation(Parameter.class);
			String name = null;
			if (annotation != null) {
				// The assignments inside the condition leave name holding whichever key matched,
				// with the full name tried first.
				if (parameters.containsKey(name = annotation.name()) || parameters.containsKey(name = annotation.shortName())) {
					CalculatorParameter param = new CalculatorParameter(fieldList[i], calculator);
					param.setValue(convertFromString(parameters.get(name), fieldList[i].getType()));
				}
			}
		}
	}
	
	/**
	 * Maps the "key=value" pairs of the matching alias's options. "mode=fast n=3" gives mode to
	 * fast and n to 3. Splitting at the first "=" keeps any later "=" in the value, and pieces
	 * without "=" are ignored.
	 */
	private HashMap<String, String> storeDefaultParameters(Command command, String cmd) {
		HashMap<String, String> defaults = new HashMap<String, String>();
		for (int i = 0; i < command.name().length; i++) {
			if (command.name()[i].equalsIgnoreCase(cmd)) {
				String[] optionList = command.options()[i].split(" ");
				for (int j = 0; j < optionList.length; j++) {
					String[] option = optionList[j].split("=", 2);
					if (option.length > 1) {
						defaults.put(option[0], option[1]);
					}
				}
				break;
			}
		}
		return defaults;
	}

	private static Method getCommand(Class<? extends Calculator> calcClass, String commandName) {
		Method[] allMethods = calcClass.getMethods();
		for (int i = 0; i < allMethods.length; i++) {
			Command command = allMethods[i].getAnnotation(Command.class);
			if (command != null) {
				if (contains(command.name(), commandName)) {
					return allMethods[i];
				}
			}
		}
		return null;
	}
	
	/**
	 * Case-insensitive membership test in which a null array or name counts as absent.
	 */
	private static boolean contains(String[] list, String node) {
		if (list == null || node == null) return false;
		for (int i = 0; i < list.length; i++) {
			if (node.equalsIgnoreCase(list[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Converts an option string to the field's type. Strings are returned as they are, and numbers
	 * are parsed with 0 on bad input. Booleans are true only for "true" in any case. Molecules are
	 * imported from the string, with an empty molecule on a format error. Enums match by annotated
	 * name, then by constant name. Null input or an unlisted type gives null.
	 */
	private Object convertFromString(String value, Class<?> type) {
		if (value != null) {
			if (String.class.equals(type)) {
				return value;
			} else if (Integer.class.equals(type) || type.equals(int.class)) {
				// Unparsable text such as "abc" falls back to 0 instead of failing.
				Integer i = new Integer(0);
				try {
					i = Integer.valueOf(value);
				} catch (NumberFormatException ex) {}
				return i;
			}
			else if (Long.class.equals(type) || type.equals(long.class)) {
				Long l = new Long(0);
				try {
					l = Long.valueOf(value);
				} catch (NumberFormatException ex) {}
				return l;
			} else if (Float.class.equals(type) || type.equals(float.class)) {
				Float f = new Float(0.0f);
				try {
					f = Float.valueOf(value);
				} catch (NumberFormatException ex) {}
				return f;
			} else if (Double.class.equals(type) || type.equals(double.class)) {
				Double d = new Double(0.0);
				try {
					d = Double.valueOf(value);
				} catch (NumberFormatException ex) {}
				return d;
			} else if (Boolean.class.equals(type) || type.equals(boolean.class)) {
				return Boolean.valueOf(value);
			} else if (Molecule.class.equals(type)) {
				try {
					return MolImporter.importMol(value);
				} catch (MolFormatException e) {
					return new Molecule();
				}
			} else if (type.isEnum()) {
				// Enum constants are static fields, so get ignores its argument; only constants
				// carrying @Parameter are compared here.
				Field[] allFields = type.getDeclaredFields();
				for (int i = 0; i < allFields.length; i++) {
					Parameter param = allFields[i].getAnnotation(Parameter.class);
					if (param != null) {
						if (param.name().equalsIgnoreCase(value)) {
							try {
								return allFields[i].get(type);
							} catch (IllegalArgumentException e) {
								break;
							} catch (IllegalAccessException e) {
								break;
							}
						}
					}
				}
				// Next it matches the constant's toString, ignoring case; no match gives null.
				Object[] constants = type.getEnumConstants();
				for (int i = 0; i < constants.length; i++) {
					if (constants[i].toString().equalsIgnoreCase(value)) {
						return constants[i];
					}
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Builds the command table on the first call, and later calls return the cached table. Because
	 * allCommands is assigned before loading, a missing or unreadable resource leaves an empty
	 * table that stays cached. Class names that fail to load are skipped without notice.
	 */
	public static Hashtable<String,Class<? extends Calculator>> getAllCommands() {
		if (allCommands == null) {
			allCommands = new Hashtable<String, Class<? extends Calculator>>();
			
			Properties properties = new Properties();
			InputStream in = CalculatorRunner.class.getResourceAsStream(CALCULATORLISTPATH);
			if (in == null) {
				return allCommands;
			}
			try {
				properties.load(in);
			} catch (FileNotFoundException e) {
				return allCommands;
			} catch (IOException e) {
				return allCommands;
			}
			
			Set<Object> commands = properties.keySet();
			for (Object cmd : commands) {
				try {
					Class<? extends Calculator> calcType = (Class<? extends Calculator>) Class.forName((String)properties.get(cmd));
					allCommands.put((String) cmd, calcType);
				} catch (ClassNotFoundException e) {
				}
			}
		}
		return allCommands;
	}
	
	/**
	 * Groups command names under their annotation's group name. Each entry adds all aliases of the
	 * command's method unless the group's list already holds every one of them, so two keys naming
	 * the same method add its aliases once.
	 */
	public static Hashtable<String, List<String>> getCommandGroups() {
		Hashtable<String, List<String>> commandGroups = new Hashtable<String, List<String>>();
		Hashtable<String, Class<? extends Calculator>> commands = getAllCommands();
		for (String cmd : commands.keySet()) {
			// Every listed key must resolve to a command method on its class, because the result
			// is dereferenced directly.
			Command annotation = getCommand(commands.get(cmd), cmd).getAnnotation(Command.class);
			List<String> names = Arrays.asList(annotation.name());
			List<String> alreadyAdded = commandGroups.get(annotation.group().toString());
			if (alreadyAdded == null) {
				ArrayList<String> nameList = new ArrayList<String>();
				nameList.addAll(names);
				commandGroups.put(annotation.group().toString(), nameList);
			} else {
				if (!alreadyAdded.containsAll(names)) {
					alreadyAdded.addAll(names);
				}
			}
		}
		return commandGroups;
	}
}
