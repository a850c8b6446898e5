package beldetia.marvin.common;

import beldetia.common.util.ColorParser;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

/**
 * A UserSettings object contains persistent user preferences,
 * that are saved in a *.properties file.
 * Note: a single user may share multiple UserSettings objects
 * based on the same *.properties file.
 * The properties values can also be set without using
 * properties files.
 * The current properties with values are also returned
 * by the getPropertyMap() method. Some of the default property
 * values are defined in the
 * UserSettings_defaultProps.properties resource file in accordance
 * with the default sketcher and viewer behaviour of Marvin.
 */
public class UserSettings {
    public static final String PROPERTY_TYPE_TRANSIENT = "transient";

    public static final String PROPERTY_TYPE_PERSISTENT = "persistent";

    public static final String PROPERTY_TYPE_DEFAULT = "default";

    public static final String PROPERTY_TYPE_ALL = "all";

    public static final int MAX_RECENT_FILE_LIST_SIZE = 50;

    public static final int MIN_RECENT_FILE_LIST_SIZE = 1;


    public static final String MARVIN_CONFIG_DEFAULT_PATH = "marvin.properties";

    /**
     * Keys in this set are removed whenever settings are loaded or saved, so their values only
     * live for the running session.
     */
    private static Collection<String> TRANSIENT_IDS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(new String[] {
                "customizationEnabled",
                "serializedMenuconfig",
                "menuconfig",
                "shortcuts",
                "lazyMenus",
                "transferSelection", "confirmTransfer", "transferButtonVisible",
                "useComponentActions",
                "imageScale", "setColorScheme", "customizationDirectory",
                "viewonly",
                "moreEnabled",
                "menubar", "noAntialias",
                "atomMappingVisible",
                "atomNumbersVisible", "atomPropertiesVisible", "valencePropertyVisible",
                "lonePairsVisible", "noAtomSymbols3D", "dimension",
                "isSketcher", "maxScale",
                "buttonmenubar",
                "toolbarFloatable",
                "ligandErrorVisible",
                "defaultTool",
                "symbols"
            })));

    private PropertyChangeSupport propChangeSup = new PropertyChangeSupport(this);

    private int ownerCount = 0;

    private String configFileName = MARVIN_CONFIG_DEFAULT_PATH;

    private long timeStamp;

    private Properties persistentProperties;

    private Properties transientProperties;

    private static Properties defaultProperties = loadDefaults();

    private static ResourceBundle resources =
        ResourceBundle.getBundle(UserSettings.class.getName(), Locale.getDefault());

    @Deprecated
    public static final double DEFAULT_SKETCH_ARROW_HEAD_LENGTH = 0.8;

    @Deprecated
    public static final double DEFAULT_SKETCH_ARROW_HEAD_WIDTH = 0.5;

    @Deprecated
    public static final int MYTEMPLATES_GROUP_INDEX = 128;

    @Deprecated
    public static final String CLEAN_H_OPTION = "cleanHOption";

    @Deprecated
    public static final int MAX_VIEW_RECENT_FILE_LIST_SIZE = 10;

    @Deprecated
    public static final int MIN_VIEW_RECENT_FILE_LIST_SIZE = 1;

    @Deprecated
    public static final int DEFAULT_VIEW_RECENT_FILE_LIST_SIZE = 4;

    @Deprecated
    public static final int MAX_SKETCH_RECENT_FILE_LIST_SIZE = 10;

    @Deprecated
    public static final int MIN_SKETCH_RECENT_FILE_LIST_SIZE = 1;

    @Deprecated
    public static final int DEFAULT_SKETCH_RECENT_FILE_LIST_SIZE = 4;

    @Deprecated
    public static final boolean DEFAULT_LONE_PAIR_AUTOCALC = true;

    @Deprecated
    public static final boolean DEFAULT_BOND_IN_HAND = true;

    /**
     * The lookup order is the message for "key.val", then the message for the plain key, then the
     * key itself, so a non-null result is always returned.
     */
    public static String getDescription(final String key, final String val) {
        String s = null;
        if (val != null) {
            try {
                s = resources.getString(key + "." + val);
            } catch (MissingResourceException ex) {
                // no related message
            }
        }

        if (s == null) {
            try {
                s = resources.getString(key);
            } catch (MissingResourceException ex) {
                // no related message
            }
        }
        return s != null ? s : key;
    }


    /**
     * Creates a UserSettings object using default properties
     * and possibly the simple properties stored in Marvin.properties file.
     * In some cases (applet,untrusted) the value of the created
     *  object's persistent properties will be the default properties only
     *  (in the event of an IOException at reading the system properties,
     *  the default properties become effective as well).
     */
    public UserSettings() {
        this(MARVIN_CONFIG_DEFAULT_PATH);
    }

    /**
     * Creates a UserSettings object from the file specified by the given
     * configuration file name, or simply by using default properties,
     * if no configuration file is available.
     *
     * @param configFileName name of the configuration file; must not be {@code null}
     */
    public UserSettings(final String configFileName) {
        InputStream is = null;
        try {
            is = loadProperties(configFileName);
            loadFromStream(is);
        } finally {
            close(is);
        }
    }

    UserSettings(final InputStream input) {
        loadFromStream(input);
    }


    private void loadFromStream(final InputStream inputStream) {
        final Properties props = loadProperties(inputStream);
        // Keys in TRANSIENT_IDS are stripped from anything read from a file, so they never become
        // persistent by being loaded.
        removeTransientProperties(props);
        init(props);
    }

    /**
     * A null stream, or a read that fails on I/O or security grounds, yields null, and init then
     * uses the defaults alone.
     */
    private static Properties loadProperties(final InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            final Properties result = new Properties();
            result.load(inputStream);
            return result;
        } catch (IOException ex) {
            return null;
        } catch (SecurityException ex) { // applet or untrusted
            return null;
        }
    }

    /**
     * In applet or untrusted mode the file is never touched, and configFileName and timeStamp keep
     * their initial values.
     */
    private InputStream loadProperties(final String fileName) {
        if (Environment.APPLET || Environment.UNTRUSTED) {
            return null;
        }

        configFileName = fileName;
        // The modification time is recorded before opening the file, which gives
        // getPropertiesDescriptionChangedByOtherApp its reference point.
        timeStamp = DotfileUtil.lastModified(fileName);

        try {
            return DotfileUtil.open(fileName);
        } catch (IOException ex) {
            //Marvin alone should run as well
        } catch (SecurityException ex) {
            //Marvin should run even without a configuration file
        }
        return null;
    }


    private static void removeTransientProperties(final Properties props) {
        if (props == null) {
            return;
        }
        for (String id : TRANSIENT_IDS) {
            props.remove(id);
        }
    }


    /**
     * Creates a new UserSettings object as a copy of the given UserSettings
     * object.
     */
    public UserSettings(final UserSettings settings) {
        // copy all persistent and transient properties
        configFileName = settings.configFileName;
        timeStamp = settings.timeStamp;
        // Builds fresh empty layers on top of the shared defaults, then copies in the source
        // values, so the two objects do not share Properties instances.
        init(null);
        persistentProperties.putAll(settings.persistentProperties);
        transientProperties.putAll(settings.transientProperties);
    }

    /**
     * Returns all the properties of the UserSettings with keys.
     * The property list is assembled from the default properties
     * (UserSettings_defaultProps.properties), from the persistent properties
     * (from the config file defined at construction),
     * and from the transient properties (properties set by
     * {@link #setProperty(String, String, boolean)}).
     * The returned Map indicates the effective property value.
     * Note that this method creates a new Map at each call.
     * @return a Map containing all of the properties
     * of the UserSettings.
     */
    public Map<String, String> getPropertyMap() {
        return getPropertyMap(PROPERTY_TYPE_ALL);
    }

    /**
     * Returns different type of properties of the UserSettings with keys.
     * Could be default, persistent, transient or all of them as given in the
     * argument.
     * Note that this method creates a new Map at each call.
     * @return  a Map containing different type of properties
     *          of the UserSettings.
     */
    public Map<String, String> getPropertyMap(final String type) {
        // The layers are added in the order default, persistent, transient, so a later layer
        // overwrites an earlier one for the same key. Default keys are resolved through
        // getProperty and therefore already show overrides. An unknown type string yields an empty
        // map, and a null type throws.
        final Map<String, String> map = new HashMap<String, String>();
        if (type.equals(PROPERTY_TYPE_DEFAULT) || type.equals(PROPERTY_TYPE_ALL)) {
            for (Object s : defaultProperties.keySet()) {
                map.put(s.toString(), getProperty(s.toString()));
            }
        }
        if (type.equals(PROPERTY_TYPE_PERSISTENT) || type.equals(PROPERTY_TYPE_ALL)) {
            for (Object s : persistentProperties.keySet()) {
                map.put(s.toString(), persistentProperties.getProperty(s.toString()));
            }
        }
        if (type.equals(PROPERTY_TYPE_TRANSIENT) || type.equals(PROPERTY_TYPE_ALL)) {
            for (Object s : transientProperties.keySet()) {
                map.put(s.toString(), transientProperties.getProperty(s.toString()));
            }
        }
        return map;
    }


    /**
     * Saves the persistent properties of the UserSettings to the default
     * configuration file.
     * @param comment specifies a comment to be saved
     * in the configuration file along with the properties.
     */
    public void save(final String comment) throws IOException {
        save(configFileName, comment);
    }

    /**
     * Saves the persistent properties of the UserSettings to the file
     * named by the given argument {@code fileName}.
     * @param fileName the file name.
     * @param comment specifies a comment to be saved
     * in the configuration file along with the properties.
     */
    public void save(final String fileName, final String comment) throws IOException {
        saveImpl(fileName, comment);
    }


    private void saveImpl(final String fileName, final String comment) throws IOException {
        // Transient-only keys are stripped again before writing, so even a key that was put into
        // the persistent set directly is never saved.
        removeTransientProperties(persistentProperties);

        // The stream is only closed after a successful store. If store throws, the stream stays
        // open.
        final OutputStream os = DotfileUtil.create(fileName);
        persistentProperties.store(os, comment);
        os.close();
    }


    /**
     *Checks if another Marvin application after opening a UserSettings
     *object has modified the persistent properties belonging to it
     *or not. If another Marvin application changes the relevant
     *persistent properties of this UserSettings, then the returned
     *vector contains their descriptions.
     */
    public Vector<String> getPropertiesDescriptionChangedByOtherApp() {
        final Vector<String> retval = new Vector<String>();
        final UserSettings settings = new UserSettings(configFileName);
        // The configuration file is compared only when its modification time is later than the one
        // recorded when this object loaded it. The copy constructor copies the recorded time as
        // well.
        if (settings.timeStamp > timeStamp) {
            for (Object s : settings.persistentProperties.keySet()) {
                final String propInFile = settings.getProperty(s.toString());
                final String propInThis = getProperty(s.toString());
                // Only keys present in the file's persistent set are compared, so a key that was
                // removed from the file is not reported. The description is looked up with this
                // object's value, not the value in the file.
                if (propInThis == null || !propInFile.equals(propInThis)) {
                    retval.add(getDescription(s.toString(), propInThis));
                }
            }
        }
        return retval;
    }


    /**
     * Registers the listener as an owner of the properties and increments
     * the owner count.
     * Note: a listener object must not be added more than once.
     */
    public synchronized void addOwner(final PropertyChangeListener o) {
        // The owner count and the listener registration change together. Adding the same listener
        // twice counts it twice.
        ownerCount++;
        propChangeSup.addPropertyChangeListener(o);
    }


    /**
     * Removes the listener from the owners of the properties and decrements
     * the owner count.
     */
    public synchronized void removeOwner(final PropertyChangeListener o) {
        ownerCount--;
        propChangeSup.removePropertyChangeListener(o);
    }

    /**
     * Returns how many owners are registered.
     * Note: the real number of the owners is equal with the return value if
     * and only if addOwner and removeOwner are used properly.
     */
    public synchronized int getOwnerCount() {
        return ownerCount;
    }

    /**
     * Adds the specified property change listener.
     */
    public void addPropertyChangeListener(final PropertyChangeListener l) {
        propChangeSup.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(final PropertyChangeListener l) {
        propChangeSup.removePropertyChangeListener(l);
    }

    /**
     * Returns the default (shipped) value of the given property.
     * @param key the name of the persistent property.
     * @return the initial value of the property expressed as a string.
     */
    public String getDefaultProperty(final String key) {
        return defaultProperties.getProperty(key);
    }

    /**
     * Returns the value of the persistent or temporary (transient) property
     * given by the argument {@code key}. The method returns with {@code null} if no
     * value is found for the property.
     * @param key the name of the property.
     * @return the effective value of the property expressed as a string.
     */
    public String getProperty(final String key) {
        String s = null;
        // Persistent values, which include the shipped defaults through the chained Properties,
        // take precedence over transient ones. A transient value is only visible for keys that
        // have neither a persistent nor a default value.
        if ((s = persistentProperties.getProperty(key)) != null) {
            return s;
        }
        return transientProperties.getProperty(key);
    }

    /**
     * Sets the value of the property by the argument {@code key} to the given value.
     * The property will be saved as persistent (via {@link #save(String)}).
     * @param key the name of the property.
     * @param value the value of the property expressed as a string.
     */
    public void setProperty(final String key, final String value) {
        setProperty(key, value, true);
    }

    /**
     * Sets the value of the property by the argument {@code key} to the given value.
     * If {@code isPersistent} is false, the property is stored as temporary
     * unless it already has a persistent value. Persistent properties are
     * saved via {@link #save(String)}.
     * @param key the name of the property.
     * @param value the value of the property expressed as a string.
     * @param isPersistent if the property has to be saved as persistent.
     */
    public void setProperty(final String key, final String value, final boolean isPersistent) {
        // The old value is read before storing so that listeners receive the correct before and
        // after pair. PropertyChangeSupport fires no event when the two are equal.
        final String oldValue = getProperty(key);
        storeProperty(key, value, isPersistent);

        propChangeSup.firePropertyChange(key, oldValue, value);
    }

    /**
     * The method returns with the value of the property of the argument
     * {@code key} if its value is {@code true}.
     * @param key the name of the property.
     * @return the value of the property.
     */
    private boolean getBoolProperty(final String key) {
        // A missing key reads as false, because parseBoolean treats null as false.
        return Boolean.parseBoolean(getProperty(key));
    }

    private Font getFontProperty(final String key) {
        // A null property gives Font's default family name.
        return new Font(getProperty(key), Font.PLAIN, 12);
    }

    private void setProperty(final String key, final Font value) {
        final Font oldValue = getFontProperty(key);
        storeProperty(key, value.getFontName(), true);
        propChangeSup.firePropertyChange(key, oldValue, value);
    }

    private double getDoubleProperty(final String key) {
        // A missing key makes parseDouble throw. The numeric getters depend on the defaults
        // resource defining the key.
        return Double.parseDouble(getProperty(key));
    }

    private void setProperty(final String key, final double value) {
        // A missing key gives a null old value in the change event instead of throwing.
        final Double oldValue = getProperty(key) != null ?
            Double.valueOf(getProperty(key)) : null;
        storeProperty(key, Double.toString(value), true);
        propChangeSup.firePropertyChange(key, oldValue, Double.valueOf(value));
    }

    private int getIntProperty(final String key) {
        // A missing or non-numeric value throws NumberFormatException, which also affects
        // getRecentFileListSize.
        return Integer.parseInt(getProperty(key));
    }

    private void setProperty(final String key, final int value) {
        final Integer oldValue = getProperty(key) != null ?
            Integer.valueOf(getIntProperty(key)) : null;
        storeProperty(key, Integer.toString(value), true);
        propChangeSup.firePropertyChange(key, oldValue, Integer.valueOf(value));
    }

    private void setProperty(final String key, final Color value) {
        setProperty(key, value, true);
    }

    private void setProperty(final String key, final Color value, final boolean isPersistent) {
        final Color oldValue = getColorProperty(key);
        storeProperty(key, ColorParser.toString(value), isPersistent);
        propChangeSup.firePropertyChange(key, oldValue, value);
    }

    private Color getColorProperty(final String key) {
        return ColorParser.parseColor(getProperty(key));
    }


    private void setProperty(final String key, final boolean value) {
        final boolean oldValue = getBoolProperty(key);
        storeProperty(key, Boolean.toString(value), true);
        propChangeSup.firePropertyChange(key, oldValue, value);
    }


    /**
     * A key that already has a persistent value stays persistent even when a transient store is
     * asked for. Otherwise the transient copy would be hidden, because getProperty looks at
     * persistent values first.
     */
    private void storeProperty(final String key, final String valueString, final boolean isPersistent) {
        boolean p = isPersistent;
        if (!p && persistentProperties.getProperty(key) != null) {
            p = true;
        }

        if (p) {
            setPropertyOn(persistentProperties, key, valueString);
        } else {
            setPropertyOn(transientProperties, key, valueString);
        }
    }

    /**
     * Removes all the persistent and temporary properties.
     */
    public void removeAllProperty() {
        persistentProperties.clear();
        transientProperties.clear();
    }


    /**
     * Sets the bond deletion policy associated with the removal of an atom.
     * @param style the bond deletion style
     */
    public void setTerminalBondDeletionStyle(final String style) {
        setProperty("terminalBondDeletionStyle", style);
    }


    /**
     *@return the bond deletion policy
     */
    public String getTerminalBondDeletionStyle() {
        return getProperty("terminalBondDeletionStyle");
    }


    /**
    * Sets the automatic structure check automatism when structure changed.
    * @param b specifies the automatic structure check on/off option.
    */
    public void setAutoCheckStructure(final boolean b) {
        setProperty("autoCheckStructure", b);
    }

    /**
     * @see #setAutoCheckStructure(boolean)
     * @return the previously set value.
     */
    public boolean isAutoCheckStructure() {
        return getBoolProperty("autoCheckStructure");
    }


    /**
     * @see #setViewColorScheme(String)
     * @return the previously set value. String.
     */
    public String getViewColorScheme() {
        return getProperty("viewColorScheme");
    }

    /**
     * Sets the default color scheme name of the displayed molecules.
     * @param c the color scheme name
     */
    public void setViewColorScheme(final String c) {
        setProperty("viewColorScheme", c);
    }


    /**
     * @see #setSketchColorScheme(String)
     * @return the previously set value. String.
     */
    public String getSketchColorScheme() {
        return getProperty("sketchColorScheme");
    }

    /**
     * Sets the default color scheme name of the displayed molecules in the Sketcher.
     * @param c the color scheme name
     */
    public void setSketchColorScheme(final String c) {
        setProperty("sketchColorScheme", c);
    }

    /**
     * @see #setSketchMolbg2d(Color)
     * @return the previously set value.
     */
    public Color getSketchMolbg2d() {
        return getColorProperty("sketchMolbg2d");
    }

    /**
     * Sets the default background color in 2D displays in the Sketcher.
     * @param c the background color
     */
    public void setSketchMolbg2d(final Color c) {
         setProperty("sketchMolbg2d", c);
    }

    /**
     * @see #setSketchMolbg3d(Color)
     * @return the previously set value.
     */
    public Color getSketchMolbg3d() {
        return getColorProperty("sketchMolbg3d");
    }

    /**
     * Sets the default background color in 3D displays in the Sketcher.
     * @param c the background color
     */
    public void setSketchMolbg3d(final Color c) {
        setProperty("sketchMolbg3d", c);
    }

    /**
     * @see #setViewMolbg2d(Color)
     * @return the previously set value.
     */
    public Color getViewMolbg2d() {
        return getColorProperty("viewMolbg2d");
    }

    /**
     * Sets the default background color in 2D displays in the Viewer.
     * @param c the background color
     */
    public void setViewMolbg2d(final Color c) {
         setProperty("viewMolbg2d", c);
    }

    /**
     * @see #setViewMolbg3d(Color)
     * @return the previously set value.
     */
    public Color getViewMolbg3d() {
        return getColorProperty("viewMolbg3d");
    }

    /**
     * Sets the default background color in 3D displays in the Viewer.
     * @param c the background color
     */
    public void setViewMolbg3d(final Color c) {
        setProperty("viewMolbg3d", c);
    }


    /**
     * @see #setSketchImplicitH(String)
     * @return the previously set value.
     */
    public String getSketchImplicitH() {
        return getProperty("implicitH");
    }

    /**
     * Sets the visibility option of implicit hydrogens in a molecular
     * structure in the Sketcher's 2D display.
     * @param s the option value
     */
    public void setSketchImplicitH(final String s) {
        // The parse result is discarded. The call runs the same parsing the painter uses on the
        // value before it is stored.
        MolPainterCommon.getImplicitHFlagsOf(s);
        setProperty("implicitH", s);
    }

    /**
     * @see #setViewImplicitH(String)
     * @return the previously set property value.
     */
    public String getViewImplicitH() {
        return getProperty("viewImplicitH");
    }

    /**
     * Sets the visibility of the implicit hydrogens in the Viewer's 2D display.
     * @param s the specification of the visibility of the implicit hydrogens
     */
    public void setViewImplicitH(final String s) {
        MolPainterCommon.getImplicitHFlagsOf(s);
        setProperty("viewImplicitH", s);
    }


    /**
     * @see #setViewAnyBond(String)
     * @return the previously set property value.
     */
    public String getViewAnyBond() {
        return getProperty("viewAnyBond");
    }

    /**
     * Sets the implicit anybond display style in the Viewer.
     * Values are confined to {@link DispOptConsts#ANYBOND_STYLES}.
     * @param v the anybond display style
     */
    public void setViewAnyBond(final String v) {
        // The any-bond flag bits start at bit 21. Shifting gives the index into ANYBOND_STYLES, so
        // the stored value is always the canonical style name for whatever form was given.
        int i = MolPainterCommon.getAnyBondFlagsOf(v) >> 21;
        final String s = DispOptConsts.ANYBOND_STYLES[i];  // convert old values to new ones
        setProperty("viewAnyBond", s);
    }


    /**
     * @see #setSketchAnyBond(String)
     * @return the previously set property value.
     */
     public String getSketchAnyBond() {
         return getProperty("sketchAnyBond");
     }


    /**
     * Sets the implicit anybond display style in the Sketcher.
     * Values are confined to {@link DispOptConsts#ANYBOND_STYLES}.
     * @param v the anybond display style
     */
    public void setSketchAnyBond(final String v) {
        int i = MolPainterCommon.getAnyBondFlagsOf(v) >> 21;
        final String s = DispOptConsts.ANYBOND_STYLES[i]; // convert old values to new ones
        setProperty("sketchAnyBond", s);
    }


    /**
     * @see #setDownWedge(String)
     * @return the previously set property value.
     */
    public String getDownWedge() {
        return getProperty("downWedge");
    }

    /**
     * Sets the display style of down wedge bonds.
     * @param s the style name.
     */
    public void setDownWedge(final String s) {
        setProperty("downWedge", s);
    }

    /**
     * @see #setCoordinateBondStyle(String)
     * @return the previously set property value.
     */
    public String getCoordinateBondStyle() {
        return getProperty("coordinateBondStyle");
    }

    /**
     * Sets the display style of coordinate bonds.
     * @param s display style of the coordinate bond
     */
    public void setCoordinateBondStyle(final String s) {
        setProperty("coordinateBondStyle", s);
    }

    /**
     * @see #setCoordinateBondStyleAtMulticenter(String)
     * @return the previously set property value.
     */
    public String getCoordinateBondStyleAtMulticenter() {
        return getProperty("coordinateBondStyleAtMulticenter");
    }

    /**
     * Sets the display style of coordinate bonds at multicenter attachments.
     * @param s the property value.
     */
    public void setCoordinateBondStyleAtMulticenter(final String s) {
        setProperty("coordinateBondStyleAtMulticenter", s);
    }

    /**
     * @see #setBondDraggedAlong(boolean)
     * @return the previously set property value.
     */
    public boolean isBondDraggedAlong() {
        return getBoolProperty("bondDraggedAlong");
    }

    /**
     * If the option is {@code true}, a bond of the molecule and the reaction is dragged
     * either to one of the atoms of the bond. One end of the bond will remain
     * in place, the other will follow the cursor.
     * If the option is {@code false}, a bond will be displaced as a whole unit
     * moving together with the cursor and keeping the distances to the
     * atoms of the bond unchanged.
     * @param v true or false expressed by a boolean.
     */
    public void setBondDraggedAlong(final boolean v) {
        setProperty("bondDraggedAlong", v);
    }

    /**
     * Gets option string 'copyAsFormat'.
     * @return copyAsFormat option string
     */
    public String getCopyAsFormat() {
        String ret = getProperty("copyAsFormat");
        if (ret == null) {
            ret = "";
        }
        return ret;
    }


    /**
     * Sets option string 'copyAsFormat'.
     * @param fmt the format to be used when copying.
     */
    public void setCopyAsFormat(final String fmt) {
        setProperty("copyAsFormat", fmt);
    }


    /**
     * @see #setDefaultSaveFormat(String)
     * @return the previously set value.
     */
    public String getDefaultSaveFormat() {
        return getProperty("defaultSaveFormat");
    }

    /**
     * Sets the default output format of an structure in MarvinSketch.
     * @param s the property value.
     */
    public void setDefaultSaveFormat(final String s) {
        setProperty("defaultSaveFormat", s);
    }

    /**
     * @see #setValenceErrorVisibleInView(boolean)
     * @return the previously set value.
     */
    public boolean isValenceErrorVisibleInView() {
        return getBoolProperty("valenceErrorVisibleInView");
    }


    /**
     * Sets the visibility of valence errors in Viewer windows.
     * @param v the property value.
     */
    public void setValenceErrorVisibleInView(final boolean v) {
        setProperty("valenceErrorVisibleInView", v);
    }


    /**
     * @see #setvalidateSgroupsAtCreation(boolean)
     * @return the previously set flag.
     */
    public boolean isvalidateSgroupsAtCreation() {
        return getBoolProperty("validateSgroupsAtCreation");
    }


    /**
     * Controls the validation of the S-groups when they are created.
     * @param b the property value.
     */
    public void setvalidateSgroupsAtCreation(final boolean b) {
        setProperty("validateSgroupsAtCreation", b);
    }


    /**
     * @see #setValenceErrorVisible(boolean)
     * @return the previously set value.
     */
    public boolean isValenceErrorVisible() {
        return getBoolProperty("valenceErrorVisible");
    }

    /**
     * Sets the visibility of valence errors.
     * @param v the property value.
     */
    public synchronized void setValenceErrorVisible(final boolean v) {
        setProperty("valenceErrorVisible", v);
    }


    /**
     * @see #setReactionErrorVisible(boolean)
     * @return always false
     * @deprecated because reaction errors are not checked any more.
     */
    @Deprecated
    public boolean isReactionErrorVisible() {
        return false;
    }

    /**
     * Has no effect; the reaction errors are not checked any more.
     * @param v the property value.
     * @deprecated because reaction errors are not checked any more.
     */
    @Deprecated
    public void setReactionErrorVisible(final boolean v) {
    }


    /**
     * @see #setEZVisible(boolean)
     * @return the previously set property value.
     */
    public boolean isEZVisible() {
        return getBoolProperty("EZVisible");
    }

    /**
     * If true, the E/Z labels are displayed.
     * @param v the property value.
     */
    public void setEZVisible(final boolean v) {
        setProperty("EZVisible", v);
    }


    /**
     * @see #setChiralitySupport(String)
     * @return the previously set value.
     */
    public String getChiralitySupport() {
        return getProperty("chiralitySupport");
    }

    /**
     * Sets the chirality support mode.
     * @param v the property value.
     */
    public void setChiralitySupport(final String v) {
        setProperty("chiralitySupport", v);
    }


    /**
     * @see #setAbsoluteLabelVisible(String)
     * @return the previously set value.
     */
    public String getAbsoluteLabelVisible() {
        return getProperty("absLabelVisible");
    }

    /**
     * Configures the visibility of the absolute stereo label.
     * @param v the property value.
     */
    public void setAbsoluteLabelVisible(final String v) {
        setProperty("absLabelVisible", v);
    }


    /**
     * @see #setLonePairAutoCalc(boolean)
     * @return the previously set value.
     */
    public boolean isLonePairAutoCalc() {
        return getBoolProperty("lonePairsAutoCalc");
    }

    /**
     * Sets whether the Sketcher or the Viewer automatically calculates the
     * visible lone pairs. If true, the lone pairs always match the valence
     * rules in the displayed structure.
     * @param v the property value.
     */
    public void setLonePairAutoCalc(final boolean v) {
        setProperty("lonePairsAutoCalc", v);
    }


    /**
     * @see #setSketchRendering2d(String)
     * @return the previously set property value.
     */
    public String getSketchRendering2d() {
        return getProperty("sketchRendering2d");
    }


    /**
     *  Sets the molecular rendering style in the Sketcher's 2D display.
     * @param s the style specification
     */
    public void setSketchRendering2d(final String s) {
        // The parse result is discarded. The call runs the rendering flag parsing on the value
        // before it is stored.
        MolPainterCommon.getRenderingFlagsOf(s);
        setProperty("sketchRendering2d", s);
    }


    /**
     * @see #setSketchRendering3d(String)
     * @return the previously set property value.
     */
    public String getSketchRendering3d() {
        return getProperty("sketchRendering3d");
    }


    /**
     *  Sets the molecular rendering style in the Sketcher's 3D display.
     *@param s the style specification
     */
    public void setSketchRendering3d(final String s) {
        MolPainterCommon.getRenderingFlagsOf(s);
        setProperty("sketchRendering3d", s);
    }


    /**
     * @see #setViewRendering2d(String)
     *@return the previously set property value.
     */
    public String getViewRendering2d() {
        return getProperty("viewRendering2d");
    }


    /**
     *  Sets the molecular rendering style in the Viewer's 2D display.
     * @param s the style specification
     */
    public void setViewRendering2d(final String s) {
        MolPainterCommon.getRenderingFlagsOf(s);
        setProperty("viewRendering2d", s);
    }


    /**
     *@see #setViewRendering3d(String)
     * @return the previously set property value.
     */
    public String getViewRendering3d() {
        return getProperty("viewRendering3d");
    }


    /**
     *  Sets the molecular rendering style in the Viewer's 3D display.
     *@param s the style specification
     */
    public void setViewRendering3d(final String s) {
        MolPainterCommon.getRenderingFlagsOf(s);
        setProperty("viewRendering3d", s);
    }


    /**
     * @see #setViewNavmode2d(String)
     * @return the previously set property value.
     */
    public String getViewNavmode2d() {
        return getProperty("viewNavmode2d");
    }


    /**
     * Sets the Viewer's navigation mode in 2D.
     * @param s the navigation mode
     */
    public void setViewNavmode2d(final String s) {
        setProperty("viewNavmode2d", s);
    }


    /**
     * @see #setViewNavmode3d(String)
     * @return the previously set value.
     */
    public String getViewNavmode3d() {
        return getProperty("viewNavmode3d");
    }


    /**
     * Sets the Viewer's navigation mode in 3D.
     * @param s the navigation mode
     */
    public void setViewNavmode3d(final String s) {
        setProperty("viewNavmode3d", s);
    }


    /**
     * @see #setClean2dOpts(String)
     * @return the cleaning options chosen
     */
    public String getClean2dOpts() {
        String ret = getProperty("clean2dOpts");
        if (ret == null) {
            ret = "";
        }
        return ret;
    }


    /**
     * Sets options for the 2D cleaning algorithm.
     * @param s the options string
     */
    public synchronized void setClean2dOpts(final String s) {
        setProperty("clean2dOpts", s);
    }


    /**
     * Marvin can either create or re-create
     * some of the hydrogens if needed.
     * @return the value of property "cleanHOption"
     * @see #setCleanHOptionEnabled(boolean)
     */
    public boolean isCleanHOptionEnabled() {
        return getBoolProperty("cleanHOption");
    }


    /**
     * Sets the hydrogen option of cleaning.
     * @param b switches the feature on (true) or off (false).
     * @see #isCleanHOptionEnabled()
     */
    public void setCleanHOptionEnabled(final boolean b) {
        setProperty("cleanHOption", b);
    }


    /**
     * @return the value of property "viewAtomMarkEnabled"
     * @see #setViewAtomMarkEnabled(boolean)
     */
    public boolean isViewAtomMarkEnabled() {
        return getBoolProperty("viewAtomMarkEnabled");
    }

    /**
     * If set to true, Viewers will enable symbol mark option.
     * @param b switches the marking feature on (true) or off (false).
     */
    public void setViewAtomMarkEnabled(final boolean b) {
        setProperty("viewAtomMarkEnabled", b);
    }

    /**
     * @see #setViewExplicitH(boolean)
     * @return always "false"
     * @deprecated no longer has any effect
     */
    @Deprecated
    public boolean getViewExplicitH() {
        return false;
    }

    /**
     * Has no effect.
     * @param v a boolean
     * @deprecated no longer has any effect
     */
    @Deprecated
    public void setViewExplicitH(final boolean v) {
    }

    /**
     * @deprecated Please use {@link #setCleanHOptionEnabled(boolean)}
     */
    @Deprecated
    public void setCleanHOption(final boolean b) {
        setProperty("cleanHOption", b);
    }

    /**
     * Gets option string 'clean3dOpts'.
     * @return clean3dOpts option string
     */
    public String getClean3dOpts() {
        return getProperty("clean3dOpts");
    }


    /**
     * Set options for 3D cleaning algorithm.
     * The legacy values "O0" and "OD" are converted to "S{fast}" and "S{fine}".
     * @param s the options string
     */
    public synchronized void setClean3dOpts(final String s) {
        String opt = s;
        // Legacy values are mapped before storing: "O0" becomes "S{fast}" and "OD" becomes
        // "S{fine}". Any other value, including null, is passed through unchanged.
        if (s != null && s.equals("O0")) {
            opt = "S{fast}";
        } else if (s != null && s.equals("OD")) {
            opt = "S{fine}";
        }
        setProperty("clean3dOpts", opt);
    }


    /**
     * @see #setAromatizeMethod(int)
     * @return the previously set aromatization method flag.
     */
    public int getAromatizeMethod() {
        return getIntProperty("aromatizeMethod");
    }


    /**
     * Sets the flags of the aromatization algorithm.
     * @param method the aromatization method.
     */
    public void setAromatizeMethod(final int method) {
        setProperty("aromatizeMethod", method);
    }


    /**
     * @see #setViewLayout(int)
     * @return the viewer's table layout: 0 automatic, 1 molecule matrix, 2 spreadsheet.
     */
    public int getViewLayout() {
        return getIntProperty("viewLayout");
    }


    /**
     * Sets the viewer's table layout.
     * @param layout 0 automatic, 1 molecule matrix, 2 spreadsheet.
     */
    public void setViewLayout(final int layout) {
        setProperty("viewLayout", layout);
    }


    /**
     * @see #setAtomMappingMethod(int)
     * @return the previously set atom mapping method flag.
     */
    public int getAtomMappingMethod() {
        return getIntProperty("atomMappingMethod");
    }

    /**
     * Sets the flags of atom-atom mapping algorithm for reactions.
     *@param method the atom mapping method.
     */
    public void setAtomMappingMethod(final int method) {
        setProperty("atomMappingMethod", method);
    }

    /**
     * @see #setAtomFont(Font)
     * @return the previously set font.
     */
    public Font getAtomFont() {
        return new Font(getProperty("atomFont"), Font.PLAIN, 12);
    }


    /**
     * Sets the font of the atom symbols.
     * @param f the font.
     */
    public void setAtomFont(final Font f) {
        setProperty("atomFont", f);
    }

    /**
     * @see #setAtomSize(double)
     * @return the previously set atom radius value.
     */
    public double getAtomSize() {
        return getDoubleProperty("atomsize");
    }


    /**
     *  Sets the atom's radius in the 3D display of the Viewer.
     * @param r the atom radius.
     */
    public void setAtomSize(final double r) {
        setProperty("atomsize", r);
    }

    /**
     * @see #setBondSpacing(double)
     * @return the previously set double bond width value.
     */
    public double getBondSpacing() {
        return getDoubleProperty("bondSpacing");
    }


    /**
     * Sets the gap between double bonds.
     * @param w a positive number.
     */
    public void setBondSpacing(final double w) {
        setProperty("bondSpacing", w);
    }

    /**
     * @see #setFogFactor(int)
     * @return the previously set fog factor value.
     */
    public int getFogFactor() {
        return getIntProperty("fogFactor");
    }

    /**
     * Sets the fog factor.
     * @param w a positive number.
     */
    public void setFogFactor(final int w) {
        setProperty("fogFactor", w);
    }

    /**
     * Indicates whether or not Marvin automatically adjusts the position of the z clipping
     * boundaries to not hide part of the molecule.
     * @return if the "automaticFogEnabled" key has the "true" value
     */
    public boolean isAutomaticFogEnabled() {
        return getBoolProperty("automaticFogEnabled");
    }

    /**
     * If set to "true", Marvin automatically adjusts the position of the z clipping
     * boundaries to not hide part of the molecule.
     * @param enable sets  --Automatic Fog-- option value
     */
    public void setAutomaticFogEnabled(final boolean enable) {
        setProperty("automaticFogEnabled", enable);
    }

    /**
     * @see #setWireThickness(double)
     * @return the wire thickness.
     */
    public double getWireThickness() {
        return getDoubleProperty("wireThickness");
    }


    /**
     * Sets the thickness of the wires in the Viewer 3D display.
     * @param d wire thickness.
     */
    public void setWireThickness(final double d) {
        setProperty("wireThickness", d);
    }


    /**
     * @see #setStickThickness(double)
     * @return the stick thickness.
     */
    public double getStickThickness() {
        return getDoubleProperty("stickThickness");
    }


    /**
     * Sets the thickness of the sticks in the Viewer 3D display.
     * @param d stick thickness.
     */
    public void setStickThickness(final double d) {
        setProperty("stickThickness", d);
    }


    /**
     * @see #setBallRadius(double)
     * @return the ball radius.
     */
    public double getBallRadius() {
        return getDoubleProperty("ballRadius");
    }


    /**
     * Sets the atom ball radius in the 3D display of the Viewer.
     * @param r the radius of the atom balls.
     */
    public void setBallRadius(final double r) {
        setProperty("ballRadius", r);
    }


    /**
     * @see #setSketchArrowHeadLength(double)
     * @return the previously set property value.
     */
    public double getSketchArrowHeadLength() {
        return getDoubleProperty("sketchArrowHeadLength");
    }


    /**
     * Sets the head length of new arrows in the sketcher.
     *@param d the length of head.
     */
    public void setSketchArrowHeadLength(final double d) {
        setProperty("sketchArrowHeadLength", d);
    }


    /**
     * @see #setSketchArrowHeadWidth(double)
     * @return the previously set property value.
     */
    public double getSketchArrowHeadWidth() {
        return getDoubleProperty("sketchArrowHeadWidth");
    }


    /**
     * Sets the head width of new arrows in the sketcher.
     * @param d the width of head.
     */
    public void setSketchArrowHeadWidth(final double d) {
        setProperty("sketchArrowHeadWidth", d);
    }

    /**
     * @see #setSketchArrowTailLength(double)
     * @return the previously set property value.
     */
    public double getSketchArrowTailLength() {
        return getDoubleProperty("sketchArrowTailLength");
    }

    /**
     * Sets the tail length of new arrows in the sketcher.
     *@param d the length of tail.
     */
    public void setSketchArrowTailLength(final double d) {
        setProperty("sketchArrowTailLength", d);
    }

    /**
     * @see #setSketchArrowTailWidth(double)
     * @return the previously set property value.
     */
    public double getSketchArrowTailWidth() {
        return getDoubleProperty("sketchArrowTailWidth");
    }

    /**
     * Sets the tail width of new arrows in the sketcher.
     * @param d the width of tail.
     */
    public void setSketchArrowTailWidth(final double d) {
        setProperty("sketchArrowTailWidth", d);
    }


    /**
     * @see #addToViewRecentFileList(File)
     * @return the list of recent files opened with Viewer
     */
    public List<String> getViewRecentFileList() {
        return Collections.unmodifiableList(initRecentFileList("viewRecentFileList"));
    }


    /**
     * Adds the given file name to the list of recently opened files in the viewer.
     * @param f the newly set file name
     */
    public void addToViewRecentFileList(final File f) {
        final List<String> viewRecentFileList = initRecentFileList("viewRecentFileList");
        // Paths are compared in absolute form. A path that is not yet in the list goes to the
        // front, dropping the last entry once the list has reached its size. An existing path is
        // moved to the front.
        if (!viewRecentFileList.contains(f.getAbsolutePath())) {
            if (viewRecentFileList.size() >= getRecentFileListSize("viewRecentFileList")) {
                viewRecentFileList.remove(viewRecentFileList.size() - 1);
            }
            viewRecentFileList.add(0, f.getAbsolutePath());
        } else {
            final int index = viewRecentFileList.indexOf(f.getAbsolutePath());
            if (index != 0) {
                viewRecentFileList.add(0, viewRecentFileList.remove(index));
            }
        }
        setProperty("viewRecentFileList", getRecentFileListAsString(viewRecentFileList));
    }


    /**
     * @return the "viewRecentFileListSize" property.
     */
    public int getViewRecentFileListSize() {
        return getRecentFileListSize("viewRecentFileList");
    }


    /**
     * Sets the maximum number of file names saved in the recent file list by the Viewer.
     * @param size the length of recent file list
     */
    public void setViewRecentFileListSize(final int size) {
        // The size is clamped to MIN_RECENT_FILE_LIST_SIZE through MAX_RECENT_FILE_LIST_SIZE, that
        // is 1 to 50. For example, 0 is stored as 1 and 80 as 50.
        setProperty("viewRecentFileListSize", getValidRecentFileListSizeBasedOn(size));
    }


    /**
     * @see #addToSketchRecentFileList(File)
     * @return the list of recent files opened with Sketcher
     */
    public List<String> getSketchRecentFileList() {
        return Collections.unmodifiableList(initRecentFileList("sketchRecentFileList"));
    }

    /**
     * Adds a file name to the recent file list saved by the sketcher.
     * @param f the file name.
     */
    public void addToSketchRecentFileList(final File f) {
        final List<String> sketchRecentFileList = initRecentFileList("sketchRecentFileList");
        if (!sketchRecentFileList.contains(f.getAbsolutePath())) {
            if (sketchRecentFileList.size() >= getRecentFileListSize("sketchRecentFileList")) {
                sketchRecentFileList.remove(sketchRecentFileList.size() - 1);
            }
            sketchRecentFileList.add(0, f.getAbsolutePath());
        } else {
            final int index = sketchRecentFileList.indexOf(f.getAbsolutePath());
            // When the entry is already first, this removes and re-inserts it at index 0, which
            // leaves the order unchanged.
            sketchRecentFileList.add(0, sketchRecentFileList.remove(index));
        }
        setProperty("sketchRecentFileList", getRecentFileListAsString(sketchRecentFileList));
    }


    /**
     * @return the "sketchRecentFileListSize" property.
     */
    public int getSketchRecentFileListSize() {
        return getRecentFileListSize("sketchRecentFileList");
    }


    /**
     * Sets the maximum number of file names saved in the recent file list by the sketcher.
     * @param size the length of recent file list
     */
    public void setSketchRecentFileListSize(final int size) {
        setProperty("sketchRecentFileListSize", getValidRecentFileListSizeBasedOn(size));
    }


    /**
     * @see #setLoadSaveLocation(String)
     * @return the load/save location set.
     */
    public String getLoadSaveLocation() {
        return getProperty("loadSaveLocation");
    }


    /**
     * Specifies the default location of load/save file selection windows.
     * The parameter {@code s} should be one of the values: "{@code saveCustomLocation}",
     * "{@code saveStartupLocation}", "{@code saveLastLocation}".
     * @param s string specifies the initial location.
     */
    public void setLoadSaveLocation(final String s) {
        setProperty("loadSaveLocation", s);
    }


    /**
     * @see #setLoadWorkingDir(String)
     * @return path as a default working directory
     */
    public File getLoadWorkingDir() {
        File ret = null;
        // The custom directory is only returned, and only stored by setLoadWorkingDir, while the
        // location mode is "saveCustomLocation". In any other mode the getter returns null and the
        // setter does nothing.
        if ("saveCustomLocation".equals(getLoadSaveLocation())) {
            ret = new File(getProperty("loadWorkingDir"));
        }
        return ret;
    }


    /**
     * Sets the path for the default working directory
     * @param s path as a default working directory
     */
    public void setLoadWorkingDir(final String s) {
        if ("saveCustomLocation".equals(getLoadSaveLocation())) {
            setProperty("loadWorkingDir", s);
        }
    }


    /**
     * @see #setViewLoadWorkingDir(String)
     * @return the pathname of the working directory of Viewer's loading.
     */
    public File getViewLoadWorkingDir() {
        return getWorkingDirFor("viewLoadWorkingDir");
    }

    /**
     * Sets the pathname of the working directory of load operations
     * performed by the Viewer.
     * @param s the set pathname.
     */
    public void setViewLoadWorkingDir(final String s) {
        setProperty("viewLoadWorkingDir", s);
    }


    /**
     * @see #setViewSaveWorkingDir(String)
     * @return the pathname of the working directory of Viewer's saving.
     */
    public File getViewSaveWorkingDir() {
        return getWorkingDirFor("viewSaveWorkingDir");
    }


    /**
     * Sets the pathname of the working directory of save operations
     * performed by the Viewer.
     * @param s the set pathname.
     */
    public void setViewSaveWorkingDir(final String s) {
        setProperty("viewSaveWorkingDir", s);
    }


    /**
     * @return the pathname of the working directory of Sketcher's loading.
     */
    public File getSketchLoadWorkingDir() {
        return getWorkingDirFor("sketchLoadWorkingDir");
    }


    /**
     * Sets the pathname of the working directory of load operations
     * performed by the Sketcher.
     * @param s the set pathname.
     */
    public void setSketchLoadWorkingDir(final String s) {
        setProperty("sketchLoadWorkingDir", s);
    }


    /**
     * @return the pathname of the working directory of Sketcher's saving.
     */
    public File getSketchSaveWorkingDir() {
        return getWorkingDirFor("sketchSaveWorkingDir");
    }


    /**
     * Sets the pathname of the working directory of save operations
     * performed by the Sketcher.
     * @param s the set pathname.
     */
    public void setSketchSaveWorkingDir(final String s) {
        setProperty("sketchSaveWorkingDir", s);
    }


    /**
     * @see #setSaveLoadZoomFactorToMRV(boolean)
     * @return the previously set value.
     */
    public boolean getSaveLoadZoomFactorToMRV() {
        return getBoolProperty("saveLoadZoomFactorToMRV");
    }


    /**
     * Marvin can save and load Sketcher's zoom factor to or from an MRV file.
     * @param b should be {@code true} in order to save and load the zoom factor.
     */
    public void setSaveLoadZoomFactorToMRV(final boolean b) {
        setProperty("saveLoadZoomFactorToMRV", b);
    }

    /**
     * @see #setSaveGUIPropertiesInMRV(boolean)
     * @return the previously set value.
     */
    public boolean getSaveGUIPropertiesInMRV() {
        // A legacy "readGUIProperties" value of true also counts as enabled.
        return getBoolProperty("saveGUIProperties") || getBoolProperty("readGUIProperties");
    }

    /**
     * Marvin can save some of the GUI properties along an MRV file.
     * Marvin can read (load) those saved GUI properties.
     * @param flag should be {@code true} in order to use this feature.
     */
    public void setSaveGUIPropertiesInMRV(final boolean flag) {
        setProperty("saveGUIProperties", flag);
    }


    /**
     *@deprecated Please use {@link #getSaveGUIPropertiesInMRV()} instead.
     */
    @Deprecated
    public boolean getReadGUIPropertiesFromMRV() {
        return getSaveGUIPropertiesInMRV();
    }

    /**
     * Controls whether Marvin reads GUI properties from an MRV file. The GUI
     * properties are stored in the MRV file, if the saving is allowed.
     *
     * @deprecated Please use {@link #setSaveGUIPropertiesInMRV(boolean)} instead.
     *
     * @param flag set it true in order to use this feature.
     */
    @Deprecated
    public void setReadGUIPropertiesFromMRV(final boolean flag) {
        // The flag can only be switched on through this method, never off.
        setSaveGUIPropertiesInMRV(getSaveGUIPropertiesInMRV() || flag);
    }


    /**
     * @see #setViewCarbonVisibility(String)
     * @return the previously set value.
     */
    public String getViewCarbonVisibility() {
        return getProperty("viewCarbonVisibility");
    }

    /**
     * Sets the visibility status of carbon symbols in the Viewer's 2D representations.
     * @param v the property value.
     * @see #getViewCarbonVisibility()
     */
    public void setViewCarbonVisibility(final String v) {
        setProperty("viewCarbonVisibility", v);
    }


    /**
     * If this key has value "on", the Viewer displays ligand number for the ligand atoms.
     * @see #setViewLigandOrderVisibility(String)
     * @return the previously set value.
     */
    public String getViewLigandOrderVisibility() {
        return getProperty("viewLigandOrderVisibility");
    }

    /**
     * If the value v for the called setViewLigandOrderVisibility is ON, the Viewer displays ligand number for the ligand atoms.
     * @param v the property value.
     */
    public void setViewLigandOrderVisibility(final String v) {
        setProperty("viewLigandOrderVisibility", v);
    }


    /**
     * @see #setSketchCarbonVisibility(String)
     * @return the previously set value.
     */
    public String getSketchCarbonVisibility() {
        return getProperty("sketchCarbonVisibility");
    }

    /**
     * Sets the visibility status of carbon symbols in the Sketcher's 2D
     * representations.
     * @param v the property value.
     */
    public void setSketchCarbonVisibility(final String v) {
        // The carbon visibility flags start at bit 28. Shifting gives the index into
        // CARBON_VIS_STYLES, which is the canonical name that gets stored.
        final int i = MolPainterCommon.getCarbonVisibilityFlagsOf(v) >> 28;
        setProperty("sketchCarbonVisibility", DispOptConsts.CARBON_VIS_STYLES[i]);
    }


    /**
     * @see #setSketchLigandOrderVisibility(String)
     * @return the previously set value.
     */
    public String getSketchLigandOrderVisibility() {
        return getProperty("sketchLigandOrderVisibility");
    }

    /**
     * If the value v of the function is ON, the Sketcher displays ligand
     * number for the ligand atoms.
     * @param v the property value.
     */
    public void setSketchLigandOrderVisibility(final String v) {
        setProperty("sketchLigandOrderVisibility", v);
    }

    /**
     * Returns true if the transformation is available
     * in the Sketcher. A legacy "on" value is converted to "true".
     * @return the true if the control of the transformation is available
     */
    public boolean isTransformationEnabled() {
        // A legacy "on" value is rewritten directly in the persistent layer without firing an
        // event. A missing key throws NullPointerException here.
        if (getProperty("transformationEnabled").equals("on")) {
            this.persistentProperties.put("transformationEnabled", "true");
        }
        return getBoolProperty("transformationEnabled");
    }


    /**
     * Sets the transformation toolbar is enabled.
     * @param v set true if the transformation is to be available
     */
    public void setTransformationEnabled(final boolean v) {
        setProperty("transformationEnabled", v);
    }

    /**
     * @see #setValencePropertyVisible(boolean)
     * @return the visibility status.
     */
    public boolean isValencePropertyVisible() {
        return getBoolProperty("valencePropertyVisible");
    }

    /**
     * Sets the visibility of the valence query property.
     * @param v the new visibility status.
     */
    public void setValencePropertyVisible(final boolean v) {
        setProperty("valencePropertyVisible", v);
    }

    /**
     * @see #setLigandErrorVisible(boolean)
     * @return the visibility status.
     */
    public boolean isLigandErrorVisible() {
        return getBoolProperty("ligandErrorVisible");
    }

    /**
     * Sets the visibility of ligand errors.
     * @param v the new visibility status.
     */
    public synchronized void setLigandErrorVisible(final boolean v) {
        setProperty("ligandErrorVisible", v);
    }

    /**
     * Returns the atom properties visibility status.
     * @return the visibility status.
     */
    public boolean isAtomPropertiesVisible() {
        return getBoolProperty("atomPropertiesVisible");
    }


    /**
     * Sets the atom properties visibility for both the viewer and sketcher.
     * @param v the new visibility status.
     * @see #isAtomPropertiesVisible()
     */
    public void setAtomPropertiesVisible(final boolean v) {
        setProperty("atomPropertiesVisible", v);
    }



    /**
     * @see #setRLogicVisible(String)
     * @return the visibility status.
     */
    public String getRLogicVisible() {
        return getProperty("rLogicVisible");
    }


    /**
     * Sets the R-logic visibility for both the viewer and sketcher.
     *
     * @param v the new visibility status.
     */
    public void setRLogicVisible(final String v) {
        setProperty("rLogicVisible", v);
    }



    /**
     * @see #setCheckerConfigFileName(String)
     * @return the checker configuration file of the check button.
     */
    public String getCheckerConfigFileName() {
        return getProperty("checkerConfigFileName");
    }


    /**
     * Sets the checker configuration file of the check button.
     * @param checkerConfigFileName the configuration file name.
     */
    public void setCheckerConfigFileName(final String checkerConfigFileName) {
        setProperty("checkerConfigFileName", checkerConfigFileName);
    }


    /**
     * @see #setServicesConfigURL(String)
     * @return the URL of the services configuration file.
     */
    public String getServicesConfigURL() {
        return getProperty("servicesConfigURL");
    }


    /**
     * Sets the URL of the service's configuration file.
     * @param servicesConfigURL the URL of the services configuration file.
     */
    public void setServicesConfigURL(final String servicesConfigURL) {
        setProperty("servicesConfigURL", servicesConfigURL);
    }


    /**
     * A missing or unreadable defaults resource leaves the defaults empty. Getters that parse
     * numbers would then throw.
     */
    private static Properties loadDefaults() {
        final Properties def = new Properties();
        try {
            def.load(UserSettings.class
                    .getResourceAsStream("UserSettings_defaultProps.properties"));
        } catch (IOException ex) {
            // the defaults stay empty
        }
        return def;
    }


    private void init(final Properties props) {
        // The defaults are chained in as the fallback layer of the Properties object rather than
        // copied, so getProperty falls back to them while keySet and store see only values that
        // differ from the defaults.
        final Properties p = new Properties(defaultProperties);
        if (props != null) {
            p.putAll(props);
        }
        persistentProperties = p;

        transientProperties = new Properties();

        // The old "molbg" key is carried over to "sketchMolbg2d" only when the newer key is not
        // set, and is then always dropped, so it never reaches a saved file.
        final String molbg = persistentProperties.getProperty("molbg");
        final String sketch2dmolbg = persistentProperties.getProperty("sketchMolbg2d");
        if (molbg != null && sketch2dmolbg == null) {
            persistentProperties.setProperty("sketchMolbg2d", molbg);
        }
        persistentProperties.remove("molbg");
    }


    /**
     * A property equal to its shipped default is removed instead of stored, so the saved file only
     * holds values that differ from the defaults. An unchanged value is left as it is, and a null
     * value throws from value.equals.
     */
    private void setPropertyOn(final Properties props, final String key, final String value) {
        final String oldValue = props.getProperty(key);
        if (!value.equals(oldValue)) {
            if (!value.equals(defaultProperties.getProperty(key))) {
                props.setProperty(key, value);
            } else {
                props.remove(key);
            }
        }
    }


    private List<String> initRecentFileList(final String propertyKey) {
        final LinkedList<String> fileList = new LinkedList<String>();
        final String s = getProperty(propertyKey);
        if (s != null) {
            String[] st;
            // Strips the surrounding brackets written by getRecentFileListAsString, then splits on
            // commas not preceded by File.separator, since a comma inside a file name is stored as
            // separator plus comma. A value of two characters or fewer, such as "[]", yields an
            // empty list. Example on a system whose separator is "/": "[/a/x/,y, /b]" splits into
            // "/a/x/,y" and " /b".
            if (s.length() - 1 > 1) {
                st = s.substring(1, s.length() - 1).split("(?<!\\Q"
                        + File.separator + "\\E),");
            } else {
                st = new String[0];
            }
            // Entries past the configured list size are dropped while reading, so lowering the
            // size property shortens the list the next time it is read or added to.
            for (int i = 0; i < st.length && i < getRecentFileListSize(propertyKey); i++) {
                //rm all File.separator + "," to ","
                st[i] = st[i].replace(File.separator + ",", ",");
                // Undoes quoteFileNameForRecentFileList and trims the space that follows each ", "
                // delimiter.
                fileList.add(st[i].trim());
            }
        }
        return fileList;
    }


    private int getRecentFileListSize(final String propertyKey) {
        return getIntProperty(propertyKey+"Size");
    }


    private int getValidRecentFileListSizeBasedOn(final int size) {
        if (size < MIN_RECENT_FILE_LIST_SIZE) {
            return MIN_RECENT_FILE_LIST_SIZE;
        }
        if (size > MAX_RECENT_FILE_LIST_SIZE) {
            return MAX_RECENT_FILE_LIST_SIZE;
        }
        return size;
    }


    private String quoteFileNameForRecentFileList(final String s) {
        // Escapes each comma in a path with File.separator so that the split in initRecentFileList
        // does not cut the name there. Example with separator "/": "a,b" is stored as "a/,b".
        return s.replace(",", File.separator + ",");
    }


    private String getRecentFileListAsString(final List<String> l) {
        // Produces the bracketed, comma-and-space separated form that initRecentFileList parses,
        // for example "[/x, /y]". An empty list gives "[]".
        final StringBuffer sb = new StringBuffer();
        sb.append("[");
        final Iterator<String> i = l.iterator();
        boolean hasNext = i.hasNext();
        while (hasNext) {
            sb.append(quoteFileNameForRecentFileList(i.next()));
            hasNext = i.hasNext();
            if (hasNext) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }


    private File getWorkingDirFor(final String propertyKey) {
        // The order of checks is: the likely command-line case or startup mode gives the current
        // directory; custom mode gives loadWorkingDir; otherwise the remembered path is used,
        // falling back to the home directory for last-location mode. Any other mode without a
        // stored path gives null.
        if (Environment.LIKELY_COMMAND_LINE
                || "saveStartupLocation".equals(getLoadSaveLocation())) {
            return new File(System.getProperty("user.dir"));
        } else if ("saveCustomLocation".equals(getLoadSaveLocation())) {
            return getLoadWorkingDir();
        } else {
            final String s = getProperty(propertyKey);
            if (s != null) {
                return new File(s);
            } else{
                try {
                    if ("saveLastLocation".equals(getLoadSaveLocation())) {
                        return new File(System.getProperty("user.home"));
                    } else if ("saveStartupLocation".equals(getLoadSaveLocation())) {
                        return new File(System.getProperty("user.dir"));
                    }
                } catch (SecurityException ex) { // applet or untrusted
                    return null;
                }
            }
        }
        return null;
    }


    /**
     * @deprecated Please use {@link #setProperty(String, String)} instead.
     */
    @Deprecated
    public synchronized void put(final String key, final String v) {
        // Keys that already exist, including those that exist only as defaults, are stored
        // persistently. A new key is persistent unless it is listed in TRANSIENT_IDS.
        if (persistentProperties.containsKey(key)) {
            setProperty(key, v);
        } else {
            setProperty(key, v, !TRANSIENT_IDS.contains(key));
        }
    }

    /**
     * @deprecated Please use {@link #getProperty(String)} instead.
     */
    @Deprecated
    public synchronized String get(final String key) {
        return getProperty(key);
    }

    /**
     * @deprecated Please use {@link #getPropertyMap()} instead.
     */
    @Deprecated
    public Enumeration<Object> keys() {
        final Hashtable<Object, Object> table = new Hashtable<Object, Object>(getPropertyMap(PROPERTY_TYPE_ALL));
        return table.keys();
    }

    /**
     * @deprecated Please use {@link #getPropertyMap()} instead.
     */
    @Deprecated
    public void addTo(final Properties p) {
        p.putAll(persistentProperties);
    }

    /**
     * @deprecated Please use {@link #getPropertyMap()} instead.
     */
    @Deprecated
    public synchronized void addWithLCKeysTo(final Properties p) {
        // Only keys that differ from the defaults are visited, because keySet does not include the
        // chained defaults.
        final Set<Object> e = persistentProperties.keySet();
        for (Object key : e) {
            p.put(key.toString().toLowerCase(), getProperty(key.toString()));
        }
    }

    /**
     * @deprecated Please use {@link #UserSettings()} etc. instead.
     */
    @Deprecated
    public boolean tryToLoad() {
        return true;
    }

    /**
     *@deprecated Please use {@link #UserSettings(String)} etc. instead.
     */
    @Deprecated
    public boolean tryToLoad(final Properties props) {
        props.putAll(persistentProperties);
        return true;
    }

    /**
     * @return false
     * @deprecated Please use {@link #UserSettings()} etc. instead.
     */
    @Deprecated
    public boolean tryToLoadTemplates() {
        return false;
    }

    /**
     * @return the value of {@link TemplateHandler#MYTEMPLATES_KEY}.
     * @deprecated Please use {@link TemplateHandler#MYTEMPLATES_KEY} instead.
     */
    @Deprecated
    public static String getMyTemplatesKey() {
        return TemplateHandler.MYTEMPLATES_KEY;
    }

    /**
     * @return null.
     * @deprecated no longer supported.
     */
    @Deprecated
    public static String getMyTemplatesValue(final Properties props) {
        return null;
    }

    /**
     * @see #getMyTemplatesValue(Properties)
     * @return null.
     * @deprecated no longer supported.
     */
    @Deprecated
    public String getMyTemplatesValue() {
        return getMyTemplatesValue(null);
    }

    /**
     * @return the default "MyTemplates" string.
     * @deprecated no longer supported.
     */
    @Deprecated
    public static String getDefaultMyTemplatesValue() {
        return "*My Templates*";
    }


    /**
     * Adds the descriptions of the properties changed by another application
     * to {@code changed}.
     * @return {@code true} if another application has changed any property
     * @deprecated Please use {@link #getPropertiesDescriptionChangedByOtherApp()} instead.
     */
    @Deprecated
    public boolean checkBeforeSave(final Properties p, final Vector<String> changed) {
        final Vector<String> v = getPropertiesDescriptionChangedByOtherApp();
        changed.addAll(v);
        return !v.isEmpty();
    }

    /**
     * @deprecated is available without parameter now.
     */
    @Deprecated
    public void save(final String comment, final boolean templatesOnly) throws IOException {
        this.save(comment);
    }


    /**
     * Null is tolerated so that constructors can call this from finally blocks. Close failures are
     * ignored.
     */
    private static void close(final InputStream inputStream) {
        if (inputStream == null) {
            return;
        }
        try {
            inputStream.close();
        } catch (IOException ignored) {
        }
    }
}
