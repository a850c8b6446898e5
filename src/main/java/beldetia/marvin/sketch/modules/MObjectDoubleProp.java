package beldetia.marvin.sketch.modules;

/**
 * Represents a setting in Marvin Swing components (floating point). jMSketch
 * is such a component. Some values (radius of a sketch object) cannot
 * be valid. So a policy is defined for the associated values.
 */
public class MObjectDoubleProp
    {   /** No restrictions */
        /**
         * Policy constants checked by setValue against the parsed number.
         */
        public static final int REAL = 0;

        /** Only x for x>=0 is allowed */
        public static final int NONNEGATIVE = 1;

        /** Only x for x>0 is allowed */
        public static final int POSITIVE = 2;

        private String actionCommand;
        private int meditCommand;
        private Double value;
        /**
         * defaultValue stands for the value while value is null; defaultValueToSet is only
         * returned to callers.
         */
        private double defaultValue, defaultValueToSet;
        private int allowedValues;
        private boolean valueSet;

    /**
     * Constructs an empty info object
     *
     * @param cmd  action command for the language dependent popup menu
     * @param medcmd command number defined in MolEditor
     * @param v an associated Double object
     * @param defv default value
     * @param defv2set default value to set to an empty Double object
     * @param allowed policy of allowed values, see {@link #REAL},
     * {@link #NONNEGATIVE}, {@link #POSITIVE}
     */
    public MObjectDoubleProp(String cmd, int medcmd, Double v,
        double defv, double defv2set, int allowed)
        {   actionCommand = cmd;
            meditCommand = medcmd;
            value = v;
            defaultValue = defv;
            defaultValueToSet = defv2set;
            allowedValues = allowed;
            valueSet = false;
        }
    /** Returns the menu item command of this setting that is managed by language
     * dependent menu items */
    public String getActionCommand() { return actionCommand; }

    /** Returns the associated menu item command (see MolEditor)
     */
    public int getMolEditorCommand() { return meditCommand; }

    /** Returns the default value */
    public double getDefaultValue() { return defaultValue; }

    /** Returns the associated value */
    public Double getValue() { return value; }

    /** Returns whether the object has an explicitly set value */
    public boolean isSet() { return valueSet; }

    /** Returns the default value to set the associated value of this object.
     */
    public double getDefaultValueToSet() { return defaultValueToSet; }

    /** Sets the value of this object to a default value.
     * @see #getDefaultValueToSet()
     */
    public void setDefault() { value = null; valueSet = true; }

    /** Sets the value of this object.
     *
     * @param s string representation of a number fulfilling the policy for
     * allowed values.
     * @exception IllegalArgumentException if the passed string is not a
     * valid value.
     */
    public void setValue(String s) throws IllegalArgumentException
        {   double v;
            // A null string raises NullPointerException here, which is not turned into
            // IllegalArgumentException.
            try { v = Double.valueOf(s).doubleValue(); }
            catch (NumberFormatException ex)
            {   throw new IllegalArgumentException("\"" + s +
                    "\" is not a real number");
            }
            if (allowedValues == NONNEGATIVE && v < 0)
                throw new IllegalArgumentException("\"" + s +
                    "\" is not a nonnegative number");
            if (allowedValues == POSITIVE && v <= 0)
                throw new IllegalArgumentException("\"" + s +
                    "\" is not a positive number");
            // The value is stored and marked set only when it differs from the current one, with
            // null counting as defaultValue. E.g. default 1.5 and value null: "1.5" changes
            // nothing, "2" stores 2.0. valueSet is never cleared once true.
            if ((value==null && v!=defaultValue)
                || (value!=null && value.doubleValue()!=v))
            {   valueSet = true;
                value = new Double(v);
            }
        }

    }
