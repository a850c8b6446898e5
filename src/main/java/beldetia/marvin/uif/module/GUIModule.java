/*
 * Builds an action-driven Swing GUI from an XML configuration. load parses the document and
 * registers categories, actions and factory actions; an enumerated action is registered once per
 * value. It then reads the layout into a GUIRegistry, stores a copy as the configuration's
 * defaults and installs the registry as the current one. Menu bars and toolbars are built lazily
 * from the current registry and cached. Any registry change clears those caches and fires
 * "guiRegistry" so holders rebuild. A personal layout and shortcuts can be read over the current
 * registry, and the layout can be written back in the same XML format.
 */
package beldetia.marvin.uif.module;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.manager.ActionStub;
import beldetia.marvin.uif.action.manager.EnumeratedAction;
import beldetia.marvin.uif.action.manager.EnumeratedAction2;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.model.DefaultItem;
import beldetia.marvin.uif.model.DefaultItemGroup;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.Separator;
import beldetia.marvin.uif.resource.IconRepository;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A GUI made of actions: the actions, categories, menus, toolbars and popups are read from an
 * XML configuration, the Swing components are built from them.
 * <p>The configuration:
 * <pre>
 * &lt;configuration name="..."&gt;
 *   &lt;category id="file" name="File"/&gt;
 *   &lt;action id="new" class="..." category="file" name="&amp;amp;New" icon="/a/b.png"
 *           accelerator="ctrl N" description="..."&gt;
 *     &lt;value key="x" name="..." icon="..."/&gt;     (labels of the values of enumerated actions)
 *   &lt;/action&gt;
 *   &lt;factory class="..." category="..."/&gt;
 *   &lt;menubar&gt;&lt;menu id="file" name="&amp;amp;File"&gt;&lt;item id="new"/&gt;&lt;separator/&gt;...&lt;/menu&gt;&lt;/menubar&gt;
 *   &lt;toolbar id="general" name="General" position="top"&gt;&lt;item id="new"/&gt;...&lt;/toolbar&gt;
 *   &lt;popup id="atom"&gt;&lt;item id="..."/&gt;...&lt;/popup&gt;
 * &lt;/configuration&gt;
 * </pre>
 * An enumerated action is registered once for each value, as "id.value".
 */
public class GUIModule {

    /** Item IDs starting with this are the dynamic content of the menu they are in. */
    private static final String PLACEHOLDER = "uif.dynamic";

    /**
     * Fires "guiRegistry" when the layout changes and "toolBars" when a custom toolbar is added;
     * listeners register per property name.
     */
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    /**
     * Items reference these actions by ID when components are built; an ID with no action adds
     * nothing.
     */
    private final ActionRegistry actions = new ActionRegistry();
    /**
     * Holds each configuration's default layout, which resetCurrentConfiguration returns to.
     */
    private final ModuleConfiguration moduleConfiguration = new ModuleConfiguration();
    /**
     * The current layout; it is replaced through setGUIRegistry so that registryListener moves
     * with it.
     */
    private GUIRegistry guiRegistry = new GUIRegistry();
    /**
     * Names and positions are filled while reading any layout and by addCustomToolBar; nothing
     * removes entries, so IDs from an earlier layout keep theirs.
     */
    private final Map<String, String> toolBarNames = new LinkedHashMap<String, String>();
    private final Map<String, Integer> toolBarPositions = new HashMap<String, Integer>();
    /**
     * Cache of toolbars built from the current registry, cleared on every layout change and by
     * dispose.
     */
    private final Map<String, JToolBar> toolBars = new LinkedHashMap<String, JToolBar>();
    /**
     * Toolbars supplied from outside; getToolBar prefers them over a registry toolbar with the
     * same ID, and layout changes keep them.
     */
    private final Map<String, JToolBar> customToolBars = new LinkedHashMap<String, JToolBar>();
    /**
     * Popups currently shown, so dispose can hide them; each one leaves this list when it becomes
     * invisible.
     */
    private final List<JPopupMenu> popups = new ArrayList<JPopupMenu>();
    /**
     * Null means the next getMenuBar builds a new bar.
     */
    private JMenuBar menuBar;
    /**
     * Set once a personalization pass has run, whether or not a personal file existed.
     */
    private boolean configurationLoaded = false;
    private boolean toolbarFloatable = true;
    /**
     * When null, getPersonalFile uses the user's dot directory.
     */
    private String personalizationDirectory;
    /**
     * Replaced by the root element's name attribute when it has one, and also names the personal
     * file.
     */
    private String configurationName = "default";

