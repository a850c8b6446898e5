/*
 * Keeps a sketch panel's template settings in a Properties object whose defaults list the built-in
 * template sets, and turns those settings into entries of the shared TemplateLibrary singleton,
 * toolbar templates on a TemplatePresentationModel, and a cached array of clean-2D molecules. init
 * creates the model, reads the user's properties file unless running sandboxed, registers every
 * "<set>.name" key as a library set, and then applies the stored numeric settings. The public
 * setters change a value, write it under its key and save the file again. Toolbar contents are
 * rebuilt on a background thread that locks the library, the same monitor held while sets are
 * loaded. The tmplsN, ttmplsN and xtmpls parameters can replace or drop library sets after init.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateDialogFactory;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.templates.TemplateLibrary;
import beldetia.marvin.sketch.templates.TemplateSet;
import beldetia.marvin.sketch.templates.TemplateSetLocation;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.swing.JOptionPane;

public class TemplateHandler {
    // the template clean behaviors
    public static final int AS_DEFINED = 0;
    public static final int PERFORM_2D_CLEAN = 1;
    public static final int PERFORM_3D_CLEAN = 2;
    /**
     * Serves two roles: it bounds the tmplsN/ttmplsN scan in setProperties to indices 0 through
     * 127, and it is the suffix of MYTEMPLATES_KEY, which gives "tmpls128".
     */
    public static final int MYTEMPLATES_GROUP_INDEX = 128;


    public static final String MYTEMPLATES_KEY = "tmpls" + String.valueOf(MYTEMPLATES_GROUP_INDEX);

    /**
     * Prefix stripped from the tmpls128 value before the remainder is passed to the library as the
     * My Templates property.
     */
    public static final String DEFAULT_MY_TEMPLATES_VALUE = "*My Templates*";

    private SketchPanel sketchPanel;

    /**
     * Created by init; every method that reads it assumes init has already run.
     */
    private TemplatePresentationModel templatePresentationModel = null;

    private TemplateToolBar templateToolBar;
    /**
     * Non-null only while the dialog opened by setTemplateLibraryManagerVisible(true) is open, and
     * reset to null when it is closed.
     */
    private AbstractDialog templateLibraryManager;

    /**
     * Null until init runs, and init treats null as "not yet initialised", so later calls do
     * nothing. Keys take the form "<set>.name", ".location", ".toolbar", ".index" and ".clean2D"
     * for top-level sets, and "<parent>.extratoolbar.<child>" or "<parent>.extraclean2D.<child>"
     * for nested sets.
     */
    private Properties templateProperties;
    /**
     * Set by the first ttmpls parameter, so that clearing every set's toolbar flag happens only
     * once per handler.
     */
    private boolean manualToolbarSetting = false;
    private boolean toolBarCustomizationEnabled = true;

    private int templateBehavior = AS_DEFINED;
    private int templateLabelSize = 100;

    /**
     * Static, so the value is shared by every handler; it becomes false when the
     * isMyTemplatesEnabled parameter is "false".
     */
    public static boolean myTemplatesEnabled = true;

    /**
     * Sets whose templates feed getClean2DTemplates. It is filled from the properties at load time
     * and changed by setClean2DTemplates.
     */
    private ArrayList<TemplateSet> clean2DTemplates = new ArrayList<TemplateSet>();
    /**
     * Cache built by getClean2DTemplates; it is rebuilt only while clean2DUpdateNeeded is true.
     */
    private Molecule[] clean2DMolecules = null;
    private boolean clean2DUpdateNeeded = true;


    public TemplateHandler(SketchPanel sketchPanel) {
        this.sketchPanel = sketchPanel;
    }


    /**
     * The model must exist before initTemplateSettings, which writes the stored counts into it.
     * initTemplatePresentationModel then attaches the toolbar to that model.
     */
    public void init() {

        if (templateProperties == null) {
            templatePresentationModel = new TemplatePresentationModel(sketchPanel);
            initTemplateSets(true);
            initTemplateSettings();
            initTemplatePresentationModel();

            // the legacy template.2d and template.3d parameters override the stored clean behavior
            if (sketchPanel.getParameter("template.2d") != null) {
                templateBehavior = PERFORM_2D_CLEAN;
            } else if (sketchPanel.getParameter("template.3d") != null) {
                templateBehavior = PERFORM_3D_CLEAN;
            }
        }

    }

    /**
     * @return the template clean behavior, normally one of AS_DEFINED, PERFORM_2D_CLEAN, PERFORM_3D_CLEAN
     */
    public int getTemplateBehavior() {
        return templateBehavior;
    }

    /**
     * Sets the template clean behavior and saves it.
     *
     * @param templateBehavior one of {@link #AS_DEFINED},
     * {@link #PERFORM_2D_CLEAN} or {@link #PERFORM_3D_CLEAN}
     */
    public void setTemplateBehavior(int templateBehavior) {
        // Needs init to have run first, because templateProperties is null before then.
        this.templateBehavior = templateBehavior;

        templateProperties.setProperty("behavior", "" + templateBehavior);
        saveTemplateSettings();

    }

    /**
     * Return the template labels size set in the library manager.
     * @return
     */
    public int getTemplateLabelSize() {
        return templateLabelSize;
    }

    /**
     * Sets the labels size in the library manager.
     * @param templateLabelSize
     */
    public void setTemplateLabelSize(int templateLabelSize) {
        // Needs the library manager dialog to be open: templateLibraryManager is null until it is
        // shown.
        this.templateLabelSize = templateLabelSize;
        ((TemplateLibraryManager)templateLibraryManager).setTemplateLabelSize(templateLabelSize);

        templateProperties.setProperty("labelSize", ""+templateLabelSize);
        saveTemplateSettings();
    }

    public void setMaxTemplateCount(int maxTemplateCount) {
        templatePresentationModel.setMaxTemplateCount(maxTemplateCount);

        templateProperties.setProperty("maxTemplateCount", ""+maxTemplateCount);
        saveTemplateSettings();
    }

    public void setMaxToolBarActionCount(int maxToolBarActionCount) {
        templatePresentationModel.setMaxToolBarActionCount(maxToolBarActionCount);

        templateProperties.setProperty("maxToolbarTemplateCount", ""+maxToolBarActionCount);
        saveTemplateSettings();
    }


    
    /**
     * Position of the set in the library's ordering of top-level locations.
     */
    private int getIndex(TemplateSet set){
        return TemplateLibrary.getInstance().getTemplateSetLocationIndex(set);
    }

    /**
     * Only top-level sets move: a nested set's location carries its parent's name, so the name
     * check fails for it. Both locations' indices are read after replaceTemplateSets and stored as
     * ".index", so the saved order follows the swap. The toolbar is then rebuilt.
     */
    public boolean moveTemplateSetUp(TemplateSet templateSet){
        TemplateLibrary library = TemplateLibrary.getInstance();
        int i = getIndex(templateSet);
        TemplateSetLocation tloc1 = library.getTemplateSetLocation(templateSet);
        if(i>0&&tloc1.getName().equals(templateSet.getName())){
            TemplateSetLocation tloc2 = library.getTemplateSetLocation(i-1);
            library.replaceTemplateSets(i, i-1);
            templateProperties.setProperty(tloc1.getName()+".index", ""+tloc1.getIndex());
            templateProperties.setProperty(tloc2.getName()+".index", ""+tloc2.getIndex());
            saveTemplateSettings();
            setToolbarTemplateActions();
            return true;
        }
        return false;
    }
    /**
     * Mirror of moveTemplateSetUp. The last position is excluded because it has no successor to
     * swap with.
     */
    public boolean moveTemplateSetDown(TemplateSet templateSet){
        TemplateLibrary library = TemplateLibrary.getInstance();
        int i = getIndex(templateSet);
        TemplateSetLocation tloc1 = library.getTemplateSetLocation(templateSet);
        if(i!=library.getTemplateSetCount()-1&&tloc1.getName().equals(templateSet.getName())){
            TemplateSetLocation tloc2 = library.getTemplateSetLocation(i+1);
            library.replaceTemplateSets(i, i+1);
            templateProperties.setProperty(tloc1.getName()+".index", ""+tloc1.getIndex());
            templateProperties.setProperty(tloc2.getName()+".index", ""+tloc2.getIndex());            
            saveTemplateSettings();
            setToolbarTemplateActions();
            return true;
        }
        return false;
    }
    

    /**
     * Built lazily: takes up to maxTemplateCount templates from each clean-2D set, sorts them by
     * atom count in descending order (a 10-atom ring comes before a 6-atom ring), and caches their
     * molecules. A clone of the array is returned, so callers cannot reorder the cache.
     */
    public Molecule[] getClean2DTemplates(){
        if(clean2DUpdateNeeded){
            ArrayList<Template> templates = new ArrayList<Template>();
            for (TemplateSet set : clean2DTemplates) {
                templates.addAll(set.getTemplates(templatePresentationModel.getMaxTemplateCount()));
            }
            Collections.sort(templates, new Clean2DTemplateComparator());
            clean2DMolecules = new Molecule[templates.size()];
            int i=0;
            for (Template t : templates) {
                clean2DMolecules[i++] = t.getMolecule();
            }
            clean2DUpdateNeeded = false;
        }
        return clean2DMolecules.clone();
    }

    /**
     * Negating the ascending comparison gives descending atom count. Equal counts compare as 0,
     * and Collections.sort is stable, so those templates keep their set order.
     */
    private static class Clean2DTemplateComparator implements Comparator<Template>{
        public int compare(Template o1, Template o2) {
            Integer a1 = o1.getMolecule().getAtomCount();
            Integer a2 = o2.getMolecule().getAtomCount();
            return -1 * a1.compareTo(a2);
        }
    }

    /**
     * Each stored value must parse as a decimal integer. Keys that are absent leave the field
     * defaults (label size 100, AS_DEFINED) or the model's own counts unchanged.
     */
    private void initTemplateSettings() {

        if(templateProperties.containsKey("labelSize"))
            templateLabelSize = Integer.parseInt(templateProperties.get("labelSize").toString());
        if(templateProperties.containsKey("behavior"))
            templateBehavior = Integer.parseInt(templateProperties.get("behavior").toString());
        if(templateProperties.containsKey("maxTemplateCount"))
             templatePresentationModel.setMaxTemplateCount(Integer.parseInt(templateProperties.get("maxTemplateCount").toString()));
        if(templateProperties.containsKey("maxToolbarTemplateCount"))
            templatePresentationModel.setMaxToolBarActionCount(Integer.parseInt(templateProperties.get("maxToolbarTemplateCount").toString()));

    }

    /**
     * The built-in sets act as Properties defaults: getProperty falls back to them, and
     * stringPropertyNames includes their keys. Loading the user file adds keys or overrides them.
     * reinit passes false, so only the defaults are used.
     */
    private void initTemplateSets(boolean userPropertiesAllowed) {
        templateProperties = new Properties(getDefaultTemplateSets());
        if (userPropertiesAllowed && !Environment.UNTRUSTED) {
            // read the user file if allowed and not running sandboxed
            InputStream is;
            try {
                is = DotfileUtil.open("marvin.templates.properties");
                templateProperties.load(is);
            } catch (IOException e) {
                // fall back to the defaults
            }
        }
        // Copied into a HashSet because stringPropertyNames returns an unmodifiable set, and the
        // next step removes a key from it.
        Set<String> keys = new HashSet<String>(templateProperties.stringPropertyNames());

        String s = sketchPanel.getParameter("isMyTemplatesEnabled");
        if (s != null && s.equals("false")) {
            // Only the local key copy loses the entry, so My Templates is not registered in the
            // library while its properties stay in place and are still saved.
            keys.remove("My Templates.name");

            myTemplatesEnabled = false;
        }

        Iterator<String> i = keys.iterator();
        // Locks the library singleton, the same monitor ToolBarActionValidator takes, so the
        // toolbar thread never walks a half-loaded set list.
        synchronized (TemplateLibrary.getInstance()) {
            while (i.hasNext()) {
                String key = i.next();
                if (key.endsWith(".name")) {
                    String name = templateProperties.getProperty(key);
                    // For example, "Rings.name" becomes "Rings", which then reads "Rings.location"
                    // (/beldetia/marvin/templates/rings.t) and "Rings.index" (2).
                    key = key.substring(0, key.length() - ".name".length());
                    String path = templateProperties.getProperty(key + ".location");
                    String index = templateProperties.getProperty(key + ".index");
                    // A set without an ".index" key is passed -1; sortTemplateSets then orders the
                    // whole library.
                    int idx = index == null ? -1 : Integer.parseInt(index); 
                    TemplateLibrary.getInstance().addCustomTemplateSet(name, path, idx);
                }
            }
            TemplateLibrary.getInstance().sortTemplateSets();
            initClean2DTemplates();
        }

    }

    /**
     * Each built-in set gets four keys, with indices 1 to 21. Only Generic and My Templates start
     * on the toolbar. No ".clean2D" keys are defined, so parseBoolean(null) makes every default
     * set non-clean-2D.
     */
    private static Properties getDefaultTemplateSets() {
        Properties props = new Properties();
        props.setProperty("Generic.name", "Generic");
        props.setProperty("Generic.location", "/beldetia/marvin/templates/generic.csmol");
        props.setProperty("Generic.toolbar", "true");
        props.setProperty("Generic.index", "1");
        props.setProperty("Rings.name", "Rings");
        props.setProperty("Rings.location", "/beldetia/marvin/templates/rings.t");
        props.setProperty("Rings.toolbar", "false");
        props.setProperty("Rings.index", "2");
        props.setProperty("Amino Acids.name", "Amino Acids");
        props.setProperty("Amino Acids.location", "/beldetia/marvin/templates/aminoacids.t");
        props.setProperty("Amino Acids.toolbar", "false");
        props.setProperty("Amino Acids.index", "3");
        props.setProperty("Aromatics.name", "Aromatics");
        props.setProperty("Aromatics.location", "/beldetia/marvin/templates/aromatics.t");
        props.setProperty("Aromatics.toolbar", "false");
        props.setProperty("Aromatics.index", "4");
        props.setProperty("Bicyclics.name", "Bicyclics");
        props.setProperty("Bicyclics.location", "/beldetia/marvin/templates/bicycles.t");
        props.setProperty("Bicyclics.toolbar", "false");
        props.setProperty("Bicyclics.index", "5");
        props.setProperty("Bridged Polycyclics.name", "Bridged Polycyclics");
        props.setProperty("Bridged Polycyclics.location", "/beldetia/marvin/templates/bridged_polycycles.t");
        props.setProperty("Bridged Polycyclics.toolbar", "false");
        props.setProperty("Bridged Polycyclics.index", "6");
        props.setProperty("Crown Ethers.name", "Crown Ethers");
        props.setProperty("Crown Ethers.location", "/beldetia/marvin/templates/crown_ethers.t");
        props.setProperty("Crown Ethers.toolbar", "false");
        props.setProperty("Crown Ethers.index", "7");
        props.setProperty("Cycloalkanes.name", "Cycloalkanes");
        props.setProperty("Cycloalkanes.location", "/beldetia/marvin/templates/cycloalkanes.t");
        props.setProperty("Cycloalkanes.toolbar", "false");
        props.setProperty("Cycloalkanes.index", "8");
        props.setProperty("Heterocycles.name", "Heterocycles");
        props.setProperty("Heterocycles.location", "/beldetia/marvin/templates/heterocycles.t");
        props.setProperty("Heterocycles.toolbar", "false");
        props.setProperty("Heterocycles.index", "9");
        props.setProperty("Polycyclics.name", "Polycyclics");
        props.setProperty("Polycyclics.location", "/beldetia/marvin/templates/polycyclics.t");
        props.setProperty("Polycyclics.toolbar", "false");
        props.setProperty("Polycyclics.index", "10");
        props.setProperty("Homology Groups.name", "Homology Groups");
        props.setProperty("Homology Groups.location", "/beldetia/marvin/templates/homologyGroups.mrv");
        props.setProperty("Homology Groups.toolbar", "false");
        props.setProperty("Homology Groups.index", "11");
        props.setProperty("Alpha D sugars.name", "Alpha D sugars");
        props.setProperty("Alpha D sugars.location", "/beldetia/marvin/templates/sugars_alpha_D.mrv");
        props.setProperty("Alpha D sugars.toolbar", "false");
        props.setProperty("Alpha D sugars.index", "12");
        props.setProperty("Beta D sugars.name", "Beta D sugars");
        props.setProperty("Beta D sugars.location", "/beldetia/marvin/templates/sugars_beta_D.mrv");
        props.setProperty("Beta D sugars.toolbar", "false");
        props.setProperty("Beta D sugars.index", "13");
        props.setProperty("Deoxynucleosides.name", "Deoxynucleosides");
        props.setProperty("Deoxynucleosides.location", "/beldetia/marvin/templates/deoxynucleosides.mrv");
        props.setProperty("Deoxynucleosides.toolbar", "false");
        props.setProperty("Deoxynucleosides.index", "14");
        props.setProperty("Flavonoids.name", "Flavonoids");
        props.setProperty("Flavonoids.location", "/beldetia/marvin/templates/flavonoids.mrv");
        props.setProperty("Flavonoids.toolbar", "false");
        props.setProperty("Flavonoids.index", "15");
        props.setProperty("Nucleobases.name", "Nucleobases");
        props.setProperty("Nucleobases.location", "/beldetia/marvin/templates/nucleobases.mrv");
        props.setProperty("Nucleobases.toolbar", "false");
        props.setProperty("Nucleobases.index", "16");
        props.setProperty("Nucleosides.name", "Nucleosides");
        props.setProperty("Nucleosides.location", "/beldetia/marvin/templates/nucleosides.mrv");
        props.setProperty("Nucleosides.toolbar", "false");
        props.setProperty("Nucleosides.index", "17");
        props.setProperty("Protoalkaloids.name", "Protoalkaloids");
        props.setProperty("Protoalkaloids.location", "/beldetia/marvin/templates/protoalkaloids.mrv");
        props.setProperty("Protoalkaloids.toolbar", "false");
        props.setProperty("Protoalkaloids.index", "18");
        props.setProperty("True Alkaloids.name", "True Alkaloids");
        props.setProperty("True Alkaloids.location", "/beldetia/marvin/templates/true_alkaloids.mrv");
        props.setProperty("True Alkaloids.toolbar", "false");
        props.setProperty("True Alkaloids.index", "19");
        props.setProperty("Vitamins.name", "Vitamins");
        props.setProperty("Vitamins.location", "/beldetia/marvin/templates/vitamins.mrv");
        props.setProperty("Vitamins.toolbar", "false");
        props.setProperty("Vitamins.index", "20");
        // My Templates uses a plain identifier as its location rather than a resource path like
        // the other sets.
        props.setProperty("My Templates.name", "My Templates");
        props.setProperty("My Templates.location", "marvin.mytemplates");
        props.setProperty("My Templates.toolbar", "true");
        props.setProperty("My Templates.index", "21");
        return props;
    }

    public TemplateToolBar getTemplateToolBar() {
        return templateToolBar;
    }

    public TemplateDisplayOption getToolBarDisplayOptions() {
        // Needs init to have created the toolbar.
        return templateToolBar.getDisplayOptions();
    }

    public AbstractDialog getTemplateLibraryManager() {
        return templateLibraryManager;
    }

    public boolean isTemplateLibraryManagerVisible() {
        return templateLibraryManager!=null && templateLibraryManager.isVisible();
    }

    /**
     * Opening loads the dialog factory by class name at runtime; if MarvinModule.load returns
     * null, nothing is opened and the field is left unchanged. Closing expects the dialog to be
     * open.
     */
    public void setTemplateLibraryManagerVisible(boolean b) {
        if (b) {
            TemplateDialogFactory df = (TemplateDialogFactory) MarvinModule.load("sketch.swing.TemplateDialogFactoryImpl", sketchPanel);
            if (df != null) {
                df.setSketchPanel(sketchPanel);
                templateLibraryManager = (AbstractDialog) df.createTemplateLibraryDialog();
                ((TemplateLibraryManager)templateLibraryManager).setTemplateLabelSize(templateLabelSize);
                templateLibraryManager.open();
            }
        } else {
            templateLibraryManager.close();
            templateLibraryManager = null;
        }
    }

    /**
     * Does nothing when My Templates is disabled. After adding the molecule, the toolbar is
     * rebuilt; user abbreviation groups are refreshed only when the molecule carries an
     * abbreviation.
     */
    public void addToMyTemplates(Molecule m) {
        if (!myTemplatesEnabled) {
            return;
        }
        TemplateLibrary templateLibrary = TemplateLibrary.getInstance();
        templateLibrary.addToMyTemplates(m);
        setToolbarTemplateActions();

        if (Template.getAbbreviation(m) != null)
            setUserAbbreviations();
    }

    /**
     * Same flow as addToMyTemplates, but for removal; the abbreviation check uses the removed
     * template's molecule.
     */
    public void removeMyTemplate(Template t) {
        if (!myTemplatesEnabled) {
            return;
        }
        TemplateLibrary.getInstance().removeMyTemplate(t);
        setToolbarTemplateActions();

        if (Template.getAbbreviation(t.getMolecule()) != null)
            setUserAbbreviations();        

    }

    /**
     * Abbreviations are always refreshed here, because any of the cleared templates may have
     * carried one.
     */
    public void resetMyTemplates() {
        if (!myTemplatesEnabled) {
            return;
        }
        TemplateLibrary.getInstance().resetMyTemplates();
        setToolbarTemplateActions();

        setUserAbbreviations();
    }

    /**
     * After init the field is non-null, so this returns the model built there.
     */
    public TemplatePresentationModel getTemplatePresentationModel() {
        if (templatePresentationModel == null) {
            initTemplatePresentationModel();
        }
        return templatePresentationModel;
    }

    /**
     * The model is cleared first and refilled asynchronously, so it holds no toolbar templates
     * until the validator thread finishes.
     */
    private void setToolbarTemplateActions() {
        templatePresentationModel.clearToolbarTemplates();
        validateToolbarActions();

    }

    private void validateToolbarActions() {

        // A new thread is started on each call; overlapping runs are serialised by the library
        // lock inside ToolBarActionValidator.
        Thread myThread = new Thread(new ToolBarActionValidator());
        myThread.setPriority(Thread.NORM_PRIORITY);
        myThread.start();
    }

    /**
     * Walks the library's set tree recursively and adds to the toolbar every top-level set whose
     * ".toolbar" is true, and every nested set that has an ".extratoolbar" entry.
     */
    private class ToolBarActionValidator implements Runnable {
        public void run() {
            synchronized (TemplateLibrary.getInstance()) {
                ArrayList<TemplateSet> sets = TemplateLibrary.getInstance().getTemplateSets();
                Set<String> keys = templateProperties.stringPropertyNames();
                validateToolbarActions(sets, keys);
            }
        }

        private void validateToolbarActions(ArrayList<TemplateSet> sets, Set<String> keys) {
            for (TemplateSet set : sets) {
                // For a top-level set, its location's set is the set itself (the names match); for
                // a nested set, it is the enclosing top-level set.
                TemplateSet parentSet = TemplateLibrary.getInstance().getTemplateSetLocation(set).getTemplateSet();
                if (parentSet.getName().equals(set.getName())) {
                    String key = set.getName() + ".toolbar";
                    if (keys != null && keys.contains(key)) {
                        if (Boolean.parseBoolean(templateProperties.getProperty(key))) {
                            addTemplatesToToolBar(set);
                        }
                    }
                } else {
                    // For a nested set "Small" under "Rings", the key is
                    // "Rings.extratoolbar.Small". Its value is the location that
                    // setTemplateProperties stored, and the parent resolves that location back to
                    // the set.
                    String key = parentSet.getName() + ".extratoolbar." + set.getName();
                    if (keys != null && keys.contains(key)) {
                        String identifier = templateProperties.getProperty(key);
                        addTemplatesToToolBar(parentSet.getTemplateSet(identifier));
                    }
                }
                // Recurses into child sets with the same key snapshot.
                validateToolbarActions(set.getTemplateSets(), keys);
            }
        }

        private void addTemplatesToToolBar(TemplateSet set) {
            // At most maxTemplateCount templates per set reach the toolbar.
            ArrayList<Template> templates = set.getTemplates(templatePresentationModel.getMaxTemplateCount());
            templatePresentationModel.addToolbarTemplates(templates);
        }
    }

    /**
     * Does nothing when sandboxed. An IOException is ignored, so the settings then live only in
     * memory for this session.
     */
    private void saveTemplateSettings() {
        if (Environment.UNTRUSTED) {
            return; // do no save when running sandboxed
        }
        try {
            // Works on a clone so that removing the xtmpls-supplied Extra Templates keys does not
            // affect the live settings. Properties.store writes only entries set directly on the
            // object, not the built-in defaults, so the file holds only loaded or changed keys.
            Properties props = (Properties) templateProperties.clone();
            props.remove("Extra Templates.name");
            props.remove("Extra Templates.location");
            props.remove("Extra Templates.toolbar");
            props.remove("Extra Templates.index");                      
            props.store(DotfileUtil.create("marvin.templates.properties"), "Marvin Templates");
        } catch (IOException e) {

        }
    }

    private void initTemplatePresentationModel() {
        TemplateLibrary templateLibrary = TemplateLibrary.getInstance();

        // The toolbar listens both to the model, for template changes, and to the GUI registry,
        // for property changes.
        templateToolBar = new TemplateToolBar(sketchPanel);
        templatePresentationModel.addListener(templateToolBar);

        templateToolBar.setName("Advanced Templates");
        
        sketchPanel.getGUIModule().addCustomToolBar("mytemplates", templateToolBar);
        sketchPanel.getGUIModule().getGUIRegistry().addPropertyChangeListener(templateToolBar);

        String myTemplates = sketchPanel.getParameter(MYTEMPLATES_KEY);
        // For example, "*My Templates*foo.t" becomes "foo.t". A missing value or exactly
        // "beldetia/marvin/templates/custom.t" becomes the empty string.
        if (myTemplates != null && myTemplates.startsWith(DEFAULT_MY_TEMPLATES_VALUE)) {
            myTemplates = myTemplates.substring(DEFAULT_MY_TEMPLATES_VALUE.length());
        }
        if (myTemplates == null) {
            myTemplates = "";
        }
        if (myTemplates.equals("beldetia/marvin/templates/custom.t")) {
            myTemplates = "";
        }
        templateLibrary.setMyTemplatesProperty(myTemplates);
    }

    /**
     * A top-level set reads its ".toolbar" flag. A nested set counts as visible only if its
     * extratoolbar entry equals its current location, so a moved set reads as hidden.
     */
    public boolean isTemplateSetVisibleOnToolbar(TemplateSet set){
        if(set==null){
            return false;
        }
        TemplateSetLocation templateSetLocation = TemplateLibrary.getInstance().getTemplateSetLocation(set);
        if (templateSetLocation.getName().equals(set.getName())) {
              return Boolean.parseBoolean(templateProperties.getProperty(set.getName() + ".toolbar"));
        }else{
            String s =  templateProperties.getProperty(templateSetLocation.getName() + ".extratoolbar." + set.getName());
            return s!=null && s.equals(set.getLocation());
        }
    }

    /**
     * Keeps the set's current clean-2D flag when only toolbar visibility changes.
     */
    private boolean setTemplateProperties(TemplateSet set, boolean displayOnToolBar) {
        return setTemplateProperties(set, displayOnToolBar, isClean2DTemplates(set));
    }

    /**
     * Returns false and writes nothing when the library has no location for the set. A top-level
     * set rewrites its full five-key record, including the current index. A nested set instead
     * adds or removes its extra keys, with the child's location as the value.
     */
    private boolean setTemplateProperties(TemplateSet set, boolean displayOnToolBar, boolean clean2DTemplates) {
        TemplateSetLocation templateSetLocation = TemplateLibrary.getInstance().getTemplateSetLocation(set);
        if(templateSetLocation==null){
            return false;
        }
        String key = templateSetLocation.getName();
        if (templateSetLocation.getName().equals(set.getName())) {            
            templateProperties.setProperty(key + ".name", key);
            templateProperties.setProperty(key + ".location", templateSetLocation.getLocation());
            templateProperties.setProperty(key + ".toolbar", Boolean.toString(displayOnToolBar));
            templateProperties.setProperty(key + ".index", ""+templateSetLocation.getIndex());
            templateProperties.setProperty(key + ".clean2D", Boolean.toString(clean2DTemplates));
        } else {
            if(displayOnToolBar){
                templateProperties.setProperty(key + ".extratoolbar." + set.getName(), set.getLocation());
            }else{
                templateProperties.remove(key + ".extratoolbar." + set.getName());
            }
            if(clean2DTemplates){
                templateProperties.setProperty(key + ".extraclean2D." + set.getName(), set.getLocation());
            }else{
                templateProperties.remove(key + ".extraclean2D." + set.getName());
            }            
        }
        return true;
    }

    /**
     * The toolbar is rebuilt even when save is false, so the change is visible without being
     * persisted.
     */
    public void setTemplateSetVisibleOnToolbar(TemplateSet set, boolean b, boolean save) {
        if (setTemplateProperties(set, b) && save) {
            saveTemplateSettings();
        }
        setToolbarTemplateActions();
    }

    public boolean isClean2DTemplates(TemplateSet set){
        if(set==null){
            return false;
        }
        TemplateSetLocation templateSetLocation = TemplateLibrary.getInstance().getTemplateSetLocation(set);
        if (templateSetLocation.getName().equals(set.getName())) {
              return Boolean.parseBoolean(templateProperties.getProperty(set.getName() + ".clean2D"));
        }else{
            String s =  templateProperties.getProperty(templateSetLocation.getName() + ".extraclean2D." + set.getName());
            return s!=null && s.equals(set.getLocation());
        }
    }

    /**
     * Passes the current toolbar visibility so it is preserved, saves, updates the in-memory list,
     * and marks the molecule cache stale so the next getClean2DTemplates call rebuilds it.
     */
    public void setClean2DTemplates(TemplateSet set, boolean b){
        if (setTemplateProperties(set, isTemplateSetVisibleOnToolbar(set), b)) {
            saveTemplateSettings();
        }
        if(b){
            clean2DTemplates.add(set);
        }else{
            clean2DTemplates.remove(set);
        }
        clean2DUpdateNeeded = true;
    }

    /**
     * Runs under the library lock from initTemplateSets, after the sets have been registered and
     * sorted.
     */
    private void initClean2DTemplates() {
        ArrayList<TemplateSet> sets = TemplateLibrary.getInstance().getTemplateSets();
        Set<String> keys = templateProperties.stringPropertyNames();
        initClean2DTemplates(sets, keys);
        clean2DUpdateNeeded = true;
    }

    /**
     * Same tree walk and key scheme as ToolBarActionValidator, using the ".clean2D" and
     * ".extraclean2D." keys instead.
     */
    private void initClean2DTemplates(ArrayList<TemplateSet> sets, Set<String> keys) {
        for (TemplateSet set : sets) {
            TemplateSet parentSet = TemplateLibrary.getInstance().getTemplateSetLocation(set).getTemplateSet();
            if (parentSet.getName().equals(set.getName())) {
                String key = set.getName() + ".clean2D";
                if (keys != null && keys.contains(key)) {
                    if (Boolean.parseBoolean(templateProperties.getProperty(key))) {
                        clean2DTemplates.add(set);
                    }
                }
            } else {
                String key = parentSet.getName() + ".extraclean2D." + set.getName();
                if (keys != null && keys.contains(key)) {
                    String identifier = templateProperties.getProperty(key);
                    clean2DTemplates.add(parentSet.getTemplateSet(identifier));                    
                }
            }
            initClean2DTemplates(set.getTemplateSets(), keys);
        }
    }

    public void setTemplateSetProperties(TemplateSet set, boolean displayOntoolBar, boolean clean2D, boolean save) {
        if (setTemplateProperties(set, displayOntoolBar, clean2D) && save) {
            saveTemplateSettings();
        }
    }

    public void reloadTemplateSet(TemplateSet set) {
        TemplateLibrary.getInstance().refreshTemplates(set);
    }

    /**
     * Replaces user abbreviation group 0 with the current molecules that carry abbreviations.
     */
    private void setUserAbbreviations() {
        Molecule[] molecules = getMoleculesWithAbbreviations();
        sketchPanel.setUsrAbbrevGroups(0, molecules);
    }

    /**
     * Gathers molecules that have a left abbreviation: up to maxTemplateCount from My Templates,
     * then all of Homology Groups. When My Templates yields an empty list, that empty list is
     * passed back to the library with the flag true.
     */
    public Molecule[] getMoleculesWithAbbreviations() {
        TemplateLibrary templateLibrary = TemplateLibrary.getInstance();
        TemplateSet mytemplates = templateLibrary.getMyTemplates();
        ArrayList<Molecule> abbrevMols = new ArrayList<Molecule>();
        if (mytemplates != null) {
            ArrayList<Template> mytemplateslist = mytemplates.getTemplates(templatePresentationModel.getMaxTemplateCount());
            if (mytemplateslist.isEmpty()) {
                templateLibrary.setMyTemplates(mytemplateslist, true);
            }
            abbrevMols.addAll(getMoleculesFromTemplates(mytemplateslist));
        }
        TemplateSetLocation homologyLocation = templateLibrary.getTemplateSetLocation("Homology Groups");
        if (homologyLocation != null) {
            // Uses the unlimited getTemplates, so no count cap applies to the homology groups.
            ArrayList<Template> homology = (homologyLocation.getTemplateSet().getTemplates());
            abbrevMols.addAll(getMoleculesFromTemplates(homology));
        }
        return abbrevMols.toArray(new Molecule[abbrevMols.size()]);
    }

    /**
     * Keeps input order and skips templates without a left abbreviation; an empty input gives an
     * empty list.
     */
    private ArrayList<Molecule> getMoleculesFromTemplates(ArrayList<Template> templates) {
        ArrayList<Molecule> templateMols = new ArrayList<Molecule>(templates.size());
        for (Template t : templates) {
            if (t.getLeftAbbreviation() != null)
                templateMols.add(t.getMolecule());
        }
        return templateMols;
    }

    // clear the template library for custom settings;
    private void reinit() {
        // Clears the library and rebuilds it from the built-in defaults only, ignoring the user
        // file.
        TemplateLibrary.getInstance().clear();
        initTemplateSets(false);
    }


    /**
     * The first tmplsN or ttmplsN parameter found triggers reinit exactly once, so parameter edits
     * apply to the default library and not to the user's saved layout. For example, tmpls3
     * replaces or removes the set at index 3. The scan stops at 127, which leaves tmpls128 (My
     * Templates) to initTemplatePresentationModel.
     */
    public void setProperties() {
        boolean parameterSet = false;

        for (int i = 0; i < MYTEMPLATES_GROUP_INDEX; i++) {
            String prop = sketchPanel.getParameter("tmpls" + i);

            if (prop != null) {
                if (!parameterSet) {
                    parameterSet = true;
                    reinit();
                }
                setTemplateParameter("tmpls" + i, prop);
            }

            prop = sketchPanel.getParameter("ttmpls" + i);
            if (prop != null) {
                if (!parameterSet) {
                    parameterSet = true;
                    reinit();
                }
                setToolbarTemplateParameter("ttmpls" + i, prop);
            }
        }

        String s;

        if ((s = sketchPanel.getParameter("templateToolbarCustomizable")) != null)
            setToolbarCustomizationEnabled(Boolean.valueOf(s));


        // Prepends the set name in the same "*Name*" form used by the tmpls128 value.
        if ((s = sketchPanel.getParameter("xtmpls")) != null) {
            setTemplateParameter("xtmpls", "*Extra Templates*" + s);
        }

        templatePresentationModel.clearToolbarTemplates();
        validateToolbarActions();
        // The library is handed to the model after the toolbar rebuild thread has started.
        templatePresentationModel.setTemplateLibrary(TemplateLibrary.getInstance());
    }

    /**
     * init returns at once if it already ran. The MYTEMPLATES_KEY test must come first, because
     * "tmpls128" also starts with "tmpls".
     */
    public void setProperties(Properties p) {
        init();
        Enumeration<?> e = p.propertyNames();
        TemplateLibrary library = TemplateLibrary.getInstance();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = p.getProperty(key);
            if (key.equals(MYTEMPLATES_KEY)) {
                // value ~ *My Templates*path
                String v = value.substring(DEFAULT_MY_TEMPLATES_VALUE.length());
                library.setMyTemplatesProperty(v);
            } else if (key.startsWith("tmpls")) {
                setTemplateParameter(key, value);
            } else if (key.startsWith("ttmpls")) {
                setToolbarTemplateParameter(key, value);
            } else if ("xtmpls".equals(key)) {
                // the extra template set gets its name as prefix
                setTemplateParameter(key, "*Extra Templates*" + value);
            } else if (key.startsWith("templateToolbarCustomizable".toLowerCase())) {
                setToolbarCustomizationEnabled(Boolean.valueOf(value));
            }
        }
    }

    /**
     * The set at the parsed index is replaced only when a non-blank path differs from its current
     * location. Its toolbar flag is true only in that case. The first call turns off the toolbar
     * flag of every top-level set.
     */
    public void setToolbarTemplateParameter(String name, String value) {
        MStringTokenizer mst = new MStringTokenizer(value);
        String templateSetName = mst.nextToken();
        String path = mst.nextToken();

        boolean setToToolbar = false;

        TemplateLibrary library = TemplateLibrary.getInstance();

        // For example, "ttmpls4" gives 4. An index outside the library leaves loc null and nothing
        // is replaced.
        int index = getTemplateSetIndex(name);
        TemplateSetLocation loc = null;
        if (index >= 0 && index < library.getTemplateSetCount()) {
            loc = library.getTemplateSetLocation(index);
        }

        if (path != null && !"".equals(path.trim()) && loc != null && !loc.getLocation().equals(path)) {
            library.setTemplateSet(index, templateSetName, path);
            setToToolbar = true;
        }

        // remove all from the toolbar
        if (!manualToolbarSetting) {
            manualToolbarSetting = true;
            for (int i = 0; i < library.getTemplateSetCount(); i++) {
                setTemplateProperties(library.getTemplateSet(i), false);
            }
        }

        setTemplateProperties(library.getTemplateSet(index), setToToolbar);
    }

    /**
     * A non-blank path that differs from the current location replaces the set at the index. A
     * blank, missing or identical path removes that set instead. An index outside the library does
     * nothing.
     */
    public void setTemplateParameter(String name, String val) {
        MStringTokenizer mst = new MStringTokenizer(val);
        String templateSetName = mst.nextToken();
        String path = mst.nextToken();
        TemplateLibrary library = TemplateLibrary.getInstance();

        int index = getTemplateSetIndex(name);
        TemplateSetLocation loc = null;
        if (index >= 0 && index < library.getTemplateSetCount()) {
            loc = library.getTemplateSetLocation(index);
        }

        if (path != null && !"".equals(path.trim()) && loc != null && !loc.getLocation().equals(path)) {
            library.setTemplateSet(index, templateSetName, path);
        } else if (loc != null) {
            library.removeTemplateSet(index);
        }
    }

    public boolean isToolBarCustomizationEnabled() {
        return toolBarCustomizationEnabled;
    }

    public void setToolbarCustomizationEnabled(boolean b) {
        toolBarCustomizationEnabled = b;
    }

    /**
     * "ttmpls" does not start with "tmpls", so the branch order is safe. Integer.valueOf throws
     * NumberFormatException on a non-numeric suffix. "xtmpls" maps to the existing Extra Templates
     * index, or to the set count when that set is absent. Any other name maps to the count, which
     * callers' range checks reject.
     */
    private static int getTemplateSetIndex(String param) {
        if (param.startsWith("tmpls")) {
            return Integer.valueOf(param.substring("tmpls".length()));
        } else if (param.startsWith("ttmpls")) {
            return Integer.valueOf(param.substring("ttmpls".length()));
        } else if (param.equals("xtmpls")) {
            TemplateSetLocation loc = TemplateLibrary.getInstance().getTemplateSetLocation("Extra Templates");
            return loc == null ? TemplateLibrary.getInstance().getTemplateSetCount() : loc.getIndex();
        }

        return TemplateLibrary.getInstance().getTemplateSetCount();
    }

    /**
     * Returns without change when the check is declined or refused. The new set starts off the
     * toolbar, with index -1, and is saved immediately.
     */
    public void addTemplateSet(String name, String path) {
        if (checkExistingTemplateSets(path) != JOptionPane.YES_OPTION) {
            return;
        }

        TemplateLibrary.getInstance().addCustomTemplateSet(name, path, -1);
        TemplateLibrary.getInstance().sortTemplateSets();

        templateProperties.put(name + ".name", name);
        templateProperties.put(name + ".location", path);
        templateProperties.put(name + ".toolbar", "false");
        templateProperties.put(name + ".index", "-1");
        saveTemplateSettings();
    }

    /**
     * Checks whether a template set at the given path may be added to the library.
     * An existing set located under the path is removed if the user confirms its replacement.
     * @param path
     * @return <br>YES_OPTION if the new template set can be added
     * <br>-1 if the replacement was declined or the path lies inside an existing template set
     */
    private int checkExistingTemplateSets(String path) {
        // Normalised so that the prefix comparisons below match the form used by stored locations.
        path = TemplateSetLocation.getValidPath(path);

        ArrayList<TemplateSet> templateSets = TemplateLibrary.getInstance().getTemplateSets();

        for (TemplateSet set : templateSets) {
            // An existing set under the new path triggers a replace prompt, for example new "/a"
            // against existing "/a/b". A new path inside an existing set is refused, for example
            // new "/a/b/c" against existing "/a/b". The method returns at the first match, so the
            // removal never continues the loop over the changed list.
            if (set.getLocation().startsWith(path)) {
                int i = confirmReplaceTemplateSet(set, path);

                if (i == JOptionPane.YES_OPTION) {
                    removeTemplateSet(set);
                }

                return i;
            }

            if (path.startsWith(set.getLocation())) {
                notifyTemplateSetAlreadyExists(set);
                return -1;
            }
        }


        return JOptionPane.YES_OPTION;
    }

    private int confirmReplaceTemplateSet(TemplateSet set, String path) {
        // The dialog is parented on the library manager; if that field is null, Swing uses its
        // default frame.
        int i = JOptionPane.showConfirmDialog(templateLibraryManager,
                "The Library already contains a template set that resides under the selected location.\n" +
                        "You need to remove it before you can add the new template set.\n\n" +
                        "Do you wish to replace the template set located at '" + set.getLocation() + "' " +
                        "with the new template set located at '" + path + "'?",
                "Confirm replace template set",
                JOptionPane.YES_NO_OPTION);
        // Maps NO and a dismissed dialog to -1.
        return i == JOptionPane.YES_OPTION ? JOptionPane.YES_OPTION : -1;
    }

    private void notifyTemplateSetAlreadyExists(TemplateSet set) {
        JOptionPane.showMessageDialog(templateLibraryManager,
                "A template set named '" + set.getName() + "' containing the selected path already exists in the Library.",
                "Cannot add template set", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Removes the four keys that addTemplateSet writes and saves the file. The method synchronises
     * on this handler, not on the library.
     */
    public synchronized void removeTemplateSet(TemplateSet set) {
        TemplateLibrary.getInstance().removeTemplateSet(set);

        templateProperties.remove(set.getName() + ".name");
        templateProperties.remove(set.getName() + ".location");
        templateProperties.remove(set.getName() + ".toolbar");
        templateProperties.remove(set.getName() + ".index");
        saveTemplateSettings();
    }    
}
