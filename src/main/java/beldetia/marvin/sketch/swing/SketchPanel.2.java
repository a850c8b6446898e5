package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.spi.PreferencesDialogProvider;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.sketch.swing.templates.TemplatePresentationModel;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.uif.aloe.AloeDockHandler;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.PeriodicSystem;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * SketchPanel
 *
 * This is a MolPanel subclass that contains the structure sketcher functionality.
 */
public class SketchPanel extends MolPanel implements MouseListener, AdjustmentListener, PreferencesDialogProvider.ServiceContainer,
        PreferencesDialogProvider.CheckerContainer, ComponentListener, WindowListener, ChangeListener {

    public static final ResourceBundle RESOURCES;

    private SketchCanvas sketchCanvas = null;
    private transient KeyboardInput keyboardInput;
    private SketchKeyBindings sketchKeyBindings;
    private boolean hasmenubar = true;
    private boolean hasbuttonmenubar = true;
    private boolean hasStatusBar = false;
    private boolean undetachByX = true;

    private JFrame mframe = null;
    private TemplateHandler templateHandler;

    private String abbrevGroupsFile = null;
    private boolean abbrevGroupsAllowed = true;

    private JMenuBar currentSketcherMenuBar = null;

    private MObjectEditor textBoxEditor = null;
    private JScrollBar hscrollbar;
    private JScrollBar vscrollbar;

    private double sketchScale = 0.0;
    private double maxScale = 0.0;
    private double buttonMaxScale = 0.0; // for show/hide actions

    private JRootPane rootPane;
    private CallbackIface rlogicDialog = null;

    private List<String> disabledGroupTypes  = null;

    private String molLoaderFinishedJs = null;
    private transient long lastExitDialogTime = -1000;
    private transient int lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;
    private boolean confirmExit = true;

    private SketchGUIModule guiModule;
    private AloeDockHandler dockHandler;
    private String configurationURL = null;
    private String shortcutURL = null;
    private String customizationDirectory;
    private boolean showTransferDialog;
    private boolean toolbarFloatable = true;

    private static Scheduler bgscheduler = null;
    private static ScheduledLoader bgloader = null;
    private static Scheduler preschedule  = null;
    private static ScheduledLoader  preloader  =  null;

    private Timer configurationSaveTimer;
    private String serializedConfigurationURL = null;

    private boolean isValenceCheckEnabledParameter = true;
    private boolean transferSelection = true;
    private boolean useComponentActions = false;

    @Override
    protected void molInit() throws Throwable {
        // This is set before super.molInit() so the default scale is already in place during base
        // initialization.
        sketchScale = 28;
        super.molInit();
        double sr = 0.3; // default
        double mr = 0.1; // default

        //
        // customization
        //
        String s;
        if ((s = getParameter("customizationEnabled")) != null) {
            setPersonalizationEnbaled(Boolean.parseBoolean(s));
        }

        if ((s = getParameter("valenceCheckEnabled")) != null) {
            isValenceCheckEnabledParameter = Boolean.parseBoolean(s);
        }

        if ((s = getParameter("confirmTransfer")) != null) {
            showTransferDialog = Boolean.parseBoolean(s);
        }

        if ((s = getParameter("transferButtonVisible")) != null) {
            setTransferButtonVisible(Boolean.parseBoolean(s));
        }

        if ((s = getParameter("shortcuts")) != null) {
            shortcutURL = s;
        }

        if ((s = getParameter("menuconfig")) != null) {
            configurationURL = s;
        }

        if ((s = getParameter("serializedMenuconfig")) != null) {
            serializedConfigurationURL = s;
        }

        if ((s = getParameter("customizationDirectory")) != null) {
            customizationDirectory = s;
        }

        if ((s = getParameter("terminalBondDeletionStyle")) != null) {
            // Only "withAtom" makes deleting a terminal bond remove its atom. A parameter value is
            // also stored in the user settings; without the parameter, the stored setting is used.
            getEditor().setDeleteRemovesTerminalAtoms(s.equals("withAtom"));
            userSettings.setTerminalBondDeletionStyle(s);
        } else {
            getEditor().setDeleteRemovesTerminalAtoms(
                        userSettings.getTerminalBondDeletionStyle().equals("withAtom"));
        }

        if ((s = getParameter("useComponentActions")) != null) {
            useComponentActions = isTrue(s);
            updateModuleActionMap();
        }

        if ((s = getParameter("transferSelection")) != null) {
            transferSelection = isTrue(s);
        }

        if ((s = getParameter("scale|mag")) != null) {
            sketchScale = Double.parseDouble(s);
        }
        if ((s = getParameter("maxscale")) != null) {
            maxScale = Double.parseDouble(s);
            userSettings.setProperty("maxScale", s, false);
        }

        if ((s = getParameter("menubar")) != null) {
            hasmenubar = isTrue(s);
            if (dockHandler != null) {
                dockHandler.setHandleMenuBar(hasmenubar);
            }
        }

        if ((s = getParameter("buttonmenubar")) != null) {
            hasbuttonmenubar = isTrue(s);
        }


        if ((s = getParameter("statusBar")) != null) {
            hasStatusBar = isTrue(s);
            setStatusBarVisible(hasStatusBar);
        }

        if ((s = getParameter("toolbarFloatable")) != null) {
            toolbarFloatable = isTrue(s);
            if (guiModule != null) {
                guiModule.setToolbarFloatable(toolbarFloatable);
            }
        }

        if ((s = getParameter("undetachByX")) != null) {
            undetachByX = isTrue(s);
        }

        if ((s = getParameter("stickdst")) != null) {
            sr = Double.valueOf(s).doubleValue();
        }

        if ((s = getParameter("mergedst")) != null) {
            mr = Double.valueOf(s).doubleValue();
        }

        // This default is passed to setUndo unless the undo parameter gives another count.
        int undo = 50;
        if ((s = getParameter("undo")) != null) {
            undo = Integer.parseInt(s);
        }

        if ((s = getParameter("disabledGroupTypesOnUI")) != null) {
            // The greedy prefix makes group 1 the last separator character in the value, and the
            // value is split on that character only: "a,b;c" gives ["a,b", "c"]. A value with none
            // of these characters leaves disabledGroupTypes null, even when it names a single
            // type.
            Matcher m = Pattern.compile(".*([,;:|/\\\\-]).*").matcher(s);
            if (m.matches() && m.groupCount() > 0) {
                String separator = m.group(1);
                disabledGroupTypes = Arrays.asList(s.split(separator));
            }
        }


        getEditor().initAllowedElements(getParameter("elements"));
        getEditor().initAllowedExtraBonds(getParameter("extraBonds"));
        getEditor().initAllowedQueryAtoms(getParameter("queryAtoms"),
                                          getParameter("anyatom") != null);
        getEditor().initAllowedAtomStrings(getParameter("atomStrings"));

        if ((s = getParameter("reactionSupport")) != null) {
            getEditor().setReactionSupported(isTrue(s));
        }

        sketchCanvas.setAtomAndBondSizes(getUserSettings().getAtomSize(),
                                         getBondSpacing());
        setStickdst(sr);
        setMergedst(mr);
        setUndo(undo);
        // The saved value is 28 unless scale|mag overrode it. The field is zeroed before setScale
        // receives that value back.
        double tmp = sketchScale;
        sketchScale = 0;
        setScale(tmp);

        if ((s = getParameter("moreEnabled")) != null) {
            setPeriodicSystemEnabled(isTrue(s));
        }

        if (applet != null) {
            URL base = applet.getCodeBase();
            defaultHelpURL = new URL(base, "help/sketch/sketch-index.html");
            defaultQuickHelpURL = new URL(base, "help/sketch/sketch.html");
        }

        boolean buttononly = false;
        boolean showwindow = false;
        if ((s = getParameter("detach")) != null) {
            s = s.toLowerCase();
            // "show" both detaches and opens the window, while "hide" only puts the panel into
            // button mode.
            setDetached(showwindow = s.indexOf("show") != -1);
            buttononly = showwindow || (s.indexOf("hide") != -1);
            // The detach value is lower-cased first, so "Show" and "SIZE=" match too. For
            // "show,size=400x300" the width is 400, and the height runs from after the x to the
            // next comma or the end, giving 300. A size with no x makes indexOf return -1, and
            // substring then throws.
            int i = s.indexOf("size=");
            if (i != -1) {
                i += 5;
                int j = s.indexOf('x', i);
                int w = Integer.parseInt(s.substring(i, j));
                j++;
                if ((i = s.indexOf(',', j)) == -1) {
                    i = s.length();
                }
                int h = Integer.parseInt(s.substring(j, i));
                sketchCanvas.setPrefsize(new Dimension(w, h));
            }
            String maxS = "maxscale=";
            // The scale is read up to the end of the string, so maxscale= must be the last entry.
            i = s.indexOf(maxS);
            if (i != -1) {
                i += maxS.length();
                buttonMaxScale = Double.parseDouble(s.substring(i));
            }

        }

        if ((s = getParameter("autoscale")) != null) {
            autoScale = isTrue(s);
        }

        if ((s = getParameter("viewonly")) != null && !isTrue(s)) {
            configurationURL = SketchPanel.class.getResource("viewonly_configuration.xml").toString();
        }

        if ((s = getParameter("sketchCarbonVisibility")) != null) {
            setCarbonVisibility(s);
        } else {
            setCarbonVisibility(getDefaultCarbonVisibility());
        }

        if ((s = getParameter("sketchLigandOrderVisibility")) != null) {
            setLigandOrderVisibility(s);
        } else {
            setLigandOrderVisibility(getDefaultLigandOrderVisibility());
        }

        abbrevGroupsFile = "/beldetia/marvin/templates/default.abbrevgroup";

        if ((s = getParameter("abbrevgroupsAllowed")) != null) {
            abbrevGroupsAllowed = Boolean.valueOf(s).booleanValue();
        }
        // abbrevgroupsAllowed is parsed first. When it is false, the abbrevgroups parameter is
        // ignored and the built-in file stays.
        if (abbrevGroupsAllowed && (s = getParameter("abbrevgroups")) != null) {
            abbrevGroupsFile = s;
        }

        loadPersonalization();

        templateHandler.init();
        templateHandler.setProperties();
        getGUIModule().bindComponent(this);
        if (isPersonalizationSaveEnabled()) {
            getDockHandler().addChangeListener(this);
        }

        // The root pane and the menu bar reach the dock handler only when the menubar parameter is
        // on.
        if (hasmenubar) {
            getDockHandler().setRootPane(rootPane);
            currentSketcherMenuBar = getGUIModule().getMenuBar();
            if (currentSketcherMenuBar != null) {
                fireMenuBarChanged(currentSketcherMenuBar);
            }
        }

        if ((s = getParameter("defaultTool")) != null) {
            setSketchMode(s);
        }

        setButtonmode(buttononly);

        if (showwindow) {
            setWinmode(true);
        }

        sketchKeyBindings = new SketchKeyBindings(this, keyboardInput, textBoxEditor);

        validate();
        setScrollbars();
    }


    @Override
    protected boolean getDefaultRgroupVisibility() {
        return true;
    }

    public void templateWindowStatusChanged() {
        fireChangeEvent();
    }

    public TemplatePresentationModel getTemplatePresentationModel() {
        return templateHandler.getTemplatePresentationModel();
    }

    public void addToMyTemplates(Molecule m) {
        templateHandler.addToMyTemplates(m);
    }

    public void removeMyTemplate(Template t) {
        templateHandler.removeMyTemplate(t);
    }

    public boolean isTemplateWindowVisible() {
        return (templateHandler != null) &&
               templateHandler.isTemplateLibraryManagerVisible();
    }

    public void setTemplateWindowVisible(boolean b) {
        beginHourglass();
        try {
            // The hourglass is ended in finally even when showing the window fails. A
            // SecurityException is reported as a firewall error instead of propagating.
            templateHandler.setTemplateLibraryManagerVisible(b);
            if (b) {
                templateHandler
                        .getTemplateLibraryManager()
                        .addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        fireChangeEvent(new SketchChangeEvent(SketchPanel.this, 0));
                    }
                });
            }
            fireChangeEvent(new SketchChangeEvent(this, 0));

        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);

        } finally {
            endHourglass();
        }
    }

    public TemplateHandler getTemplateHandler() {
        return templateHandler;
    }

    @Override
    public void setProperties(Properties p) {
        super.setProperties(p);
        // p now refers to the panel's properties after the base call, and these are what the
        // template handler receives.
        p = getProperties();
        templateHandler.setProperties(p);
        if (isLoadingEnabled()) {
            startLoadingAbbreviations();
        }
    }

    /**
     * Returns the input format of the (last) molecule loaded into the sketcher. Returns
     * <tt>DEFAULT</tt> if the input format is unknown.
     */
    @Override
    public String getFormat() {
        String fmt = super.getFormat();

        // A null format from the base class is treated like DEFAULT. Both fall back to the
        // document's input format when it has one.
        if (fmt == null) {
            fmt = "DEFAULT";
        }

        if (fmt.equals("DEFAULT")) {
            //then we try to read the format information from the sketcher
            MDocument doc = sketchCanvas.getEditor().getDocument();
            String f = doc.getInputFormat();
            if (f != null) {
                return f;
            }
        }
        return fmt;
    }

    public void undo() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.undo();
            repaint();
        }
    }

    public void redo() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.redo();
            repaint();
        }
    }

    @Override
    public void molStart() {
        if (isLoadingEnabled()) {
            startLoadingAbbreviations();

            String s;
            if ((s = getParameter("molLoaderFinishedEvent")) != null) {
                molLoaderFinishedJs = s;
            }

            if ((s = getParameter("mol")) != null) {
                startLoader(s, null, 0L, false);
            }

            // The loaded molecule gets the same treatment: the parameter can only disable valence
            // checking.
            if (getMol() != null && !isValenceCheckEnabledParameter) {
                getMol().setValenceCheckEnabled(false);
            }
        }
    }

    @Override
    public void startstop(boolean stopped) {
        synchronized (getMolPanelLock()) {
            super.startstop(stopped);
            if (sketchCanvas != null && stopped) {
                sketchCanvas.stop();
                // The pending delayed save is stopped before the immediate save, so it cannot fire
                // afterwards.
                configurationSaveTimer.stop();
                savePersonalisation();
                // interrupt schedulers
		if(preloader != null && preloader.isAlive()) 
		{
		    try {
			// Thread.interrupt can throw SecurityException under a security manager. In that case
			// the loader keeps running, at minimum priority.
			preloader.interrupt();
		    }
		    catch (SecurityException e){
			preloader.setPriority(Thread.MIN_PRIORITY);// For security policies 
		    }
		}

		if ( bgloader != null && bgloader.isAlive() ) 
		{
		    try {
			bgloader.interrupt();
		    }
		    catch(SecurityException e){
			bgloader.setPriority(Thread.MIN_PRIORITY);// For security policies
		    }
		}

            }
        }
	// This block runs outside the panel lock, on every start of an applet panel.
	if( !stopped && Environment.APPLET ) {
	    // Initialize the isotope table
	    PeriodicSystem.getIsotopeCount();
	    String s = getParameter("bgloadEnabled");
	    boolean bgloadEnabled = true;
	    if(s != null)
		bgloadEnabled = Boolean.parseBoolean(s);
	    if(bgloadEnabled)
	    {
		initBgscheduler();
		s = getParameter("bgloadPriority");
		if (s != null) 
		{
		    StringTokenizer stk = new StringTokenizer(s, ",");
		    while( stk.hasMoreTokens() ) {
			String nickname = stk.nextToken();
			String mod = SketchModuleLoaderTask.getModuleByNickname( nickname );
			// Each nickname in the comma separated bgloadPriority list is raised in the shared
			// scheduler, in list order.
			bgscheduler.putHigher(mod);
		    }
		}
		startBackgroundScheduledLoader(bgscheduler);
	    }
	}
    }


    /**
     * The method is static and synchronized on the class, so all panels share one background
     * scheduler. It is filled with the default modules only on the first call.
     */
    private static synchronized void initBgscheduler() {
	if( bgscheduler == null ) {
	    bgscheduler = new Scheduler(true);
	    Collection<String> mods = SketchModuleLoaderTask.getDefaultModulesLoadedBackground();
	    for(String m : mods) {
		bgscheduler.put(m);
	    }
	}
    }
     
    private static synchronized void startBackgroundScheduledLoader(Scheduler schedule)  {
						       
	// A new loader is made only when none is alive, so restarting a panel, or running several
	// panels, never starts a second background loader.
	if ( bgloader == null || !bgloader.isAlive() ) {
	    bgloader = new ScheduledLoader(6000L, Thread.MIN_PRIORITY);
	    bgloader.setScheduler(schedule);
	    bgloader.start();
	}
    }

    /**
     * Creates the scheduler of the modules listed in the <code>preload</code> parameter.
     */
    private static synchronized void initPreloadscheduler() {
	if( preschedule == null )
	    preschedule = new Scheduler();
    }


    private static synchronized void startPreLoader()  {
	// The preload thread follows the same rule and always reuses the one preschedule.
	if ( preloader == null || !preloader.isAlive() ) {
	    preloader = new ScheduledLoader();
	    preloader.setScheduler(preschedule);
	    preloader.start();
	}
    }

    /**
     * Reads the comma separated <code>preload</code> parameter, schedules the listed modules and
     * starts the preloader with {@link #startPreLoader()}.
     */
    public void startPreload() {
	final String s = getParameter("preload");
	if (s != null) {
	    initPreloadscheduler();
	    StringTokenizer stk = new StringTokenizer(s, ",");
	    while (stk.hasMoreTokens()) {
		final String token = stk.nextToken();
		final String nickname = SketchModuleLoaderTask.getModuleByNickname(token );
		preschedule.put(nickname);
	    }
	    startPreLoader();
	}
    }


    @Override
    public void closeWindows() {
        setPeriodicSystemVisible(false);

        super.closeWindows();
    }

    private int showIsSaveDialog() {
        return JOptionPane.showConfirmDialog(this,
                                             RESOURCES.getString("exitQuestion"),
                                             RESOURCES.getString("exitQuestionTitle"),
                                             JOptionPane.YES_NO_CANCEL_OPTION,
                                             JOptionPane.QUESTION_MESSAGE);
    }

    private int showConfirmTransferDialog() {
        return JOptionPane.showConfirmDialog(this,
                                             RESOURCES.getString("transferQuestion"),
                                             RESOURCES.getString("transferQuestionTitle"),
                                             JOptionPane.YES_NO_OPTION,
                                             JOptionPane.QUESTION_MESSAGE);
    }

    public void setConfirmExit(boolean b) {
        confirmExit = b;
    }

    public boolean isConfirmExit() {
        return confirmExit;
    }

    @Override
    public boolean isExitCanceled() {
        if (applet == null && isConfirmExit() && getParentMolPanel() == null) {
            MolEditor med = sketchCanvas.getEditor();
            if (med.isDocumentEdited() && !med.isEmpty()) {
                int r = JOptionPane.YES_OPTION;

                // this block will be executed only in swing-applications (applet == null)
                // the result of the last dialog is kept so that close events arriving
                // within a short delay do not open another saving dialog
                if (System.currentTimeMillis() - lastExitDialogTime >= 100 && lastExitDialogAnswer > JOptionPane.NO_OPTION) {
                    r = showIsSaveDialog();
                    lastExitDialogTime = System.currentTimeMillis();
                    lastExitDialogAnswer = r;
                    if (r == JOptionPane.NO_OPTION) {
                        return false;
                    } else if (r == JOptionPane.YES_OPTION) {
                        saveMolfile(getFile(), null, "save", med.getMol(),
                                    med.getPainter(), false, false);
                        // The exit goes on only when isSavedBeforeExit is set after saving.
                        // Otherwise the stored answer goes back to CANCEL, so the next close asks
                        // again.
                        if (isSavedBeforeExit) {
                            return false;
                        }

                        //if there has been an error during the saving then we set lastExitDialogAnswer to CANCEL_OPTION
                        lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;
                        return true;
                    }
                    return true;
                }
                // After a YES or NO answer, later calls skip the dialog and return false here.
                return lastExitDialogAnswer == JOptionPane.CANCEL_OPTION;
            }
        }
        return false;
    }

    @Override
    public void destroy() {
        removePropertyChangeListener(sketchCanvas);
        if (applet != null) {
            applet.removeKeyListener(this);
            rootPane = null;
            applet = null;
        }
        super.destroy();

        // The dock handler is disposed only when a GUI module exists.
        if (guiModule != null) {
            if (dockHandler != null) {
                dockHandler.dispose();
            }
            guiModule.dispose();
        }
    }

    @Override
    public void exit() {
        exit(true);
    }

    @Override
    public  void exit(boolean destroy) {
        setEditorMode(0);

        UserSettings settings = getUserSettings();
        // The background color is stored separately for 3D and 2D views. The color scheme is
        // stored only when it was changed from the GUI.
        if (getCleanDim() == 3) {
            settings.setSketchMolbg3d(getMolbg());
        } else {
            settings.setSketchMolbg2d(getMolbg());
        }
        if (colorSchemeChangedFromGUI) {
            settings.setSketchColorScheme(getColorScheme());
        }
        settings.setSketchImplicitH(getImplicitH());

        removeMouseListener(this);
        super.exit(destroy);
    }


    @Override
    public void paint(Graphics g) {
        // Layout is validated before every paint.
        validate();
        super.paint(g);
    }

    /**
     * ChangeListener implementation
     *
     * @param e - state change
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        // restart() drops any pending tick, so a burst of changes leads to a single save after the
        // timer's delay.
        markMenuDirty();
	// the configuration is saved after a short delay
	configurationSaveTimer.restart();
    }

    @Override
    public void windowOpened(WindowEvent ev) {
    }

    @Override
    public void windowClosing(WindowEvent ev) {
        synchronized (getMolPanelLock()) {
            Object o = ev.getSource();

            // Only the detached sketcher frame is handled here. With undetachByX set, closing it
            // docks the sketcher back when possible. In an applet the panel then exits without
            // being destroyed.
            if (o == mframe) {
                setWinmode(false);
                if (undetachByX && canDockWindowSketcher()) {
                    setButtonmode(false);
                }
                if (applet != null) {
                    exit(false);
                }
            }
        }
    }

    @Override
    public void windowClosed(WindowEvent ev) {
    }

    @Override
    public void windowIconified(WindowEvent ev) {
    }

    @Override
    public void windowDeiconified(WindowEvent ev) {
    }

    @Override
    public void windowActivated(WindowEvent ev) {
    }

    @Override
    public void windowDeactivated(WindowEvent ev) {
    }

    public void closeRlogicDialog(Window w) {

        unregWindow(w);
        rlogicDialog = null;
    }

    public void closeGroupCreationDialog(Window w) {

        unregWindow(w);
        updateControls();
        doSetSelectionMove(-1);
        sketchCanvas.repaint();
    }

    public void closeAttachDataDialog(Window w) {
        unregWindow(w);
        updateControls();
        sketchCanvas.repaint();
    }

    public void doNew() {
        MolEditor med = getEditor();
        // clear the current document
        med.edit(21);
        med.edit(13, false);
        MDocument doc = med.getDocument();
        if (doc != null) {
            PageSettings ps = doc.getPageSettings();
            Molecule molecule = med.getMol();
            if (molecule != null) {
                molecule.setName("");
                // The name and all properties are cleared so the new document keeps no data from
                // the old molecule.
                for (int i = 0; i < molecule.getPropertyCount(); i++) {
                    String key = molecule.getPropertyKey(i);
                    molecule.setProperty(key, null);
                }
            }
            // Page settings are reset only for multi-page documents, and the status bar is
            // refreshed only when it is shown.
            if (ps.isMultiPageEnabled()) {
                ps.reset();
                if (hasStatusBar) {
                    getStatusBar().update();
                }
            }
        }
        // The valenceCheckEnabled parameter is applied again to the new molecule. It is only ever
        // used to turn checking off.
        if (getMol() != null && !isValenceCheckEnabledParameter) {
            getMol().setValenceCheckEnabled(false);
        }
        hscrollbar.setEnabled(false);
        vscrollbar.setEnabled(false);
        sketchCanvas.repaint();
        mbuttonfit();
        updateControls();
    }

}