    /**
     * Attached only to the current registry, so changes that go through its setters or fireChanged
     * drop the cached components.
     */
    private final PropertyChangeListener registryListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            guiChanged();
        }
    };

    /**
     * The public constructor calls load during construction, so an overridden createAction or
     * initAction would run before the subclass's own fields are set; this constructor loads
     * nothing and leaves the call to load to the subclass.
     */
    protected GUIModule() {
    }

    public GUIModule(URL configuration) throws ConfigurationException {
        load(configuration);
    }

    /**
     * Reads the configuration: registers its actions and makes its menus and toolbars the
     * current ones and the defaults of the configuration.
     */
    protected void load(URL configuration) throws ConfigurationException {
        Element root = parse(configuration);
        // DOM getAttribute returns an empty string for a missing attribute, so a missing or empty
        // name keeps the current name, "default" at first.
        if (root.getAttribute("name").length() > 0) {
            configurationName = root.getAttribute("name");
        }
        // Only direct children are scanned, in document order; layout elements are left to
        // readLayout and unknown tags are ignored.
        for (Element e : children(root, null)) {
            String tag = e.getTagName();
            if (tag.equals("category")) {
                actions.addCategory(new Category(e.getAttribute("id"), e.getAttribute("name")));
            } else if (tag.equals("action")) {
                loadAction(e);
            } else if (tag.equals("factory")) {
                loadFactory(e);
            }
        }
        GUIRegistry reg = readLayout(root);
        // A clone is stored as the defaults, so edits to the current registry never change what
        // resetCurrentConfiguration goes back to.
        moduleConfiguration.addConfiguration(configurationName, reg.clone());
        // Installing the registry fires "guiRegistry" and drops any cached components.
        setGUIRegistry(reg);
    }

    private static Element parse(URL url) throws ConfigurationException {
        // A resource lookup that found nothing arrives here as a null URL and is reported like any
        // other unreadable configuration.
        if (url == null) {
            throw new ConfigurationException("GUI configuration not found");
        }
        try {
            InputStream in = url.openStream();
            // The stream is closed even when parsing fails; every failure, including I/O and
            // parser setup errors, is wrapped in ConfigurationException.
            try {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                return doc.getDocumentElement();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new ConfigurationException("Cannot read GUI configuration " + url, e);
        }
    }

    /**
     * A null tag matches every element; text and comment nodes are always skipped, and nested
     * elements are not searched.
     */
    private static List<Element> children(Element parent, String tag) {
        List<Element> r = new ArrayList<Element>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) {
                r.add((Element) n);
            }
        }
        return r;
    }

    /**
     * Turns DOM's empty string for a missing or empty attribute into null, so callers test
     * presence against null.
     */
    private static String attr(Element e, String name) {
        String s = e.getAttribute(name);
        return s.length() > 0 ? s : null;
    }

    /**
     * Makes an action of the class; subclasses may prepare it further in initAction.
     */
    protected Action createAction(String className) throws Exception {
        // Needs an accessible no-argument constructor; any failure reaches loadAction, which
        // leaves the action out.
        return (Action) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /**
     * Called for each action made from the configuration.
     */
    protected void initAction(Action action) {
    }

    /**
     * A plain action is registered under its id. An enumerated action is registered once per value
     * as "id.key"; the first value reuses the instance already made and each further value gets a
     * new instance, so every registered action carries one value. Example: with enum values {A, B}
     * and one value element keyed "x", A is registered as "id.x" and B as "id.B".
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void loadAction(Element e) throws ConfigurationException {
        String id = e.getAttribute("id");
        // A missing class attribute gives an empty string, which Class.forName rejects, so the
        // action is dropped.
        String cls = e.getAttribute("class");
        String category = attr(e, "category");
        // the i-th value element names and labels the i-th value of an enumerated action
        List<Element> valueDefs = children(e, "value");
        try {
            Action a = createAction(cls);
            Object[] values = null;
            // getEnumConstants returns null for a type that is not an enum, and such an action is
            // then registered as a plain one.
            if (a instanceof EnumeratedAction) {
                values = ((EnumeratedAction) a).getValues();
            } else if (a instanceof EnumeratedAction2) {
                values = ((EnumeratedAction2) a).getType().getEnumConstants();
            }
            if (values == null) {
                register(id, a, category, e, null);
                return;
            }
            for (int i = 0; i < values.length; i++) {
                Action ai = i == 0 ? a : createAction(cls);
                if (ai instanceof EnumeratedAction) {
                    ((EnumeratedAction) ai).setValue(values[i]);
                } else {
                    ((EnumeratedAction2) ai).setValue((Enum) values[i]);
                }
                // Value elements pair with values by position: values beyond the last element get
                // a key derived from the value, and extra elements are ignored.
                Element vd = i < valueDefs.size() ? valueDefs.get(i) : null;
                String key = vd != null && vd.getAttribute("key").length() > 0
                    ? vd.getAttribute("key") : valueKey(values[i]);
                // The value element goes to register so its own name, icon or accelerator override
                // those of the action element.
                register(id + "." + key, ai, category, e, vd);
            }
        } catch (Throwable ex) {
            // an action that cannot be made (missing optional part) is left out of the GUI
            System.err.println("GUI action " + id + " (" + cls + ") not available: " + ex);
        }
    }

    /**
     * An enum gives its name; an int[] gives its elements joined by underscores, so {2, 3} gives
     * "2_3" and an empty array gives ""; anything else goes through String.valueOf, so null gives
     * "null".
     */
    private static String valueKey(Object value) {
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof int[]) {
            StringBuilder sb = new StringBuilder();
            for (int v : (int[]) value) {
                sb.append(sb.length() > 0 ? "_" : "").append(v);
            }
            return sb.toString();
        }
        return String.valueOf(value);
    }

    /**
     * Each action made is registered under its ACTION_COMMAND_KEY with the factory element's
     * category. Unlike register, no configure step runs, so names and icons come only from the
     * factory. A failure drops only the actions not yet added; earlier ones of the same factory
     * stay registered.
     */
    private void loadFactory(Element e) {
        String cls = e.getAttribute("class");
        try {
            ActionFactory f = (ActionFactory) Class.forName(cls).getDeclaredConstructor().newInstance();
            Action[] as = f.createActions();
            for (Action a : as) {
                initAction(a);
                String id = (String) a.getValue(Action.ACTION_COMMAND_KEY);
                actions.addAction(id, a, attr(e, "category"));
            }
        } catch (Throwable ex) {
            System.err.println("GUI action factory " + cls + " not available: " + ex);
        }
    }

    private void register(String id, Action a, String category, Element def, Element valueDef) {
        // Order matters: initAction first, then the action element's attributes, then the value
        // element's, each overriding the one before; the command key is filled in only when the
        // action has not set its own.
        initAction(a);
        configure(a, def, id);
        if (valueDef != null) {
            configure(a, valueDef, id);
        }
        if (a.getValue(Action.ACTION_COMMAND_KEY) == null) {
            a.putValue(Action.ACTION_COMMAND_KEY, id);
        }
        actions.addAction(id, a, category);
    }

    /**
     * Absent attributes are skipped, so values the action set itself stay in place.
     */
    private static void configure(Action a, Element e, String id) {
        String name = attr(e, "name");
        if (name != null) {
            LabelInfo.configure(a, name);
        } else if (a.getValue(Action.NAME) == null && a.getValue(Action.SMALL_ICON) == null) {
            a.putValue(Action.NAME, id);
        }
        String icon = attr(e, "icon");
        if (icon != null) {
            // An icon path that IconRepository cannot resolve leaves the existing icon in place.
            Icon i = IconRepository.getIcon(icon);
            if (i != null) {
                a.putValue(Action.SMALL_ICON, i);
            }
        }
        String largeIcon = attr(e, "largeIcon");
        if (largeIcon != null) {
            Icon i = IconRepository.getIcon(largeIcon);
            if (i != null) {
                a.putValue(Action.LARGE_ICON_KEY, i);
            }
        }
        String acc = attr(e, "accelerator");
        if (acc != null) {
            // KeyStroke.getKeyStroke returns null for a malformed string, which is then stored as
            // the accelerator.
            a.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(acc));
        }
        String desc = attr(e, "description");
        if (desc != null) {
            // One description serves as the long description, which the customization dialogs
            // show, and as the tooltip.
            a.putValue(Action.LONG_DESCRIPTION, desc);
            a.putValue(Action.SHORT_DESCRIPTION, desc);
        } else if ((a.getValue(Action.SHORT_DESCRIPTION) == null || name != null) && a.getValue(Action.NAME) != null) {
            // a value's name replaces the tooltip its action's id gave
            a.putValue(Action.SHORT_DESCRIPTION, LabelInfo.parse((String) a.getValue(Action.NAME)).getText());
        }
    }

    /**
     * The menus, toolbars and popups of a configuration element.
     */
    private GUIRegistry readLayout(Element root) {
        // Besides filling a new registry, records toolbar names and positions in this module's
        // maps, so reading a personal layout updates them too.
        GUIRegistry reg = new GUIRegistry();
        // Each menubar element replaces the previous menu bar, so with several the last one is
        // used; with none the registry keeps its initial group.
        for (Element mb : children(root, "menubar")) {
            DefaultItemGroup g = new DefaultItemGroup("menubar");
            readItems(mb, g);
            reg.setMenuBar(g);
        }
        for (Element tb : children(root, "toolbar")) {
            String id = tb.getAttribute("id");
            String name = attr(tb, "name");
            // A toolbar without a name is listed under its ID.
            toolBarNames.put(id, name != null ? name : id);
            toolBarPositions.put(id, position(attr(tb, "position")));
            // A missing name yields a DisplayProperties holding null, not a null
            // DisplayProperties.
            DefaultItemGroup g = new DefaultItemGroup(id, new DisplayProperties(name));
            readItems(tb, g);
            reg.addToolBar(g);
        }
        for (Element p : children(root, "popup")) {
            DefaultItemGroup g = new DefaultItemGroup(p.getAttribute("id"),
                    new DisplayProperties(attr(p, "name")));
            readItems(p, g);
            reg.addPopup(g);
        }
        return reg;
    }

    /**
     * Missing or unknown values give TOP; positionName maps the constants back, so positions
     * survive a write and read of the personal file.
     */
    private static int position(String s) {
        if ("left".equals(s)) {
            return SwingConstants.LEFT;
        } else if ("right".equals(s)) {
            return SwingConstants.RIGHT;
        } else if ("bottom".equals(s)) {
            return SwingConstants.BOTTOM;
        }
        return SwingConstants.TOP;
    }

    private static void readItems(Element parent, ItemGroup g) {
        // Separator IDs are numbered per group from 0 in document order (separator0, separator1,
        // ...), so they are unique only within their group.
        int sep = 0;
        for (Element e : children(parent, null)) {
            String tag = e.getTagName();
            if (tag.equals("item")) {
                // IDs are not checked against the action registry here; unknown ones add nothing
                // when components are built.
                g.add(new DefaultItem(e.getAttribute("id")));
            } else if (tag.equals("separator")) {
                g.add(new Separator("separator" + sep++));
            } else if (tag.equals("menu")) {
                DefaultItemGroup m = new DefaultItemGroup(e.getAttribute("id"),
                        new DisplayProperties(attr(e, "name")));
                // Recursion lets submenus nest to any depth.
                readItems(e, m);
                g.add(m);
            }
        }
    }

    // --- registry ---

    public ActionRegistry getActions() {
        return actions;
    }

    public GUIRegistry getGUIRegistry() {
        return guiRegistry;
    }

    /**
     * Makes the given menus and toolbars the current ones.
     */
    public void setGUIRegistry(GUIRegistry reg) {
        GUIRegistry old = guiRegistry;
        // The listener leaves the old registry, so later edits to a replaced registry no longer
        // drop the cached components.
        if (old != null) {
            old.removePropertyChangeListener(registryListener);
        }
        guiRegistry = reg;
        reg.addPropertyChangeListener(registryListener);
        guiChanged();
    }

    private void guiChanged() {
        // Only the cached menu bar and built toolbars are dropped; custom toolbars and open popups
        // stay. The null old value makes the event fire every time.
        menuBar = null;
        toolBars.clear();
        support.firePropertyChange("guiRegistry", null, guiRegistry);
    }

    public ModuleConfiguration getModuleConfiguration() {
        return moduleConfiguration;
    }

    /**
     * Goes back to the menus and toolbars the active configuration starts with.
     */
    public void resetCurrentConfiguration() {
        // A clone is installed so the stored defaults stay untouched by later edits; nothing
        // happens when no defaults are returned for the active configuration.
        GUIRegistry def = moduleConfiguration.getRegistryDefaults(moduleConfiguration.getActive());
        if (def != null) {
            setGUIRegistry(def.clone());
        }
    }

    public boolean isConfigurationLoaded() {
        return configurationLoaded;
    }

    // --- personalization ---

    public void setPersonalizationDirectory(String dir) {
        personalizationDirectory = dir;
    }

    private File getPersonalFile() {
        String dir = personalizationDirectory;
        if (dir == null) {
            // Without a configured directory, the directory returned by DotfileUtil.getDotDir is
            // used.
            dir = beldetia.util.DotfileUtil.getDotDir();
        }
        // With the name "default" the file is "default-gui.xml" in that directory.
        return new File(dir, configurationName + "-gui.xml");
    }

    /**
     * Takes the menus and toolbars saved in the personalization directory, if any.
     */
    public void loadPersonalisation() throws IOException {
        File f = getPersonalFile();
        // A missing personal file is not an error: the module counts as loaded with its current
        // layout.
        if (f.isFile()) {
            loadPersonalisation(f.toURI().toString(), null);
        } else {
            configurationLoaded = true;
        }
    }

    /**
     * Takes the menus and toolbars of a configuration file and the key strokes of a shortcut
     * file (lines "actionID=keystroke"). Either may be null.
     */
    public void loadPersonalisation(String configurationURL, String shortcutURL) throws IOException {
        if (configurationURL != null) {
            try {
                // The personal layout replaces the current registry but not the stored defaults,
                // so resetCurrentConfiguration still returns to the configuration's own layout; a
                // parse failure surfaces as IOException with its cause.
                setGUIRegistry(readLayout(parse(new URL(configurationURL))));
            } catch (ConfigurationException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        if (shortcutURL != null) {
            // The shortcut file uses java.util.Properties syntax; IDs without a registered action
            // are ignored, and a malformed key stroke stores a null accelerator.
            Properties p = new Properties();
            InputStream in = new URL(shortcutURL).openStream();
            try {
                p.load(in);
            } finally {
                in.close();
            }
            for (String id : p.stringPropertyNames()) {
                Action a = actions.getAction(id);
                if (a != null) {
                    a.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(p.getProperty(id)));
                }
            }
        }
        // Reached only when both parts succeed; an exception leaves the flag as it was.
        configurationLoaded = true;
    }

    /**
     * Saves the current menus and toolbars into the personalization directory.
     */
    public void writePersonalisation() throws IOException {
        File f = getPersonalFile();
        File dir = f.getParentFile();
        // The parent directory is created when needed; if it cannot be created, nothing is
        // written.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        OutputStream out = new FileOutputStream(f);
        try {
            // Written as UTF-8 to match the XML declaration on the next line.
            PrintWriter w = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
            w.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            w.println("<configuration name=\"" + esc(configurationName) + "\">");
            w.println(" <menubar>");
            // The elements match what readLayout reads, so the file can be loaded again by
            // loadPersonalisation.
            writeItems(w, guiRegistry.getMenuBar(), "  ");
            w.println(" </menubar>");
            for (String id : guiRegistry.getToolBarIDs()) {
                // A toolbar with no recorded position is written as "top" by positionName.
                Integer pos = toolBarPositions.get(id);
                w.println(" <toolbar id=\"" + esc(id) + "\" name=\"" + esc(getToolBarName(id))
                          + "\" position=\"" + positionName(pos) + "\">");
                writeItems(w, guiRegistry.getToolBar(id), "  ");
                w.println(" </toolbar>");
            }
            for (String id : guiRegistry.getPopupIDs()) {
                w.println(" <popup id=\"" + esc(id) + "\">");
                writeItems(w, guiRegistry.getPopup(id), "  ");
                w.println(" </popup>");
            }
            w.println("</configuration>");
            // Flushed explicitly because the finally block closes only the underlying stream, not
            // the writer.
            w.flush();
        } finally {
            out.close();
        }
    }

    private static String positionName(Integer pos) {
        if (pos == null) {
            return "top";
        }
        switch (pos.intValue()) {
        case SwingConstants.LEFT:
            return "left";
        case SwingConstants.RIGHT:
            return "right";
        case SwingConstants.BOTTOM:
            return "bottom";
        default:
            return "top";
        }
    }

    /**
     * Separators are written without IDs and renumbered when read back; groups become nested menu
     * elements indented one more space, and everything else becomes an item element.
     */
    private static void writeItems(PrintWriter w, ItemGroup g, String indent) {
        for (int i = 0; i < g.getItemCount(); i++) {
            Item it = g.getItem(i);
            if (it.isSeparator()) {
                w.println(indent + "<separator/>");
            } else if (it instanceof ItemGroup) {
                DisplayProperties dp = it.getDisplayProperties();
                String name = dp != null && dp.getDisplayName() != null ? dp.getDisplayName() : it.getID();
                w.println(indent + "<menu id=\"" + esc(it.getID()) + "\" name=\"" + esc(name) + "\">");
                writeItems(w, (ItemGroup) it, indent + " ");
                w.println(indent + "</menu>");
            } else {
                w.println(indent + "<item id=\"" + esc(it.getID()) + "\"/>");
            }
        }
    }

    private static String esc(String s) {
        // Escapes &, double quote and < for use in attribute values; & is replaced first so the
        // entities added by the later replacements are not escaped again. Null becomes an empty
        // string.
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    // --- components ---

    public void addPropertyChangeListener(String name, PropertyChangeListener l) {
        support.addPropertyChangeListener(name, l);
    }

    public void removePropertyChangeListener(String name, PropertyChangeListener l) {
        support.removePropertyChangeListener(name, l);
    }

    public void setToolbarFloatable(boolean b) {
        toolbarFloatable = b;
        // Applies to toolbars already built and, through the field, to those built later; custom
        // toolbars are left as they are.
        for (JToolBar tb : toolBars.values()) {
            tb.setFloatable(b);
        }
    }

    /**
     * The menu bar of the current menus, made again after any change of them.
     */
    public JMenuBar getMenuBar() {
        if (menuBar == null) {
            menuBar = createMenuBar();
        }
        return menuBar;
    }

    /**
     * A new menu bar of the current menus.
     */
    public JMenuBar getViewButtonMenuBar() {
        // Each call builds a separate bar that is neither cached nor cleared, so it does not
        // follow later layout changes.
        return createMenuBar();
    }

    private JMenuBar createMenuBar() {
        JMenuBar mb = new JMenuBar();
        ItemGroup g = guiRegistry.getMenuBar();
        for (int i = 0; i < g.getItemCount(); i++) {
            Item it = g.getItem(i);
            // Only visible groups become top-level menus; plain items and separators placed
            // directly in the menu bar are skipped.
            if (it instanceof ItemGroup && it.isVisible()) {
                mb.add(createMenu((ItemGroup) it));
            }
        }
        return mb;
    }

    /**
     * The menu's entries are made on its first selection rather than here, so building a bar looks
     * up no actions; dynamic entries are refreshed on every selection.
     */
    private JMenu createMenu(final ItemGroup g) {
        DisplayProperties dp = g.getDisplayProperties();
        final JMenu menu = new JMenu();
        // The label falls back to the group ID; a mnemonic is set only when LabelInfo reports a
        // non-zero one.
        LabelInfo li = LabelInfo.parse(dp != null && dp.getDisplayName() != null ? dp.getDisplayName() : g.getID());
        menu.setText(li.getText());
        if (li.getMnemonic() != 0) {
            menu.setMnemonic(li.getMnemonic());
        }
        menu.setName(g.getID());
        menu.addMenuListener(new MenuListener() {
            private boolean filled = false;

            public void menuSelected(MenuEvent e) {
                // Filled only once per JMenu; a layout change produces a new menu bar with new
                // menus instead of refilling this one.
                if (!filled) {
                    fillMenu(menu, g);
                    filled = true;
                }
                refreshDynamicItems(menu);
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
        return menu;
    }

    /**
     * Puts the items of the group into the menu or popup.
     */
    private void fillMenu(JComponent menu, ItemGroup g) {
        // Also used by populateHelpMenu, so the target may be any JComponent.
        for (int i = 0; i < g.getItemCount(); i++) {
            Item it = g.getItem(i);
            if (!it.isVisible()) {
                continue;
            }
            if (it.isSeparator()) {
                addSeparator(menu);
            } else if (it instanceof ItemGroup) {
                menu.add(createMenu((ItemGroup) it));
            } else {
                // Stubs are replaced by their real action first; an ID without an action gives
                // null and adds nothing.
                Action a = resolve(actions.getAction(it.getID()));
                if (a instanceof DynamicMenuProvider) {
                    // A dynamic action gets an invisible marker holding the action, which
                    // refreshDynamicItems expands into real entries each time the menu opens.
                    JMenuItem marker = new JMenuItem();
                    marker.setVisible(false);
                    marker.putClientProperty(PLACEHOLDER, a);
                    menu.add(marker);
                } else if (a != null) {
                    final JMenuItem mi = createMenuItem(a);
                    // an action may hide its entry (e.g. Transfer while nothing takes the structure)
                    mi.setVisible(!Boolean.FALSE.equals(a.getValue("Visible")));
                    // Keeps the item's visibility tied to the action's "Visible" value after the
                    // menu is built; only FALSE hides it, and null or any other value shows it.
                    a.addPropertyChangeListener(new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent evt) {
                            if ("Visible".equals(evt.getPropertyName())) {
                                mi.setVisible(!Boolean.FALSE.equals(evt.getNewValue()));
                            }
                        }
                    });
                    menu.add(mi);
                }
            }
        }
    }

    private static void addSeparator(JComponent menu) {
        // Containers that are neither JMenu nor JPopupMenu get no separator.
        if (menu instanceof JMenu) {
            ((JMenu) menu).addSeparator();
        } else if (menu instanceof JPopupMenu) {
            ((JPopupMenu) menu).addSeparator();
        }
    }

    /**
     * Puts the current entries of the dynamic actions after their markers.
     */
    @SuppressWarnings("unchecked")
    private void refreshDynamicItems(JMenu menu) {
        // Entries added on the previous opening are kept on the marker under PLACEHOLDER +
        // ".items"; they are removed before the current list is inserted right after the marker,
        // in order. Example: a marker at index 3 with items {a, null, b} puts a at 4, a separator
        // at 5 and b at 6.
        JPopupMenu pm = menu.getPopupMenu();
        // getComponents returns a copy, so removing and inserting entries does not disturb this
        // loop.
        Component[] cs = pm.getComponents();
        for (Component c : cs) {
            if (c instanceof JComponent && ((JComponent) c).getClientProperty(PLACEHOLDER) != null) {
                JComponent marker = (JComponent) c;
                List<Component> old = (List<Component>) marker.getClientProperty(PLACEHOLDER + ".items");
                if (old != null) {
                    for (Component o : old) {
                        pm.remove(o);
                    }
                }
                List<Component> added = new ArrayList<Component>();
                DynamicMenuProvider p = (DynamicMenuProvider) marker.getClientProperty(PLACEHOLDER);
                Action[] items = p.getMenuItems();
                // Taken after the old entries are removed, so it is the marker's current position.
                int idx = pm.getComponentIndex(marker);
                for (int k = 0; items != null && k < items.length; k++) {
                    // a null entry of a dynamic list is a separator
                    Component mi = items[k] != null ? createMenuItem(items[k]) : new JPopupMenu.Separator();
                    pm.insert(mi, idx + 1 + k);
                    added.add(mi);
                }
                marker.putClientProperty(PLACEHOLDER + ".items", added);
            }
        }
    }

    /**
     * A stub is replaced by the instance it makes. When that instance is null, the stub itself is
     * kept unless the stub reports that null is allowed; then null is returned and the entry is
     * left out.
     */
    private static Action resolve(Action a) {
        if (a instanceof ActionStub) {
            Action real = ((ActionStub) a).newInstance();
            return real != null || ((ActionStub) a).canReturnNull() ? real : a;
        }
        return a;
    }

    private static JMenuItem createMenuItem(Action a) {
        // A provider's own menu item is used unless it returns null.
        if (a instanceof ComponentProvider.MenuItemProvider) {
            JMenuItem mi = ((ComponentProvider.MenuItemProvider) a).getMenuItem();
            if (mi != null) {
                return mi;
            }
        }
        JMenuItem mi;
        // Toggle actions become check box items, or radio items when they are also marked radio.
        if (AbstractExtendedAction.isToggle(a)) {
            mi = AbstractExtendedAction.isRadio(a) ? new JRadioButtonMenuItem(a) : new JCheckBoxMenuItem(a);
        } else {
            mi = new JMenuItem(a);
        }
        // menus show the small icon only
        mi.setIcon((Icon) a.getValue(Action.SMALL_ICON));
        return mi;
    }

    /**
     * The ids of the toolbars.
     */
    public String[] getToolBarIDs() {
        // Registry toolbars come first in their order, then custom ones; an ID present in both
        // appears twice.
        List<String> ids = new ArrayList<String>();
        for (String id : guiRegistry.getToolBarIDs()) {
            ids.add(id);
        }
        ids.addAll(customToolBars.keySet());
        return ids.toArray(new String[ids.size()]);
    }

    public String getToolBarName(String id) {
        String name = toolBarNames.get(id);
        return name != null ? name : id;
    }

    public int getToolBarPosition(String id) {
        Integer p = toolBarPositions.get(id);
        return p != null ? p.intValue() : SwingConstants.TOP;
    }

    /**
     * The toolbar of the id, made when first asked for.
     */
    public JToolBar getToolBar(String id) {
        // Custom toolbars are returned before registry toolbars with the same ID. Registry
        // toolbars are built once and cached until the layout changes; an unknown ID gives null.
        JToolBar tb = customToolBars.get(id);
        if (tb != null) {
            return tb;
        }
        tb = toolBars.get(id);
        if (tb == null) {
            ItemGroup g = guiRegistry.getToolBar(id);
            if (g == null) {
                return null;
            }
            tb = createToolBar(id, g);
            toolBars.put(id, tb);
        }
        return tb;
    }

    private JToolBar createToolBar(String id, ItemGroup g) {
        int pos = getToolBarPosition(id);
        // Left and right positions give a vertical toolbar; every other position gives a
        // horizontal one.
        JToolBar tb = new JToolBar(getToolBarName(id),
                pos == SwingConstants.LEFT || pos == SwingConstants.RIGHT
                ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);
        tb.setName(getToolBarName(id));
        tb.setFloatable(toolbarFloatable);
        tb.setRollover(true);
        for (int i = 0; i < g.getItemCount(); i++) {
            Item it = g.getItem(i);
            if (!it.isVisible()) {
                continue;
            }
            if (it.isSeparator()) {
                tb.addSeparator();
                continue;
            }
            // Unknown IDs and stubs that resolve to null add no button.
            Action a = resolve(actions.getAction(it.getID()));
            if (a == null) {
                continue;
            }
            AbstractButton b = AbstractExtendedAction.isToggle(a) ? new JToggleButton(a) : new JButton(a);
            // A button whose action has either icon shows only the icon; an action without icons
            // keeps its text.
            if (a.getValue(Action.SMALL_ICON) != null || a.getValue(Action.LARGE_ICON_KEY) != null) {
                b.setHideActionText(true);
            }
            // Not focusable, so clicking a button leaves keyboard focus where it was.
            b.setFocusable(false);
            tb.add(b);
        }
        return tb;
    }

    /**
     * Adds a toolbar made elsewhere (for example the user's templates).
     */
    public void addCustomToolBar(String id, JToolBar toolBar) {
        // An existing ID is replaced; the listed name is the toolbar's component name, or the ID
        // when it has none. The event carries the ID as its new value.
        customToolBars.put(id, toolBar);
        toolBarNames.put(id, toolBar.getName() != null ? toolBar.getName() : id);
        support.firePropertyChange("toolBars", null, id);
    }

    /**
     * Switches the buttons of a toolbar on or off.
     */
    public ToolBarController getToolBarController(String id) {
        // For an unknown ID the controller holds null, and its setEnabled does nothing.
        return new ToolBarController(getToolBar(id));
    }

    /**
     * Enables or disables the buttons of one toolbar.
     */
    public static class ToolBarController {
        private final JToolBar toolBar;

        ToolBarController(JToolBar toolBar) {
            this.toolBar = toolBar;
        }

        public void setEnabled(boolean enabled) {
            if (toolBar == null) {
                return;
            }
            toolBar.setEnabled(enabled);
            for (Component c : toolBar.getComponents()) {
                // Disabling turns every component off. Enabling leaves a button bound to a
                // disabled action off: with enabled true and an action whose isEnabled is false,
                // the button gets false.
                c.setEnabled(enabled && (!(c instanceof AbstractButton)
                        || ((AbstractButton) c).getAction() == null
                        || ((AbstractButton) c).getAction().isEnabled()));
            }
        }
    }

    /**
     * The context of a popup; subclasses put in what the popup is opened for.
     */
    protected Context createPopupContext(MouseEvent e) {
        return new Context();
    }

    /**
     * Shows the popup of the id at the mouse event; returns it, or null if it has no entries.
     */
    public JPopupMenu showPopup(String id, MouseEvent e) {
        // The popup is built anew on each call from the current layout and context, so its entries
        // reflect the state at the time of the click.
        ItemGroup g = guiRegistry.getPopup(id);
        if (g == null) {
            return null;
        }
        Context ctx = createPopupContext(e);
        JPopupMenu pm = new JPopupMenu();
        fillPopup(pm, g, ctx);
        // Returns null without showing anything when every entry was filtered out.
        if (pm.getComponentCount() == 0) {
            return null;
        }
        pm.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent pe) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent pe) {
                // Leaves the list of open popups when it hides, so dispose handles only popups
                // still open.
                popups.remove(pe.getSource());
            }

            public void popupMenuCanceled(PopupMenuEvent pe) {
            }
        });
        popups.add(pm);
        pm.show(e.getComponent(), e.getX(), e.getY());
        return pm;
    }

    private void fillPopup(JComponent menu, ItemGroup g, Context ctx) {
        // Separators are deferred: one is inserted only when something was already added and a
        // later item actually adds entries, so no leading, trailing or doubled separators appear.
        // Example: [sep, a, sep, sep, b, sep] gives a, separator, b.
        boolean pendingSeparator = false;
        for (int i = 0; i < g.getItemCount(); i++) {
            Item it = g.getItem(i);
            if (!it.isVisible()) {
                continue;
            }
            if (it.isSeparator()) {
                pendingSeparator = menu.getComponentCount() > 0;
                continue;
            }
            List<JComponent> items = new ArrayList<JComponent>();
            if (it instanceof ItemGroup) {
                DisplayProperties dp = it.getDisplayProperties();
                JMenu sub = new JMenu(LabelInfo.parse(dp != null && dp.getDisplayName() != null
                        ? dp.getDisplayName() : it.getID()).getText());
                // Submenus are filled recursively and dropped when they end up empty.
                fillPopup(sub, (ItemGroup) it, ctx);
                if (sub.getItemCount() > 0) {
                    items.add(sub);
                }
            } else {
                Action a = resolve(actions.getAction(it.getID()));
                if (a instanceof PopupActionProvider) {
                    // A popup-aware action supplies an instance bound to this popup's context; a
                    // null result leaves the entry out.
                    a = ((PopupActionProvider) a).createLocalInstance(ctx);
                }
                // An entry is hidden when "Visible" is FALSE, or when the action is disabled and
                // its "DisabledActionVisibleInPopup" value is FALSE; a disabled action without
                // that value is still shown, disabled.
                if (a != null && (Boolean.FALSE.equals(a.getValue("Visible")) || !a.isEnabled()
                        && Boolean.FALSE.equals(a.getValue("DisabledActionVisibleInPopup")))) {
                    a = null;
                }
                if (a instanceof DynamicMenuProvider) {
                    // Dynamic actions are expanded inline when the popup is built, with null
                    // entries shown as separators.
                    Action[] as = ((DynamicMenuProvider) a).getMenuItems();
                    for (int k = 0; as != null && k < as.length; k++) {
                        items.add(as[k] != null ? createMenuItem(as[k]) : new JPopupMenu.Separator());
                    }
                } else if (a != null) {
                    items.add(createMenuItem(a));
                }
            }
            if (!items.isEmpty() && pendingSeparator) {
                addSeparator(menu);
                pendingSeparator = false;
            }
            for (JComponent c : items) {
                menu.add(c);
            }
        }
    }

    /**
     * Puts the items of the "help" menu into the container.
     */
    public void populateHelpMenu(Container c) {
        // Looks for a top-level group with the ID "help", and the last one found is used. Nothing
        // is added when there is none or when the container is not a JComponent.
        ItemGroup help = null;
        ItemGroup mb = guiRegistry.getMenuBar();
        for (int i = 0; i < mb.getItemCount(); i++) {
            if ("help".equals(mb.getItem(i).getID()) && mb.getItem(i) instanceof ItemGroup) {
                help = (ItemGroup) mb.getItem(i);
            }
        }
        if (help != null && c instanceof JComponent) {
            fillMenu((JComponent) c, help);
        }
    }

    /**
     * Makes the accelerators of the actions work in the component's window.
     */
    public void bindComponent(JComponent c) {
        // Only actions that have an accelerator are bound, keyed by their ID in the
        // WHEN_IN_FOCUSED_WINDOW input map, so the keys work anywhere in that window. The key
        // strokes are read at call time, so accelerators set later, such as from a shortcut file,
        // are bound only by another call.
        for (String id : actions.getActionIDs()) {
            Action a = actions.getAction(id);
            KeyStroke ks = (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);
            if (ks != null) {
                c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, id);
                c.getActionMap().put(id, a);
            }
        }
    }

    /**
     * Shares the actions through the given action map (or stops sharing with null).
     */
    public void setActionMap(ActionMap map) {
        // A null map returns without any change; otherwise every action is put under its ID,
        // replacing existing entries with the same keys.
        if (map == null) {
            return;
        }
        for (String id : actions.getActionIDs()) {
            map.put(id, actions.getAction(id));
        }
    }

    public void updateUI() {
        // Updates only the cached menu bar and the built toolbars; custom toolbars and bars from
        // getViewButtonMenuBar are not included.
        if (menuBar != null) {
            SwingUtilities.updateComponentTreeUI(menuBar);
        }
        for (JToolBar tb : toolBars.values()) {
            SwingUtilities.updateComponentTreeUI(tb);
        }
    }

    public void dispose() {
        // Iterates over a copy because hiding a popup removes it from popups through its listener.
        for (JPopupMenu pm : new ArrayList<JPopupMenu>(popups)) {
            pm.setVisible(false);
        }
        popups.clear();
        // With the caches cleared, the next getMenuBar or getToolBar builds new components.
        toolBars.clear();
        menuBar = null;
    }
}
