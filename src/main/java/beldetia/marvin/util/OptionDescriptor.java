package beldetia.marvin.util;

/**
 * Describes one command-line option: its value type, its inverse option, and the options it
 * disables, enables or deselects when chosen.
 */
public class OptionDescriptor {
	
	public static final int BOOL = 0;
	public static final int NONNEGATIVE_REAL = 1;
	
	private String theName;
	private String theInvName;
	private int theType;
	private String theDescription;
	private String[] optionsToDisable;
	private String[] optionsToEnable;
	private String[] optionsToDeselect;
	
	public OptionDescriptor(final String name, final String invname, final int type, final String desc,
			final String[] disable, final String[] enable, final String[] deselect) {
		super();
		theName = name;
		theInvName = invname;
		theType = type;
		theDescription = desc;
		// The caller's array is copied, so later changes to it do not affect this descriptor. A
		// null array becomes an empty one, so the getters never return null.
		if (disable != null) {
			final int n = disable.length;
			final String[] opts = new String[n];
			System.arraycopy(disable, 0, opts, 0, n);
			optionsToDisable = opts;
		} else {
			optionsToDisable = new String[0];
		}
		if (enable != null) {
			final int n = enable.length;
			final String[] opts = new String[n];
			System.arraycopy(enable, 0, opts, 0, n);
			optionsToEnable = opts;
		} else {
			optionsToEnable = new String[0];
		}
		if (deselect != null) {
			final int n = deselect.length;
			final String[] opts = new String[n];
			System.arraycopy(deselect, 0, opts, 0, n);
			optionsToDeselect = opts;
		} else {
			optionsToDeselect = new String[0];
		}
	}
	
	/**
	 * The name of this command. It is usually the same as the command line option.
	 * 
	 */
	public String getName() {
		return theName;
	}
	
	/**
	 * Name of the option that disables this option. If it is <code>null</code>, this option might be disabled
	 * only by other options.
	 */
	public String getInverseName() {
		return theInvName;
	}
	
	/**
	 * Tells if the command represented by this option is selected by default.
	 */
	public boolean isDefaultSelected() {
		// An option counts as selected by default exactly when it has an inverse name.
		return theInvName != null;
	}
	
	/**
	 * What type of value requires this option (BOOL, NONNEGATIVE_REAL, etc).
	 */
	public int getType() {
		return theType;
	}
	
	/**
	 * What the option is about.
	 */
	public String getDescription() {
		return theDescription;
	}
	
	/**
	 * An array of (valid) options to be disabled if this option is enabled. May be empty but never <code>null</code>.
	 */
	public String[] getOptionsToDisable() {
		// Returns a copy, so callers cannot change the stored list.
		final int n = optionsToDisable.length;
		final String[] opts = new String[n];
		System.arraycopy(optionsToDisable, 0, opts, 0, n);
		return opts;
	}
	
	/**
	 * An array of (valid) options to be enabled if this option is enabled. May be empty but never <code>null</code>.
	 */
	public String[] getOptionsToEnable() {
		final int n = optionsToEnable.length;
		final String[] opts = new String[n];
		System.arraycopy(optionsToEnable, 0, opts, 0, n);
		return opts;
	}
	
	/**
	 * An array of (valid) options to be deselected if this option is selected. May be empty but never <code>null</code>.
	 */
	public String[] getOptionsToDeselect() {
		final int n = optionsToDeselect.length;
		final String[] opts = new String[n];
		System.arraycopy(optionsToDeselect, 0, opts, 0, n);
		return opts;
	}
	
	
	/**
	 * Matching ignores case, so "bool" gives BOOL. Any other string throws
	 * IllegalArgumentException, and a null s throws NullPointerException.
	 */
	public static int parseType(final String s) {
		if (s.equalsIgnoreCase("BOOL")) {
			return BOOL;
		}
		if (s.equalsIgnoreCase("NONNEGATIVE_REAL")) {
			return NONNEGATIVE_REAL;
		}
		throw new IllegalArgumentException("Unknown option type \"" + s + "\"");
	}	
	
	@Override
	public String toString() {
		// The package prefix is stripped from Object.toString, giving e.g.
		// "OptionDescriptor@1b6d3586[name/inv]".
		final String s = super.toString();
		final int i = s.lastIndexOf('.');
		StringBuffer sb = new StringBuffer((i >= 0) ? s.substring(i+1) : s);
		sb.append('[');
		sb.append(getName());
		if (theInvName != null) {
			sb.append("/");
			sb.append(theInvName);
		}
		sb.append(']');
		return sb.toString();
	}
	
}
