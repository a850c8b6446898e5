package beldetia.marvin.sketch.swing;

import cb.aloe.swing.tools.DockPane;
import beldetia.license.LicenseManagerGUI;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.common.swing.spi.PreferencesDialogProvider;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.RectangleSelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent;
import beldetia.marvin.uif.aloe.AloeDockHandler;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

public class SketchPanel 
	extends MolPanel
	implements MouseListener, AdjustmentListener,
			   PreferencesDialogProvider.ServiceContainer,
			   PreferencesDialogProvider.CheckerContainer,
			   ComponentListener, WindowListener, ChangeListener 
{
	
	public static final ResourceBundle RESOURCES = 
		getResourceBundle(SketchPanel.class.getName());
	
    private static long total = 0; 
    private static long live = 0; 
    
    
    // variables for storing instances of GUI elements:
    
    private SketchCanvas sketchCanvas = null;
    private DockPane dockPane = null;
    private boolean hasmenubar = true;
    private boolean hasStatusBar = false;
    
    private MolPainter mpainter = null;
    
    // GUI elements
    
    private JMenuBar currentSketcherMenuBar = null;

    private PeriodicSystemDialog periodicSystemDialog;
    
    // scrollbars

    private JScrollBar   hscrollbar;
    private JScrollBar   vscrollbar;
    
    private JRootPane rootPane;
    
    // classes which load dialogs at runtime
    
    private transient DnD sketchDnD = null;
    private CallbackIface rlogicDialog  = null;
    private CallbackIface groupCreationDialogHandler  = null;
    private List<String> disabledGroupTypes = null;
  
    private SketchGUIModule guiModule;
    
    private SketchMode lastSelectSM;
    
    private boolean personalizationEnabled = true;
    
    private AloeDockHandler dockHandler;
    
    private String configurationURL = null; 
    private String shortcutURL = null;     

    private boolean closeEnabled = true;

    private String customizationDirectory;

    private boolean transferButtonVisible;

	private boolean toolbarFloatable = true;
	
	private boolean menuChanged;

	/**
	 * A serialized configuration resource.
	 */
	private String serializedConfigurationURL = null;
	
	private boolean useComponentActions = false;
	
	/**
	 * Restores what default deserialization leaves unset: transient state, the drag-and-drop
	 * handler, abbreviated groups and user templates. Dialogs that were open are then given the
	 * current molecule again.
	 */
	private void readObject(ObjectInputStream in) 
	throws ClassNotFoundException, java.io.IOException 
	{
		in.defaultReadObject();
		
		initTransient();
		
		// The handler is cleared before getDnD so that it is looked up again for this deserialized
		// panel.
		sketchDnD = null;
		getDnD();

		initAbbrevGroups();
		initUserTemplates();
		
		// After deserialization the rlogic and groupCreation dialogs get their molecules again
		if(rlogicDialog != null)
			rlogicDialog.callback("show", sketchCanvas.getMol());
		
		if(groupCreationDialogHandler != null)
			groupCreationDialogHandler.callback("show", sketchCanvas.getMol());
		
		// The periodic system dialog is reopened only if it exists and is marked visible.
		if (periodicSystemDialog != null && isPeriodicSystemVisible()) {
			periodicSystemDialog.open();
		}
	}
	
    /**
     * Returns the number of instances created
     * @return  Total number of constructed SketchPanel instances
     */
    public static long getTotalInstanceNumber(){
      return total;
    }

    /**
     * Returns the number of living instances. 
     * @return      Number of non-destroyed SketchPanel instances
     * @see         #getTotalInstanceNumber
     */
    public static long getLiveInstanceNumber(){
      return live;
    }
    
    /**
     * The live count goes down only when the garbage collector finalizes a panel.
     */
    @Override
    protected void finalize() throws Throwable {
        live -= 1;
        if(getDebug() != 0) {
            System.err.println("SketchPanel#" + hashCode() + " died");
        }
        super.finalize();
    }
    
    /**
     * The horizontal amount leaves a 2-unit margin left of the page. The vertical amount is how
     * far the page top moved because of the rescaling.
     */
    private void fitPageWidth() {
        MolEditor med = getEditor();
        DPoint3 oldUpperLeft = med.getSelectedMultipageCell();
        double m = med.getWidthFitScale(sketchCanvas.getSize());
        setScale(getScale() * m);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        scroll((int) Math.ceil(upperLeft.x - 2.0), (int) Math.ceil(upperLeft.y - oldUpperLeft.y));
    }

    /**
     * Mirrors fitPageWidth: 2-unit top margin, and the horizontal amount follows the shift caused
     * by rescaling.
     */
    private void fitPageHeight() {
        MolEditor med = getEditor();
        DPoint3 oldUpperLeft = med.getSelectedMultipageCell();
        double m = med.getHeightFitScale(sketchCanvas.getSize());
        setScale(getScale() * m);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        scroll((int) Math.ceil(upperLeft.x - oldUpperLeft.x), (int) Math.ceil(upperLeft.y - 2.0));
    }

    /**
     * Scrolls the canvas so that the selected page is in the middle of it.
     * @param ps the page settings of the document
     */
    public void centraliseSelectedPage(PageSettings ps) {
        MolEditor med = getEditor();
        int selectedPage = ps.getSelectedPage();
        Dimension canvasSize = sketchCanvas.getSize();
        ps.setSelectedPage(selectedPage);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        Dimension d = med.getMultipageCellBounds();
        // The half-margin uses integer division, which truncates. For example, canvas width 800
        // and cell width 601 give 99. With upperLeft.x at 300, the result is ceil(201) = 201. A
        // cell wider than the canvas gives a negative margin.
        scroll((int) Math.ceil(upperLeft.x - (canvasSize.width - d.width) / 2),
                (int) Math.ceil(upperLeft.y - (canvasSize.height - d.height) / 2));
    }

    /**
     * Takes the smaller fit factor so the whole page fits. For example, height factor 0.8 and
     * width factor 0.6 give 0.6. If height limits (m == m1), the page is centred horizontally with
     * its top 2 units from the edge. Otherwise it is centred vertically with its left edge 2 units
     * in.
     */
    private void fitPage(PageSettings ps) {
        MolEditor med = getEditor();
        int selectedPage = ps.getSelectedPage();
        Dimension canvasSize = sketchCanvas.getSize();
        double m1 = med.getHeightFitScale(canvasSize);
        double m2 = med.getWidthFitScale(canvasSize);
        double m = Math.min(m1, m2);
        setScale(getScale() * m);
        // Re-selects the page read before rescaling, so the cell position and bounds below refer
        // to that page.
        ps.setSelectedPage(selectedPage);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        Dimension d = med.getMultipageCellBounds();
        if(m == m1) {
            scroll((int) Math.ceil(upperLeft.x - (canvasSize.width - d.width) / 2), (int) Math.ceil(upperLeft.y - 2.0));
        } else {
            scroll((int) Math.ceil(upperLeft.x - 2.0),
                    (int) Math.ceil(upperLeft.y - (canvasSize.height - d.height) / 2));
        }
    }

    private void previousPage(PageSettings ps) {
        // Clamped at 0, so on the first page the selection stays there.
        int previousPage = ps.getSelectedPage() - 1;
        if(previousPage >= 0) {
            ps.setSelectedPage(previousPage);
        } else {
            ps.setSelectedPage(0);
        }
        updatePage(ps);
    }

    /**
     * Clamped to the last index, columns*rows-1. With 2 columns and 3 rows that is 5, so from page
     * 5 it stays at 5.
     */
    private void nextPage(PageSettings ps) {
        int nextPage = ps.getSelectedPage() + 1;
        int lastPage = ps.getColumnCount() * ps.getRowCount() - 1;
        if(nextPage <= lastPage) {
            ps.setSelectedPage(nextPage);
        } else {
            ps.setSelectedPage(lastPage);
        }
        updatePage(ps);
    }

    private void firstPage(PageSettings ps) {
        ps.setSelectedPage(0);
        updatePage(ps);
    }

    private void lastPage(PageSettings ps) {
        ps.setSelectedPage(ps.getColumnCount() * ps.getRowCount() - 1);
        updatePage(ps);
    }

    private void updatePage(PageSettings ps) {
        centraliseSelectedPage(ps);
        sketchCanvas.repaint();
        if(hasStatusBar) {
            getStatusBar().update();
        }
    }

    /**
     * Selects the page typed into the page field of the status bar.
     */
    public void doGoToPage() {
        // The field is 1-based and the selected page is 0-based, so typing "3" selects index 2.
        // Anything outside 1..columns*rows, including text that is not a number, shows the error
        // dialog. The page still gets recentred and repainted.
        PageSettings ps = getEditor().getDocument().getPageSettings();
        int x = 0;
        try {
            x = Integer.valueOf(getStatusBar().getSelectedPageField().getText());
        } catch (NumberFormatException ex) {
            // an invalid number leaves x at 0, which is reported below
        }
        if(x > 0 && x <= ps.getColumnCount() * ps.getRowCount()) {
            ps.setSelectedPage(x - 1);
        } else {
            PagesActions.showErrorMessageDialog(sketchCanvas);
        }
        updatePage(ps);
    }

    public void doAddMulticenter() {
        MolEditor med = getEditor();
        if(med != null) {
            med.createMulticenter();
        }
        doSetSelectionMove(-1);
        sketchCanvas.repaint();
        fireChangeEvent();
    }

    public void doCreateMarkush() {
        MolEditor med = getEditor();
        if(med != null) {
            med.addMarkushBond();
        }
        sketchCanvas.repaint();
    }

    public void updatePagesMenu() {
        fireChangeEvent(new SketchChangeEvent(this, 1));
    }

    public void startPrint() {
        CallbackIface mm = (CallbackIface) MarvinModule.load("common.swing.Print", this);
        // The print module is loaded at runtime. If it cannot be loaded, nothing is printed.
        // Settings and the document are passed before the print call.
        if(mm != null) {
            mm.callback("setAtomSize", getUserSettings().getAtomSize());
            mm.callback("setBondSpacing", new Double(getBondSpacing()));
            mm.callback("setDispopts", new Integer(painterCommon.getDispopts()));
            MolEditor medit = getEditor();
            mm.callback("setDocument", medit.getDocument());
            endHourglass();
            mm.callback("print", this);
        }
    }

    /**
     * Zooms to the selection or to the given fragments and scrolls to them.
     * @param selection if true, the selection is fitted and <code>molg</code> is ignored
     * @param molg the fragments to fit
     * @param id the fragment identifier passed to the painter
     */
    public void fitFragment(boolean selection, MoleculeGraph[] molg, int id) {
        // The painter's fitFragment changes the painter scale. The panel scale is multiplied by
        // the ratio of new to old painter scale so the two stay in step. For example, old painter
        // scale 2.0, new 1.0 and panel scale 1.5 give a panel scale of 0.75. An empty selection
        // returns with nothing changed.
        MolEditor med = getEditor();
        double oldScale = med.getPainter().getScale();
        Dimension canvasSize = sketchCanvas.getSize();
        Rectangle bounds;
        if(selection) {
            MoleculeGraph[] mg = new MoleculeGraph[1];
            mg[0] = med.getSelectionMolecule();
            if(mg[0].isEmpty()) {
                return;
            }
            bounds = med.getPainter().fitFragment(mg, id, canvasSize);
            setScale(med.getPainter().getScale() / oldScale * getScale());
        } else {
            bounds = med.getPainter().fitFragment(molg, id, canvasSize);
            setScale(med.getPainter().getScale() / oldScale * getScale());
        }
        scroll(bounds.x, bounds.y);
    }

    public SketchMode createSM(Molecule m) {
        SketchMode sm = getEditor().createSM(m);
        setSketchMode(sm, false, false, false, true);
        return sm;
    }

    @Override
    public void setGlobalGUIProperties(MPropertyContainer gp) {
        super.setGlobalGUIProperties(gp);
        if(globalGUIProperties != null) {
            if(getCleanDim() == 2) {
                userSettings.setSketchMolbg2d(getMolbg());
            } else {
                userSettings.setSketchMolbg3d(getMolbg());
            }
        }
    }

    boolean hasMenuBar() {
        return hasmenubar;
    }

    public JMenuBar getCurrentMenuBar() {
        return hasmenubar ? currentSketcherMenuBar : null;
    }
    
    public void updateStatusBar(){
      getStatusBar().update();
    }


    private void setCurrentMenubarEnabled(boolean enabled){
        if(currentSketcherMenuBar == null){
            return;
        }

        /*
         * fix commons menu item enables
         */

        currentSketcherMenuBar.setEnabled(enabled);
        // Each top-level menu is switched as well as the bar itself.
        for(int i = 0; i < currentSketcherMenuBar.getMenuCount(); i++){
            currentSketcherMenuBar.getComponent(i).setEnabled(enabled);
        }
    }
    
    /**
     * Enables or disables the panel with its canvas, scrollbars, menus, toolbars and status bar.
     * @param enabled New state
     */
    @Override
    public void setEnabled(boolean enabled){
        super.setEnabled(enabled);

        sketchCanvas.setEnabled(enabled);

        if(hscrollbar != null)
            hscrollbar.setEnabled(enabled);
        if(vscrollbar != null)
            vscrollbar.setEnabled(enabled);

        setCurrentMenubarEnabled(enabled);
        
        // Every toolbar name in the dock pane needs a controller in guiModule.
        String[] ids = dockPane.getToolBarNames();
        for(int i=0; i<ids.length; i++){
        	guiModule.getToolBarController(ids[i]).setEnabled(enabled);
        }

        if(hasStatusBar)
            getStatusBar().setEnabled(enabled);
    }
    
    
    
    private void updateNameBox(){
        Molecule mol = getMol();
        MDocument doc = mol.getDocument();
        if(doc != null){
            // Every name text box gets a preferred width from the canvas width divided by the
            // painter scale over 1.54. For example, width 770 at scale 1.54 gives 770.
            for(int i=doc.getObjectCount()-1; i>=0; i--){
                if(doc.getObject(i) instanceof MNameTextBox){
                    MNameTextBox textBox = (MNameTextBox)doc.getObject(i);
                    textBox.setPreferredWidth(
                            sketchCanvas.getWidth()/(getEditor().getPainter().getScale()/1.54)
                    );
                }
            }
        }        
    }

    /**
     * Display selected RecentTemplateString in SketchPanel
     */
   public void useRecent(Molecule mol){
        // If no button takes the new sketch mode, it is set on the canvas directly.
        mol.moveTo(getEditor().getPointerPos());
        SketchMode sm = getEditor().createSM(mol);
        if(!pressButton(sm, false)){
			getCanvas().
				setSketchMode(sm, false);
        }
        requestFocusInWindow();
    }
    
    /**
     * Created on first use, then reused by useDefaultSelectionMode.
     */
    private SketchMode getLastSelectSM(){
    	if(lastSelectSM == null){
    		lastSelectSM = createDefaultSelectSM();
    	}
    	return lastSelectSM;
    }
    
	public void useDefaultSelectionMode() {
        sketchCanvas.setSketchMode(getLastSelectSM(), true);
    }

	private RectangleSelectSM createDefaultSelectSM() {
		return new RectangleSelectSM(getEditor());
	}
    
    @Override
    public void setMClipboardMol(MDocument doc, MolPainter painter, String fmt)
		throws SecurityException
	{
		// Set before delegating to the superclass.
		userSettings.setProperty("isSketcher", "true", false);
		super.setMClipboardMol(doc, painter, fmt);
	}
    
	public void showCustomizeDialog() {
		showConfigurationDialog("showCustomizeDialog");
	}

    JPopupMenu showPopup(MouseEvent e) {
        // The reaction arrow gets no popup. Any pointed object other than an object, atom or bond,
        // including null, gets the "edit" popup.
        PointedObject po = getEditor().getObjectForPopup();
        if(po instanceof MObjectPO && isReactionArrow(((MObjectPO)po).getMObject())){
            return null;
        }
        String id = null;
        if(po instanceof MObjectPO){
            id = "object";
        } else if(po instanceof AtomPO){
            id = "atom";
        } else if(po instanceof BondPO){
            id = "bond";
        } else {
            id = "edit";
        }
        return guiModule.showPopup(id, e);
    }

    /**
     * Tells wether the arrow shall be handled specially or not.
     * @param o the object to test
     * @return true if <code>o</code> is an arrow and this molecule is a reaction
     */
    private boolean isReactionArrow(MObject o) {
        // An R-group molecule is unwrapped to its root first. The result is true only for the
        // reaction's own arrow, compared by identity.
        MoleculeGraph molg = getEditor().getMol();
        if(molg instanceof RgMolecule){
          molg = ((RgMolecule)molg).getRoot();
        }
        return molg instanceof RxnMolecule && o instanceof MPolyline && o == ((RxnMolecule)molg).getItsArrow();
    }
    
    //PERSONALIZATION
    
    /**
     * @param b if false, personalization will be disabled
     * @see #isPersonalizationEnabled()
     */
	public void setPersonalizationEnbaled(boolean b) {
    	boolean oldValue = isPersonalizationEnabled();
		// The stored flag is forced to false unless reading and writing are both enabled. The
		// event reports the effective value, which also depends on the URLs.
		personalizationEnabled = b && isWriteEnabled() && isReadEnabled();
		firePropertyChange("personalizationEnabled", oldValue, isPersonalizationEnabled());
	}
	
	/**
	 * If false, Customize action will be disabled and the configuration won't be saved. 
	 * Will be disabled for read only configurations.
	 * Will be also disabled if some customized configuration is set. 
	 * @see #setPersonalizationEnbaled(boolean)
	 * @return wether the customization is enabled or not
	 */
	public boolean isPersonalizationEnabled() {
		// Any configuration, shortcut or serialized configuration URL turns personalization off,
		// whatever the stored flag says.
		return personalizationEnabled && isWriteEnabled() && isReadEnabled() 
			&& shortcutURL == null && configurationURL == null && serializedConfigurationURL == null;
	}
	
	/**
	 * Saving is also off when component actions are used.
	 */
	private boolean isPersonalizationSaveEnabled() {
		return isPersonalizationEnabled() && !useComponentActions;
	}
	
	/**
	 * Skipped once a configuration is loaded. The personal directory is used when personalization
	 * is on; otherwise any explicit URLs are used. An IOException is reported, not thrown.
	 */
	private void loadPersonalization() {
		if(getGUIModule().isConfigurationLoaded()) {
			return;
		}
		try {
			if(isPersonalizationEnabled()) {
				guiModule.setPersonalizationDirectory(customizationDirectory);
				guiModule.loadPersonalisation();
				
				
			}else if(configurationURL != null || shortcutURL != null) {
				guiModule.loadPersonalisation(configurationURL, shortcutURL);
			}
		} catch (IOException e) {
			getErrorDisplay().error("Missing or invalid configuration file!", e);
		}
	}
	
	private Object saveLock = new Object();
	
	private void markMenuDirty() {
		synchronized (saveLock) {
			menuChanged = true;
		}
		
	}
	
	/**
	 * The flag is cleared before writing, so a failed write is reported and not retried until the
	 * menu is marked dirty again. saveLock guards menuChanged.
	 */
	private void savePersonalisation() {
		if(!isPersonalizationSaveEnabled()) {
			return;
		}
		synchronized (saveLock) {
			if(!menuChanged) {
				return;
			}
			try {
				menuChanged = false;
				guiModule.writePersonalisation();
			} catch (IOException e) {
				getErrorDisplay().error("Error saving personalisation!", e);
			}
		}
	}
	
	/**
	 * @return the guiModule
	 */
	public synchronized GUIModule getGUIModule() {
		if(guiModule == null) {
			try {
				guiModule = new SketchGUIModule(this, serializedConfigurationURL);
				guiModule.setToolbarFloatable(toolbarFloatable);
			} catch (ConfigurationException e) {
				throw new RuntimeException("Error loading GUI configuration!", e);
			}
			guiModule.addPropertyChangeListener("guiRegistry", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if(hasmenubar) {
								currentSketcherMenuBar = guiModule.getMenuBar();
								fireMenuBarChanged(guiModule.getMenuBar());
							}
						}
					});
				}
			});
			updateModuleActionMap();
		}
		return guiModule;
	}
	
	/**
	 * Does nothing until both guiModule and rootPane are set.
	 */
	private void updateModuleActionMap() {
		if(guiModule != null && rootPane != null) {
			// With component actions, the module shares the root pane's action map; otherwise it
			// gets none.
			guiModule.setActionMap(useComponentActions ? rootPane.getActionMap() : null);
		}
	}

	public void groupReactionFrags(int groupType) {
		getEditor().edit(15, groupType);
		sketchCanvas.reset();
        
    }
	public void groupReactionSplit(int splitType) {
		
		getEditor().edit(23, splitType);
		sketchCanvas.reset();
	}

    /**
     * Transfers the focus on the canvas. Must be used with care.
     */
	public void changeFocus2Canvas() {
		sketchCanvas.requestFocusInWindow();
	}
	
	/**
	 * Tells if the focus is on the canvas.
	 */
	public boolean isFocusOnCanvas() {
		return sketchCanvas.isFocusOwner();
	}
	
	/**
	 * While personalization is enabled, the dock change listener is detached during the dialog and
	 * reattached in finally. The menu is marked dirty and saved after every dialog run, whether or
	 * not anything changed. If the dialog module cannot be loaded, the method returns, but the
	 * hourglass is still ended.
	 */
	private void showConfigurationDialog(final String command) {
		beginHourglass();
		try {
			CallbackIface f = (CallbackIface) MarvinModule.load("sketch.swing.GUIConfigurationDialog", this);
			if(f == null){
				return;
			}
			
            if(isPersonalizationEnabled()){
            	getDockHandler().removeChangeListener(this);
            }
			
			f.callback("setComponent", this);
			f.callback("setModule", getGUIModule());
			f.callback(command, null);
			markMenuDirty();
			savePersonalisation();
		} catch (SecurityException sex) {
			getErrorDisplay().firewallError(sex, null);
		}finally {
            if(isPersonalizationEnabled()){
            	getDockHandler().addChangeListener(this);
            }
			endHourglass();
		}
	}
	public void showGUIConfigurationDialog() {
		showConfigurationDialog("showGUIConfigurationDialog");
	}

	
	public boolean isCloseEnabled() {
		return closeEnabled;
	}
	
	/**
	 * Enables or disables the close action.
	 * @param b whether the close action is enabled
	 */
	public void setCloseEnabled(boolean b) {
		// firePropertyChange sends no event when the old and new values are equal.
		final boolean oldValue = closeEnabled;
		closeEnabled = b;
		firePropertyChange("closeEnabled", oldValue, b);
	}
	
	public boolean isTransferButtonVisible() {
		return transferButtonVisible;
	}
	
	/**
	 * If true the editor will contain a data transfer button.
	 * @param b whether the transfer button is visible
	 */
	public void setTransferButtonVisible(boolean b) {
		boolean oldValue = isTransferButtonVisible();
		transferButtonVisible = b;
		firePropertyChange("transferButtonVisible", oldValue, isTransferButtonVisible());
	}

	public void doLicenses() {
		JDialog d = LicenseManagerGUI.createDialog(this);
		d.setVisible(true);
		LicenseManagerGUI.doLicenseCheck(d);
	}

	@Override
	public void updateBounds() {
		mpainter.setBoundsFor(getEditor().getMol(), false, false);
	}
	
    public void setAutoCheckStructure(boolean b) {
        userSettings.setAutoCheckStructure(b);
    }
    
    public boolean isAutoCheckStructure() {
    	return userSettings.isAutoCheckStructure();
    }


	/**
	 * Built once from the dockPane, guiModule and menu bar flag at the time of the first call.
	 */
	private synchronized AloeDockHandler getDockHandler() {
		if(dockHandler == null){
            dockHandler = new AloeDockHandler(null, dockPane, guiModule, hasmenubar);
		}
		return dockHandler;
	}
	
	/*--------------------------------------------------------------------------
	 *     INTERFACES: CheckerContainer                                        
	 *----------------------------------------------------------------------------*/
	
	@Override
	public void updateCheckers() {
		CheckerStatusbarComponent.getInstance(this).forceCheckerConfigReload();
	}
	
	/**
	 * Expects the main molecule graph to be an R-group molecule. Its root is fitted with fragment
	 * id 0.
	 */
	public MoleculeGraph zoomToScaffold(){
		MDocument doc = getEditor().getDocument();
		Molecule mol = doc != null ? (Molecule)doc.getMainMoleculeGraph() : null;
		RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface)mol;
		MoleculeGraph mg = rgmol.getRootG();
		fitFragment(false, new MoleculeGraph[]{mg}, 0);
		return mg;
	}
	
	public int getHScrollBarPos(){
		return hscrollbar.getValue();
	}
	
	public int getVScrollBarPos(){
		return vscrollbar.getValue();
	}

	/**
	 * @return an unmodifiable list of the disabled template group categories.
	 */
	public List<String> getDisabledGroupTypes() {
		// Returns a read-only view of the stored list, so later changes to the list passed to the
		// setter show through. With no list set, a new empty list is returned.
		if (disabledGroupTypes != null) {
			return Collections.unmodifiableList(disabledGroupTypes);
		}
		return new ArrayList<String>();
	}

	/**
	 * @param disabledGroupTypes a list of the disabled template group categories.
	 */
	public void setDisabledGroupTypes(List<String> disabledGroupTypes) {
		// The caller's list is kept as given, not copied.
		this.disabledGroupTypes = disabledGroupTypes;
	}
	
	
}
