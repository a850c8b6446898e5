/*
 * Builds a modal, tabbed preferences dialog for a MolPanel, fills its controls from the panel's
 * UserSettings and current state, and writes the choices back when the user confirms. show()
 * stores the panel and the two containers, init() builds the dialog and its tabs, and showDialog()
 * blocks on the modal dialog and then, only if OK closed it, pushes every control value to the
 * MolPanel, the UserSettings, the checker and service configuration files and, on Windows with OLE
 * support, the registry. actionPerformed receives the four dialog actions and the commands of the
 * components this class listens to. focusLost checks the four numeric fields. Its badvalue flag
 * blocks OK, and the canceled flag tells showDialog whether to apply anything.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.spi.PreferencesDialogProvider;
import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.registry.RegistryUtil;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.services.ServiceDescriptorReader;
import beldetia.marvin.services.ServiceDescriptorTools;
import beldetia.marvin.services.ServiceDescriptorWriter;
import beldetia.marvin.sketch.swing.modules.checker.CheckerConfigurationPanel;
import beldetia.marvin.sketch.swing.modules.checker.CheckerConfigurationPanelFactory;
import beldetia.marvin.sketch.swing.modules.services.ServicePreferencesPanel;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.util.Environment;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.util.DotfileUtil;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Showing a dialog containing preference setting options.
 */
public class Preferences extends PreferencesDialogProvider implements ActionListener, FocusListener, DispOptConsts {
	/**
	 * Values that the Structure tab's Restore Defaults puts back into the three check boxes; the
	 * other Structure defaults come from UserSettings default properties instead.
	 */
	private static final boolean DEFAULT_SKETCH_VALENCEERR = true;
	private static final boolean DEFAULT_VIEW_VALENCEERR = false;
	private static final boolean DEFAULT_VALIDATE_SGROUPS_ON_CREATION = true;
	/**
	 * Stays null when the bundle lookup throws MissingResourceException, which is only reported on
	 * standard error; every label lookup in the dialog reads from it.
	 */
	private static final ResourceBundle RESOURCES;
	private MolPanel molPanel;

	/**
	 * Replaced by a new modal JDialog on each init() call, so controls and listeners are rebuilt
	 * for every show().
	 */
	private JDialog dialog = null;
	private JTabbedPane tabbedPane;

	/**
	 * Set to true by showDialog before the dialog is shown and cleared only by an accepted OK, so
	 * Cancel, Escape and closing the window all leave it true and nothing is applied.
	 */
	private boolean canceled;
	/**
	 * Raised by focusLost when a numeric field is rejected; while it is true the OK command
	 * neither closes the dialog nor clears canceled.
	 */
	private boolean badvalue = false;
	private JRadioButton carbonAlwaysRB;
	private JRadioButton carbonNeverRB;
	private JRadioButton carbonVisibleRB;
	private JRadioButton ligandOrderAlwaysRB;
	private JRadioButton ligandOrderNeverRB;
	private JRadioButton ligandOrderWithDefinitionRB;
	private JRadioButton bondsDownWedgeMDLRB;
	private JRadioButton bondsDownWedgeDaylightRB;
	/**
	 * Indexed in step with ANYBOND_STYLES: showDialog stores ANYBOND_STYLES[i] for the first
	 * selected button i.
	 */
	private JRadioButton bondsViewAnyBondRB[];
	/**
	 * Same indexing as the viewer array, for the sketcher setting.
	 */
	private JRadioButton bondsSketchAnyBondRB[];
	
	private JRadioButton withAtomTerminalBondDeletionStyleRB;
	private JRadioButton withoutAtomTerminalBondDeletionStyleRB;
	
	private JRadioButton bondsCoordMulticentSolidRB;
	private JRadioButton bondsCoordMulticentHashedRB;
	private JRadioButton bondsCoordSolidRB;
	private JRadioButton bondsCoordArrowRB;
	private FontAttrPanel atomFontPanel;
	/**
	 * The last value focusLost accepted for bondSpacingTF; showDialog applies this field, not the
	 * text, so the text is only a view of it.
	 */
	private double bondSpacingVal;
	private JTextField bondSpacingTF;
	private JSlider fogSlider;
	private JComponent fogTitle;
	/**
	 * Last accepted wire thickness, kept in step with wireThicknessTF by focusLost and Restore
	 * Defaults.
	 */
	private double wireThicknessVal;
	private JTextField wireThicknessTF;
	/**
	 * Last accepted stick thickness for the 3D display, paired with threedimStickwTF.
	 */
	private double threedimStickwVal;
	private JTextField threedimStickwTF;
	/**
	 * Last accepted ball radius, paired with threedimRadiusTF.
	 */
	private double threedimRadiusVal;
	private JTextField threedimRadiusTF;
	private JCheckBox sketchValenceErrCB;
	private JCheckBox viewValenceErrCB;
	private JCheckBox sketchBondDraggedAlongCB;
	private JCheckBox lonePairAutoCalcCB;
	private JCheckBox validateSgroupsAtCreationCB;

	/**
	 * Created once in the constructor and reused by every dialog built later, so the same listener
	 * (this) keeps receiving their events.
	 */
	private Action okAction;
	private Action cancelAction;
	private Action restoreDefaultsAction;
	private Action helpAction;
	
	/**
	 * Built lazily by getCheckersPanel and kept across shows, so edits made in one show survive
	 * into the next unless Restore Defaults reloads them.
	 */
	private CheckerConfigurationPanel checkerConfigurationPanel = null;
	/**
	 * Built lazily by getServiceConfigurationPanel and kept across shows like the checker panel.
	 */
	private ServicePreferencesPanel serviceConfigurationPanel = null;
	/**
	 * Notified through updateServices after the service configuration file has been written; may
	 * be null, in which case no one is notified.
	 */
	private ServiceContainer serviceContainer = null;
	/**
	 * Notified through updateCheckers after the checker file has been written; may be null.
	 */
	private CheckerContainer checkerContainer = null;

	/**
	 * Only created when the OLE server tab is added; showDialog reads it only under the same
	 * Windows and OLE test that init uses.
	 */
	private JCheckBox oleEditNeedConfirmation;
	private JCheckBox oleStandaloneModeOn;

	private JComboBox appearanceSkinCombo;
	private JComboBox marvinViewLayoutCombo;
	
	private JTextField locationTextField; 
	private ButtonGroup locationRBGroup;
	private JButton saveBrowseButton;
	private JComboBox defaultSaveFormatCombo;
	private JSpinner recentFileEntriesSpinner;

	/**
	 * One filter per entry of defaultSaveFormatCombo, in the same order, so combo index i names
	 * the format mff[i]; null until createSavePanel runs.
	 */
	private MolFileFilter mff[] = null;

	/**
	 * Display names of the installed look and feels, in the order UIManager reports them; empty
	 * when skins are disabled.
	 */
	private static String skinIds[] = null;
	/**
	 * Maps each name in skinIds to its look and feel class name; lookups by a name it lacks return
	 * null, which callers treat as "do nothing".
	 */
	private static Hashtable<String, String> skinClassNames = null;

	/**
	 * Captured when this class is loaded, so it is whatever look and feel was active then; Restore
	 * Defaults on the Display tab selects its name.
	 */
	public static final LookAndFeel DEFAULT_LOOKANDFEEL = UIManager.getLookAndFeel();
	/**
	 * Registry key under HKEY_CURRENT_USER that holds the two OLE settings as numeric values,
	 * where nonzero means enabled.
	 */
	private static final String OLE_SETTINGS_REGKEY = "Software\\BeldeTia\\MarvinOLE\\Settings";
	private static final String OLE_NEED_CONFIRMATION_REGVALNAME = "ConfirmationDialog";
	private static final String OLE_STANDALONE_MODE_REGVALNAME = "StandaloneMode";
	private static final String OLE_STANDALONE_MODE_VERB_VALUE = "&Edit,0,2";
	/**
	 * HKEY_CLASSES_ROOT verb keys: after an accepted OK with that root writable, the on or off key
	 * holds the verb value, the other one is deleted and the third key below is deleted in both
	 * cases.
	 */
	private static final String OLE_STANDALONE_MODE_ON_KEY = "CLSID\\{E9C44309-37DA-4892-8D55-349568E1208A}\\Verb\\-3";
	private static final String OLE_STANDALONE_MODE_OFF_KEY = "CLSID\\{E9C44309-37DA-4892-8D55-349568E1208A}\\Verb\\0";
	private static final String OLE_STANDALONE_MODE_DISTURBING_KEY = "CLSID\\{E9C44309-37DA-4892-8D55-349568E1208A}\\Verb\\-1";

	static {
		// Runs once per class load: the resource bundle is loaded first and the skin tables
		// second, so both exist before any dialog is built.
		ResourceBundle rc = null;
		try {
			rc = MolPanel.getResourceBundle(Preferences.class.getName());
		} catch (MissingResourceException ex) {
			System.err.println("Preferences.properties not found");
		}
		RESOURCES = rc;
		if (Environment.isSkinEnabled()) {
			initSkins();
		} else {
			skinIds = new String[0];
			skinClassNames = new Hashtable<String, String>();
		}
	}

	/**
	 * Copies the installed look and feel list into the two skin tables; for example three
	 * installed entries give a three-element skinIds and three map entries, though two entries
	 * with the same name would keep both array slots and only the later class name.
	 */
	private static void initSkins() {
		UIManager.LookAndFeelInfo lafi[] = UIManager.getInstalledLookAndFeels();
		skinIds = new String[lafi.length];
		skinClassNames = new Hashtable<String, String>();
		for (int i = 0; i < lafi.length; i++) {
			skinIds[i] = lafi[i].getName();
			skinClassNames.put(lafi[i].getName(), lafi[i].getClassName());
		}
	}

	/**
	 * Each action gets its label from MolPanel.GRESOURCES under its own id, and that id is the
	 * command string actionPerformed compares against.
	 */
	public Preferences() {
		okAction = createAction("ok");
		cancelAction = createAction("cancel");
		restoreDefaultsAction = createAction("restoreDefaults");
		helpAction = createAction("help");
	}

	/**
	 * Registers this object as the action's listener, which is how clicks on the button bar reach
	 * actionPerformed.
	 */
	private Action createAction(String id) {
		DelegatingAction result = new DelegatingAction(id, MolPanel.GRESOURCES.getString(id));
		result.addActionListener(this);
		return result;
	}
	
	/**
	 * The containers may be null; they are only used to report updates after saving. Because the
	 * dialog is modal, this call returns only after the dialog is hidden and, on OK, after all
	 * settings are applied.
	 */
	public void show(MolPanel panel, ServiceContainer servicesContainer, CheckerContainer checkersContainer) {
		molPanel = panel;
		serviceContainer = servicesContainer;
		checkerContainer = checkersContainer;
		init();
		showDialog();
	}

	/**
	 * Only swaps the target panel; no dialog is built or shown until show() is called.
	 */
	public void setPreferencesFor(MolPanel panel) {
		molPanel = panel;
	}

	/**
	 * Needs molPanel set first: the dialog's owner is the panel's parent dialog when it has one
	 * and its frame otherwise, so the modal dialog blocks the right window and is centered on it.
	 */
	private void init() {
		final Window parent;
		if (molPanel.isParentWindowDialog()) {
			dialog = new JDialog(molPanel.getParentDialog(), true);
			parent = molPanel.getParentDialog();
		} else {
			dialog = new JDialog(molPanel.getParentFrame(), true);
			parent = molPanel.getParentFrame();
		}
		// The Escape binding needs the dialog's root pane, so it is installed right after the
		// JDialog is created.
		handleEsc();
		final ResourceBundle rc = RESOURCES;
		dialog.setTitle(rc.getString("Preferences"));
		dialog.getContentPane().setLayout(new BorderLayout());

		JPanel dialogPane;
		JPanel contentPane;
		JPanel panel;
		CellConstraints cc;

		dialogPane = new JPanel();
		dialogPane.setLayout(new BorderLayout());
		dialogPane.setBorder(Borders.TABBED_DIALOG_BORDER);
		cc = new CellConstraints();

		//======== contentPanel ========
		contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout());
		
		//======== JTabbedPane tabbedPane ========
		tabbedPane = new JTabbedPane();
		// The tab order fixes the indices of the tabs, while Restore Defaults finds a tab by the
		// name each panel builder sets, not by index.
		tabbedPane.add(rc.getString("Display"), createDisplayPanel());
		tabbedPane.add(rc.getString("Bonds"), createBondsPanel());
		tabbedPane.add(rc.getString("Structure"), createStructurePanel());
		// The checker and service panels are reused objects, so on a second show the same
		// instances are added to the new tabbed pane.
		tabbedPane.add(rc.getString("Checkers"), getCheckersPanel());
		tabbedPane.add(rc.getString("Services"), getServiceConfigurationPanel());
		
		tabbedPane.add(rc.getString("Save"), createSavePanel());
		panel = null;
		// The OLE tab is added only on Windows when Jacob reports support and a usable OLE
		// document; showDialog repeats this test before touching the registry.
		if (Environment.MSWINDOWS) {
			if (Jacob.getInstance().isSupported() && Jacob.getInstance().getOLEDocument().isUsable()) {
				panel = createOLEServerPanel();
				tabbedPane.add(rc.getString("OLEServer"), panel);
			}
		}
		contentPane.add(tabbedPane, BorderLayout.NORTH);
		dialogPane.add(contentPane, BorderLayout.CENTER);
		dialogPane.add(addOkCancelPanel(cc), BorderLayout.SOUTH);
		dialog.getContentPane().add(dialogPane, BorderLayout.CENTER);
		// Packed after all tabs exist so the fixed, non-resizable size fits the largest tab.
		dialog.setResizable(false);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
	}

	/**
	 * Escape only hides the dialog, leaving canceled true, so it behaves like Cancel; binding in
	 * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes it work from whichever control holds focus.
	 */
	private void handleEsc() {
		JRootPane rootPane = dialog.getRootPane();
		InputMap iMap = rootPane.getInputMap(JRootPane.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		ActionMap aMap = rootPane.getActionMap();
		aMap.put("escape", new AbstractAction() {
			private static final long serialVersionUID = -1008562546846185747L;
			
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		});
	}

	/**
	 * Column 1 is glue that pushes the four buttons to the right; the buttons sit in the even
	 * columns 2, 4, 6 and 8 with related gaps in 3, 5 and 7.
	 */
	private JPanel addOkCancelPanel(CellConstraints cc) {
		JPanel buttonBar = new JPanel();
		buttonBar.setBorder(Borders.BUTTON_BAR_GAP_BORDER);
		// JGoodies create 8 columns for ButtonBars.
		buttonBar.setLayout(new FormLayout(
				new ColumnSpec[] {
					FormFactory.GLUE_COLSPEC,
					FormFactory.BUTTON_COLSPEC,
					FormFactory.RELATED_GAP_COLSPEC,
					FormFactory.BUTTON_COLSPEC,
					FormFactory.RELATED_GAP_COLSPEC,
					FormFactory.BUTTON_COLSPEC,
					FormFactory.RELATED_GAP_COLSPEC,
					FormFactory.BUTTON_COLSPEC,
				},
				RowSpec.decodeSpecs("pref")));

		JButton helpButton = new JButton(helpAction);
		buttonBar.add(helpButton, cc.xy(2, 1));
		buttonBar.add(new JButton(restoreDefaultsAction), cc.xy(4, 1));
		buttonBar.add(new JButton(okAction), cc.xy(6, 1));
		buttonBar.add(new JButton(cancelAction), cc.xy(8, 1));
        // Any failure while attaching context help is swallowed so the dialog still opens without
        // it.
        try {
            molPanel.enableHelpOnButton(helpButton, "Gui.Dialogs.Preferences");
        } catch (Exception ex) {
        }

		return buttonBar;
	}
	
	/**
	 * Content sits in the odd rows 1 to 21 with gaps in the even rows; column 1 holds labels,
	 * column 3 the fields and column 5 the right-hand group, which the helper methods below fill
	 * by fixed row numbers.
	 */
	private JPanel createDisplayPanel() {
		JPanel panel = 
				new JPanel();
		panel.setName("display");
		panel.setBorder(Borders.TABBED_DIALOG_BORDER);
		panel.setLayout(
			new FormLayout(
				new ColumnSpec[] {
					FormFactory.DEFAULT_COLSPEC,
					FormFactory.UNRELATED_GAP_COLSPEC,
					FormFactory.PREF_COLSPEC,
					FormFactory.UNRELATED_GAP_COLSPEC,
					new ColumnSpec(ColumnSpec.FILL, Sizes.PREFERRED, 1),
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1),				},
				new RowSpec[] {
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.UNRELATED_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,					
				}));
		CellConstraints cc = new CellConstraints();
		// Atom font family and derived size are read once here; the chosen values are applied only
		// by showDialog on OK.
		UserSettings settings = molPanel.getUserSettings();
		String fname = settings.getAtomFont().getFamily();
		// Font size shown to the user is derived from the stored atom size, with 0.4 mapping to 12
		// points. For example, an atom size of 0.5 gives 12 * (0.5 / 0.4) = 15.0. The inverse is
		// applied when OK is pressed in showDialog; the size is rounded to 1/1000 point, so the
		// round trip of a chosen size shows it again as chosen (24, not 24.000000000000007).
		double fsize = Math.round(12.0 * (settings.getAtomSize()/0.4) * 1000) / 1000.0;
		atomFontPanel = new FontAttrPanel(null, 5, fname, 0, fsize, null, 0, 0, null);
		
		JComponent title1 = DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString("Display.AtomSymbols"));
		// Spans columns 1 to 5 so the title and the font panel run across the labels, the fields
		// and the right-hand group.
		panel.add(title1, cc.xywh(1, 1, 5, 1));
        panel.add(atomFontPanel, cc.xywh(1, 3, 5, 1));
        
        // Each helper places its controls at fixed cells of this panel's grid, so changing a row
        // there must match the row list above.
        addDisplayDrawSettings(panel, cc);
        addObjectSettings(panel, cc);
        addLookAndFeel(panel, cc, Environment.isSkinEnabled());
        addMarvinViewLayout(panel, cc);
        
        addDepthCueSlider(panel, cc);
        
		return panel;
	}

	/**
	 * Item positions are the stored layout numbers: index 0, 1 and 2 map to the three entries, and
	 * setSelectedIndex throws IllegalArgumentException for a stored value outside 0 to 2.
	 */
	private void addMarvinViewLayout(JPanel panel, CellConstraints cc) {
		//======== Marvin View layout ========
		JComponent title1 = DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString("Display.MarvinViewLayout")); //$NON-NLS$
		panel.add(title1, cc.xy(5, 9));
		
		marvinViewLayoutCombo = new JComboBox();
		marvinViewLayoutCombo.insertItemAt("Automatic", 0); //$NON-NLS$
		marvinViewLayoutCombo.insertItemAt("Molecule matrix", 1); //$NON-NLS$
		marvinViewLayoutCombo.insertItemAt("Spreadsheet", 2); //$NON-NLS$
		panel.add(marvinViewLayoutCombo, cc.xy(5, 11));
		marvinViewLayoutCombo.setActionCommand("marvinViewLayout");
		// The listener is attached before the initial selection, and the "marvinViewLayout"
		// command writes the index into UserSettings at once rather than waiting for OK, so Cancel
		// does not undo a layout change.
		marvinViewLayoutCombo.addActionListener(this);
		marvinViewLayoutCombo.setSelectedIndex(molPanel.getUserSettings().getViewLayout());
		
	}

	/**
	 * The slider runs from 0 to 100 with a tick every 10 and text labels at 0, 33, 66 and 100; the
	 * constructor throws IllegalArgumentException if the stored fog factor lies outside that
	 * range.
	 */
	private void addDepthCueSlider(JPanel panel , CellConstraints cc) {
		// Depth cue
		fogTitle = DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString("Display.FogSlider") + ": ");
		panel.add(fogTitle, cc.xy(5, 13));
		
		fogTitle.setEnabled(true);
		fogSlider = new JSlider(JSlider.HORIZONTAL, 
		                        0, 100, molPanel.getUserSettings().getFogFactor());
		panel.add(fogSlider, cc.xy(5, 15));
		fogSlider.setMajorTickSpacing(10);
		fogSlider.setPaintTicks(true);

		//Create the label table
		Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
		labelTable.put( new Integer( 0 ), new JLabel(RESOURCES.getString("Display.FogNoFog")) );
		labelTable.put( new Integer( 33 ), new JLabel(RESOURCES.getString("Display.FogWeak")) );
		labelTable.put( new Integer( 66 ), new JLabel(RESOURCES.getString("Display.FogMedium")) );
		labelTable.put( new Integer( 100 ), new JLabel(RESOURCES.getString("Display.FogStrong")) );
		fogSlider.setLabelTable( labelTable );

		fogSlider.setPaintLabels(true);
	}
	
	/**
	 * Placed on the Structure tab: the title in column 1 and the three options in column 3 at rows
	 * 9, 11 and 13.
	 */
	private void addCarbonLabelSettings(JPanel panel, CellConstraints cc) {
		JComponent title1 = DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString("carbonLabel")); //$NON-NLS$
		panel.add(title1, cc.xy(1, 9));
		//---- carbonAlways ----
		carbonAlwaysRB = new JRadioButton(RESOURCES.getString("carbonAlways")); //$NON-NLS$
		panel.add(carbonAlwaysRB, cc.xy(3, 9));
		//---- carbonNever ----
		carbonNeverRB = new JRadioButton(RESOURCES.getString("carbonNever")); //$NON-NLS$
		panel.add(carbonNeverRB, cc.xy(3, 11));
		//---- sketchCarbonVis ----
		carbonVisibleRB = new JRadioButton(RESOURCES.getString("carbonVisible")); //$NON-NLS$
		panel.add(carbonVisibleRB, cc.xy(3, 13));
		
		String cv = null;
		cv = molPanel.getCarbonVisibility();
		// Any value other than "on" or "off" selects the third option, and showDialog writes that
		// option back as "inChain".
		if (cv.equals("on")) {
			carbonAlwaysRB.setSelected(true);
		} else if (cv.equals("off")) {
			carbonNeverRB.setSelected(true);
		} else {
			carbonVisibleRB.setSelected(true);
		}
		
		ButtonGroup group = new ButtonGroup();
		group.add(carbonAlwaysRB);
		group.add(carbonNeverRB);
		group.add(carbonVisibleRB);	
	}

	/**
	 * Uses rows 15 to 19 of the Structure tab, below the carbon options.
	 */
	private void addLigandOrderLabelSettings(JPanel panel, CellConstraints cc) {
		JComponent title1 = DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString("ligandOrderLabel"));
		panel.add(title1, cc.xy(1, 15));
		//---- ligandOrderAlways ----
		ligandOrderAlwaysRB = new JRadioButton(RESOURCES.getString("ligandOrderAlways")); //$NON-NLS$
		panel.add(ligandOrderAlwaysRB, cc.xy(3, 15));
		//---- ligandOrderNever ----
		ligandOrderNeverRB = new JRadioButton(RESOURCES.getString("ligandOrderNever")); //$NON-NLS$
		panel.add(ligandOrderNeverRB, cc.xy(3, 17));
		//---- sketchLigandOrderVis ----
		ligandOrderWithDefinitionRB = new JRadioButton(RESOURCES.getString("ligandOrderWithDefinition")); //$NON-NLS$
		panel.add(ligandOrderWithDefinitionRB, cc.xy(3, 19));
		
		String cv = molPanel.getLigandOrderVisibility();
		// A stored value matching none of the three strings leaves no button selected; showDialog
		// then keeps its starting value "off", so such a value is saved as "off" on OK.
		if ("on".equals(cv)) {
			ligandOrderAlwaysRB.setSelected(true);
		} else if ("off".equals(cv)) {
			ligandOrderNeverRB.setSelected(true);
		} else if ("showOnlyWithDefinition".equals(cv)) {
			ligandOrderWithDefinitionRB.setSelected(true);
		}
		
		ButtonGroup group = new ButtonGroup();
		group.add(ligandOrderAlwaysRB);
		group.add(ligandOrderNeverRB);
		group.add(ligandOrderWithDefinitionRB);	
	}


	/**
	 * Fills rows 7 to 13 of the Display tab with four numeric fields; each one registers this
	 * object as focus listener so focusLost can check and store its value.
	 */
	private void addDisplayDrawSettings(JPanel panel, CellConstraints cc) {
		UserSettings settings = molPanel.getUserSettings();
		final ResourceBundle rc = RESOURCES;
		JComponent title = DefaultComponentFactory.getInstance().createTitle(rc.getString("Display.DrawSettings"));
        panel.add(title, cc.xywh(1, 5, 5, 1));

        // The *Val fields are seeded from the settings here and are what OK applies, whatever the
        // text fields hold.
        bondSpacingVal = settings.getBondSpacing();
        wireThicknessVal = settings.getWireThickness();

        JLabel label1 = new JLabel(rc.getString("Display.bondSpacing") + ":");
        panel.add(label1, cc.xy(1, 7));
        bondSpacingTF = new JTextField(5); //$NON-NLS$
        bondSpacingTF.setText(String.valueOf(bondSpacingVal));
        bondSpacingTF.addFocusListener(this);
        panel.add(bondSpacingTF, cc.xy(3, 7));

        JLabel label2 = new JLabel(rc.getString("Display.wireThickness")+ ":");
        panel.add(label2, cc.xy(1, 9));
        wireThicknessTF = new JTextField(5); //$NON-NLS$
        wireThicknessTF.setText(String.valueOf(wireThicknessVal));
        wireThicknessTF.addFocusListener(this);
        panel.add(wireThicknessTF, cc.xy(3, 9));
        
        threedimStickwVal = settings.getStickThickness();
        threedimRadiusVal = settings.getBallRadius();
        
        JLabel label3 = new JLabel(rc.getString("Display.stickDiameter")+ ":");
        panel.add(label3, cc.xy(1, 11));

        threedimStickwTF = new JTextField(5); //$NON-NLS$
        threedimStickwTF.setText(String.valueOf(threedimStickwVal));
        threedimStickwTF.addFocusListener(this);
        panel.add(threedimStickwTF, cc.xy(3, 11));

        JLabel label4 = new JLabel(rc.getString("Display.ballRadius")+ ":");
        panel.add(label4, cc.xy(1, 13));

        threedimRadiusTF = new JTextField(5); //$NON-NLS$
        threedimRadiusTF.setText(String.valueOf(threedimRadiusVal));
        threedimRadiusTF.addFocusListener(this);
        panel.add(threedimRadiusTF, cc.xy(3, 13));

	}
	
	/**
	 * Fills the right-hand group at rows 5 and 7; the check box state comes from the settings
	 * through setSketchBondDraggedAlong.
	 */
	private void addObjectSettings(JPanel panel, CellConstraints cc) {
		final ResourceBundle rc = RESOURCES;
		JComponent title = DefaultComponentFactory.getInstance().createTitle(rc.getString("Display.ObjectSettings"));
		panel.add(title, cc.xywh(5, 5, 3, 1));

        sketchBondDraggedAlongCB =
			new JCheckBox(rc.getString("Display.BondInHand")); //$NON-NLS$
		sketchBondDraggedAlongCB.setActionCommand("sketchBondDraggedAlong"); //$NON-NLS$
		sketchBondDraggedAlongCB.addActionListener(this);
        setSketchBondDraggedAlong(molPanel.getUserSettings().isBondDraggedAlong());
        panel.add(sketchBondDraggedAlongCB, cc.xywh(5, 7, 3, 1));
	}

	/**
	 * With skins disabled, skinIds is empty and the combo is disabled, so nothing can be selected.
	 */
	private void addLookAndFeel(JPanel panel, CellConstraints cc, boolean enabled) {
		final ResourceBundle rc = RESOURCES;
		JComponent title = DefaultComponentFactory.getInstance().createTitle(rc.getString("Display.LookAndFeel"));
		panel.add(title, cc.xywh(1, 15, 3, 1));
        appearanceSkinCombo = new JComboBox(skinIds);
        panel.add(appearanceSkinCombo, cc.xywh(1, 17, 3, 1));
        appearanceSkinCombo.setActionCommand("appearanceSkin"); //$NON-NLS$
        appearanceSkinCombo.addActionListener(this);
        Iterator<String> it = skinClassNames.keySet().iterator();
        String name;
        // Selects the name whose class matches the running look and feel; if none matches, the
        // combo keeps its first entry.
        while (it.hasNext()) {
        	name = it.next();
        	if ((UIManager.getLookAndFeel().getClass().getName()).equals(skinClassNames.get(name))) {
		        appearanceSkinCombo.setSelectedItem(name);
        	}        	
        }
        appearanceSkinCombo.setEnabled(enabled);
	}
	/**
	 * Column 3 holds the radio buttons, the location field and the main controls; column 5 holds
	 * the Browse button and the spinner; rows run 1 to 15 with content in the odd rows.
	 */
	private JPanel createSavePanel() {
		DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
		CellConstraints cc = new CellConstraints();
		UserSettings settings = molPanel.getUserSettings();
		JPanel panel = new JPanel();
		panel.setName("save");
		panel.setBorder(Borders.TABBED_DIALOG_BORDER);
		
		panel.setLayout(
			new FormLayout(
				new ColumnSpec[] {
					FormFactory.DEFAULT_COLSPEC,
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1),
					FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
					FormFactory.DEFAULT_COLSPEC,
				},
				new RowSpec[] {
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.UNRELATED_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.UNRELATED_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
				}));
		
		JLabel defaultLocationTitle = compFactory.createTitle(RESOURCES.getString("Save.defaultLocation"));  
		panel.add(defaultLocationTitle, cc.xy(1, 1));
		locationTextField = new JTextField();
		// The field first shows the working directory, then each matching radio button below
		// clears and disables it unless the custom location is the stored choice.
		if (settings.getLoadWorkingDir() != null) {
			locationTextField.setText(settings.getLoadWorkingDir().getAbsolutePath());
		} else {
			locationTextField.setText("");
		}
		panel.add(locationTextField, cc.xy(3, 7));
		saveBrowseButton = new JButton(RESOURCES.getString("Save.browseButton"));
		saveBrowseButton.setName("saveBrowseButton");
		saveBrowseButton.setActionCommand("saveBrowseButton");
		saveBrowseButton.addActionListener(this);
		panel.add(saveBrowseButton, cc.xy(5, 7));
		 
		JRadioButton locationRB1 = new JRadioButton();
		locationRB1.setText(RESOURCES.getString("Save.startup"));
		locationRB1.setActionCommand("saveStartupLocation");
		// The stored location string is compared with each button's action command, the same
		// string showDialog stores back on OK.
		if ("saveStartupLocation".equals(settings.getLoadSaveLocation())) {
			locationRB1.setSelected(true);
			locationTextField.setEnabled(false);
			locationTextField.setEditable(false);
			saveBrowseButton.setEnabled(false);
			locationTextField.setText("");
		}
		locationRB1.addActionListener(this);
		panel.add(locationRB1, cc.xy(3, 1));
		
		JRadioButton locationRB2 = new JRadioButton();
		locationRB2.setText(RESOURCES.getString("Save.lastLocation"));
		locationRB2.setActionCommand("saveLastLocation");
		if ("saveLastLocation".equals(settings.getLoadSaveLocation())) {
			locationRB2.setSelected(true);
			locationTextField.setEnabled(false);
			locationTextField.setEditable(false);
			locationTextField.setText("");
			saveBrowseButton.setEnabled(false);
		}
		locationRB2.addActionListener(this);
		panel.add(locationRB2, cc.xy(3, 3));

		JRadioButton locationRB3 = new JRadioButton();
		locationRB3.setText(RESOURCES.getString("Save.customDir"));
		locationRB3.setActionCommand("saveCustomLocation");
		if ("saveCustomLocation".equals(settings.getLoadSaveLocation())) {
			locationRB3.setSelected(true);
			locationTextField.setEnabled(true);
			locationTextField.setEditable(true);
			saveBrowseButton.setEnabled(true);
			if (settings.getLoadWorkingDir() != null) {
				locationTextField.setText(settings.getLoadWorkingDir().getAbsolutePath());
			} else {
				locationTextField.setText("");
			}
		}
		locationRB3.addActionListener(this);
		panel.add(locationRB3, cc.xy(3, 5));
		
		//---- group
        locationRBGroup = new ButtonGroup();
        locationRBGroup.add(locationRB1);
        locationRBGroup.add(locationRB2);
        locationRBGroup.add(locationRB3);
		
		
		// Format lookup flags: the same flag word is passed as the second argument and, with two
		// more bits added, as the third.
		long flags = 0;
		flags |= 1L;
		MFileFormat formats[] = MFileFormatUtil.findFormats(null,
									flags,
									flags | 0x80L | 0x100L);		
		// The filters and the combo labels are filled in the order findFormats returns, which
		// keeps mff[i] and combo entry i in step.
		mff = new MolFileFilter[formats.length];
		String formatIds[] = new String[formats.length];
		int selectedIndex = 0;
		String dffmt = settings.getDefaultSaveFormat();
		
		// selectedIndex stays 0 when no format equals the stored default; if several match, the
		// last one wins.
		for (int i = 0; i < formats.length; i++) {
			mff[i] = new MolFileFilter(formats[i]);
			formatIds[i] = mff[i].getDescription();
			if (dffmt.equals(mff[i].getFormat())) {
				selectedIndex = i;
			}
		}
		
		
		JComponent defaultSaveFormatLabel = compFactory.createTitle(RESOURCES.getString("Save.defaultSaveFormat_Label")); 
		panel.add(defaultSaveFormatLabel, cc.xy(1, 9));
		defaultSaveFormatCombo = new JComboBox(formatIds);
		defaultSaveFormatCombo.setSelectedIndex(selectedIndex);
		panel.add(defaultSaveFormatCombo, cc.xywh(3, 9, 3, 1));
		
		JComponent saveControlLabel = compFactory.createTitle(RESOURCES.getString("Save.saveSettingsIntoMRV"));
		panel.add(saveControlLabel, cc.xy(1, 11));
		
		boolean isChecked = settings.getSaveGUIPropertiesInMRV();
		// This and the zoom check box below take effect at once through actionPerformed, not on
		// OK, so Cancel does not revert them.
		JCheckBox saveLoadGUISettings_CB = new JCheckBox(RESOURCES.getString("Save.saveLoadGUISettings_CB"), isChecked); 
		saveLoadGUISettings_CB.setEnabled(true);
		saveLoadGUISettings_CB.setActionCommand("saveLoadGUISettings"); //$NON-NLS$
		saveLoadGUISettings_CB.addActionListener(this);
		panel.add(saveLoadGUISettings_CB, cc.xy(3, 11));

		isChecked = settings.getSaveLoadZoomFactorToMRV();
		JCheckBox saveLoadZoomFactor_CB = new JCheckBox(RESOURCES.getString("Save.saveLoadZoomFactor_CB"), isChecked); 
		saveLoadZoomFactor_CB.setEnabled(true);
		panel.add(saveLoadZoomFactor_CB, cc.xy(3, 13));
		saveLoadZoomFactor_CB.setActionCommand("saveLoadZoomFactor"); //$NON-NLS$
		saveLoadZoomFactor_CB.addActionListener(this);
		
		JLabel recentEntriesLabel = compFactory.createTitle(RESOURCES.getString("Save.recentEntries_Label")); 
		panel.add(recentEntriesLabel, cc.xy(1, 15));
		// The spinner allows 1 to 50 in steps of 1; SpinnerNumberModel throws
		// IllegalArgumentException when the stored list size is outside that range. Which list
		// size is read depends on whether the panel is a ViewPanel, and showDialog uses the same
		// test when saving.
		recentFileEntriesSpinner = new JSpinner();
		if (molPanel instanceof ViewPanel) {
			recentFileEntriesSpinner.setModel(new SpinnerNumberModel(settings.getViewRecentFileListSize(), 1, 50, 1));
		} else {
			recentFileEntriesSpinner.setModel(new SpinnerNumberModel(settings.getSketchRecentFileListSize(), 1, 50, 1));
		}
		panel.add(recentFileEntriesSpinner, cc.xy(5, 15));
		
		
		return panel;
	}

	/**
	 * Two sub-panels sit side by side at the top: panel1 holds the down wedge and deletion style
	 * groups, panel2 the any-bond and coordinate bond groups, each laid out with its own
	 * CellConstraints.
	 */
	private JPanel createBondsPanel() {
		JPanel panel = 
				new JPanel();
		panel.setName("bonds");
		panel.setBorder(Borders.TABBED_DIALOG_BORDER);
		JPanel panel1 = new JPanel();
			panel1.setLayout(
				new FormLayout(
					new ColumnSpec[] {
						FormFactory.DEFAULT_COLSPEC,
						FormFactory.UNRELATED_GAP_COLSPEC,
						FormFactory.DEFAULT_COLSPEC,
						FormFactory.UNRELATED_GAP_COLSPEC,
						new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1),				},
					new RowSpec[] {
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.GLUE_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.UNRELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.NARROW_LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.GLUE_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						
					}));
		JPanel panel2 = new JPanel();
			panel2.setLayout(
				new FormLayout(
					new ColumnSpec[] {
						FormFactory.DEFAULT_COLSPEC,
						FormFactory.UNRELATED_GAP_COLSPEC,
						FormFactory.DEFAULT_COLSPEC,
						FormFactory.UNRELATED_GAP_COLSPEC,
						new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1),				},
					new RowSpec[] {
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.NARROW_LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.GLUE_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.GLUE_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.UNRELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,						
						FormFactory.NARROW_LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.GLUE_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
					}));
			
		CellConstraints cc0 = new CellConstraints();
		CellConstraints cc1 = new CellConstraints();
				
		// Each pair of helpers shares one sub-panel and fills separate row ranges of it, so the
		// calls can run in any order.
		addBondsDownWedgeComponents(panel1, cc0);
		addBondsAnyBondComponents(panel2, cc1);
		addBondDeletionStylePanel(panel1, cc0);
		addBondsCoordinateStyleComponents(panel2, cc1);
		
		panel.setLayout(new FormLayout(
			new ColumnSpec[] {
				new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 0),
				FormFactory.UNRELATED_GAP_COLSPEC,
				new ColumnSpec(ColumnSpec.DEFAULT, Sizes.DEFAULT, 0),				
			},
			new RowSpec[] {
				new RowSpec(RowSpec.TOP, Sizes.DEFAULT, 1)				
			}));
		CellConstraints cc = new CellConstraints();
		panel.add(panel1, cc.xy(1, 1));
		panel.add(panel2, cc.xy(3, 1));
				
		return panel;
	}
	
	/**
	 * Uses rows 11 to 17 of the left sub-panel, below the down wedge group.
	 */
	private void addBondDeletionStylePanel(JPanel panel, CellConstraints cc) {
		JComponent title = DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString("bondDeletionStyleTitle")); //$NON-NLS$
		panel.add(title, cc.xy(1, 11));
		String dsc =RESOURCES.getString("bondDeletionStyleDesc");  //$NON-NLS$
		JTextArea textArea = new JTextArea(dsc); 
		textArea.setEditable(false);
		textArea.setFont(new Font("Tahoma", Font.PLAIN, 9)); //$NON-NLS$
		textArea.setForeground(UIManager.getColor("TitledBorder.titleColor")); //$NON-NLS$
		textArea.setBackground(UIManager.getColor("Panel.background")); //$NON-NLS$
		panel.add(textArea, cc.xy(1, 13));
		String s = molPanel.getUserSettings().getTerminalBondDeletionStyle();
		// Each button is preselected only on an exact string match; on OK any state other than the
		// first button selected is saved as "withoutAtom".
		withAtomTerminalBondDeletionStyleRB = new JRadioButton(RESOURCES.getString("withAtomTerminalBondDeletionStyle"), s.equals("withAtom")); //$NON-NLS$
		panel.add(withAtomTerminalBondDeletionStyleRB, cc.xy(1, 15));
		withoutAtomTerminalBondDeletionStyleRB = new JRadioButton(RESOURCES.getString("withoutAtomTerminalBondDeletionStyle"), s.equals("withoutAtom")); //$NON-NLS$
		panel.add(withoutAtomTerminalBondDeletionStyleRB, cc.xy(1, 17));
		
		ButtonGroup group = new ButtonGroup();
		group.add(withAtomTerminalBondDeletionStyleRB);
		group.add(withoutAtomTerminalBondDeletionStyleRB);
	}


	/**
	 * Occupies rows 1 to 7 of the left sub-panel.
	 */
	private void addBondsDownWedgeComponents(JPanel panel, CellConstraints cc) {
		final UserSettings settings = molPanel.getUserSettings();
		JComponent title = DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString("downWedgeTitle")); //$NON-NLS$
		panel.add(title, cc.xy(1, 1));
		String dsc =RESOURCES.getString("downWedgeDesc");  //$NON-NLS$
		JTextArea textArea = new JTextArea(dsc); 
		textArea.setEditable(false);
		textArea.setFont(new Font("Tahoma", Font.PLAIN, 9)); //$NON-NLS$
		textArea.setForeground(UIManager.getColor("TitledBorder.titleColor")); //$NON-NLS$
		textArea.setBackground(UIManager.getColor("Panel.background")); //$NON-NLS$
		panel.add(textArea, cc.xy(1, 3));

		String s = settings.getDownWedge();
		// Only "mdl" or "daylight" preselects a button; on OK anything but the first button is
		// saved as "daylight".
		bondsDownWedgeMDLRB = new JRadioButton(RESOURCES.getString("downWedgeMDL"), s.equals("mdl")); //$NON-NLS$
		panel.add(bondsDownWedgeMDLRB, cc.xy(1, 5));				
		bondsDownWedgeDaylightRB = new JRadioButton(RESOURCES.getString("downWedgeDaylight"), s.equals("daylight")); //$NON-NLS$
		panel.add(bondsDownWedgeDaylightRB, cc.xy(1, 7));
		
		ButtonGroup group = new ButtonGroup();
		group.add(bondsDownWedgeMDLRB);
		group.add(bondsDownWedgeDaylightRB);		
	}


	/**
	 * The sketcher options go in column 1 and the viewer options in column 3, at rows 7 + 2*i, so
	 * i = 0, 1, 2 give rows 7, 9 and 11.
	 */
	private JPanel addBondsAnyBondComponents(JPanel panel, CellConstraints cc) {
		final ResourceBundle rc = RESOURCES;
		final UserSettings settings = molPanel.getUserSettings();
		JComponent title = DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString("anyBondTitle")); //$NON-NLS$
		panel.add(title, cc.xywh(1, 1, 3, 1));
		String dsc = rc.getString("anyBondDesc");  //$NON-NLS$
		JTextArea textArea = new JTextArea(dsc); 
		textArea.setEditable(false);
		textArea.setFont(new Font("Tahoma", Font.PLAIN, 9)); //$NON-NLS$
		textArea.setForeground(UIManager.getColor("TitledBorder.titleColor")); //$NON-NLS$
		textArea.setBackground(UIManager.getColor("Panel.background")); //$NON-NLS$
		panel.add(textArea, cc.xywh(1, 3, 5, 1));		
		
		JComponent title2 = DefaultComponentFactory.getInstance().createTitle(rc.getString("InSketcher"));
		panel.add(title2, cc.xy(1, 5));
		bondsSketchAnyBondRB = new JRadioButton[ANYBOND_STYLES.length];
		String sketchAnyBond = settings.getSketchAnyBond();
		ButtonGroup group1 = new ButtonGroup();
		// Three labels, so ANYBOND_STYLES must have at most three entries for the loops below to
		// find a label for each style.
		String[] labels = new String[] {rc.getString("anyBondAuto"), rc.getString("anyBondDashed"), rc.getString("anyBondSolid")}; //$NON-NLS$
		for (int i = 0; i < ANYBOND_STYLES.length; i++) {
			bondsSketchAnyBondRB[i] = new JRadioButton(labels[i], sketchAnyBond.equals(ANYBOND_STYLES[i]));
			group1.add(bondsSketchAnyBondRB[i]); 
			panel.add(bondsSketchAnyBondRB[i], cc.xy(1, 7 + 2*i));
		}
		
		JComponent title3 = DefaultComponentFactory.getInstance().createTitle(rc.getString("InViewer"));
		panel.add(title3, cc.xy(3, 5));
		String viewAnyBond = settings.getViewAnyBond();
		bondsViewAnyBondRB = new JRadioButton[ANYBOND_STYLES.length];
		ButtonGroup group2 = new ButtonGroup();
		for (int i = 0; i < ANYBOND_STYLES.length; i++) {
			bondsViewAnyBondRB[i] = new JRadioButton(labels[i], viewAnyBond.equals(ANYBOND_STYLES[i]));
			group2.add(bondsViewAnyBondRB[i]);
			    
			panel.add(bondsViewAnyBondRB[i], cc.xy(3, 7 + 2*i));			
		}
		return panel;
	}
	
	/**
	 * Occupies rows 13 to 21 of the right sub-panel: single coordinate bond options in column 1,
	 * multicenter options in column 3.
	 */
	private void addBondsCoordinateStyleComponents(JPanel panel, CellConstraints cc) {
		final UserSettings settings = molPanel.getUserSettings();
		JComponent title = DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString("coordinateBondStyleTitle")); //$NON-NLS$
		panel.add(title, cc.xywh(1, 13, 3, 1));
		String dsc =RESOURCES.getString("coordinateBondStyleDesc");  //$NON-NLS$
		JTextArea textArea = new JTextArea(dsc); 
		textArea.setEditable(false);
		textArea.setFont(new Font("Tahoma", Font.PLAIN, 9)); //$NON-NLS$
		textArea.setForeground(UIManager.getColor("TitledBorder.titleColor")); //$NON-NLS$
		textArea.setBackground(UIManager.getColor("Panel.background")); //$NON-NLS$
		panel.add(textArea, cc.xywh(1, 15, 5, 1));
		
		JComponent title1 = DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString("coordinateBondSingleTitle")); //$NON-NLS$
		panel.add(title1, cc.xy(1, 17));
		
		String s = settings.getCoordinateBondStyle();
		// On OK the single style is saved as "solid" only when the solid button is selected and as
		// "arrow" otherwise, so a stored value matching neither becomes "arrow".
		bondsCoordArrowRB = new JRadioButton(RESOURCES.getString("coordinateBondStyleArrow"), s.equals("arrow")); //$NON-NLS$
		panel.add(bondsCoordArrowRB, cc.xy(1, 19));
		
		bondsCoordSolidRB = new JRadioButton(RESOURCES.getString("coordinateBondStyleSolid"), s.equals("solid")); //$NON-NLS$
		panel.add(bondsCoordSolidRB, cc.xy(1, 21));
		
		ButtonGroup group0 = new ButtonGroup();
		group0.add(bondsCoordArrowRB);
		group0.add(bondsCoordSolidRB);
		
		JComponent title3 = DefaultComponentFactory.getInstance().createTitle(RESOURCES.getString("coordinateBondMulticenterTitle")); //$NON-NLS$
		panel.add(title3, cc.xy(3, 17));

		s = settings.getCoordinateBondStyleAtMulticenter();
		
		// On OK this group is saved as "solid" only when its solid button is selected and as
		// "hashed" otherwise.
		bondsCoordMulticentHashedRB = new JRadioButton(RESOURCES.getString("coordinateBondStyleHashed"), s.equals("hashed")); //$NON-NLS$
		panel.add(bondsCoordMulticentHashedRB, cc.xy(3, 19));

		bondsCoordMulticentSolidRB = new JRadioButton(RESOURCES.getString("coordinateBondStyleSolid"), s.equals("solid")); //$NON-NLS$
		panel.add(bondsCoordMulticentSolidRB, cc.xy(3, 21));

		ButtonGroup group1 = new ButtonGroup();
		group1.add(bondsCoordMulticentHashedRB);
		group1.add(bondsCoordMulticentSolidRB);		
	}

	/**
	 * The sketcher check boxes use rows 1 to 5 and the viewer one row 7; the carbon and ligand
	 * order helpers fill rows 9 to 19.
	 */
	private JPanel createStructurePanel() {
		DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
		CellConstraints cc = new CellConstraints();
		JPanel panel = 
				new JPanel();
		panel.setName("structure");
		panel.setBorder(Borders.TABBED_DIALOG_BORDER);
			
		panel.setLayout(
			new FormLayout(
				new ColumnSpec[] {
					new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 0),
					FormFactory.UNRELATED_GAP_COLSPEC,
					new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1),
				},
				new RowSpec[] {
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.UNRELATED_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.UNRELATED_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.UNRELATED_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC
				}));
		
		UserSettings settings = molPanel.getUserSettings();
		JLabel sketchTitle = compFactory.createTitle(RESOURCES.getString("MarvinSketch"));  
		panel.add(sketchTitle, cc.xy(1, 1));
		sketchValenceErrCB = new JCheckBox(RESOURCES.getString("ValenceErrors"), settings.isValenceErrorVisible());
		panel.add(sketchValenceErrCB, cc.xy(3, 1));

		lonePairAutoCalcCB = new JCheckBox(RESOURCES.getString("LonePairsAutoCalc"), settings.isLonePairAutoCalc());
		panel.add(lonePairAutoCalcCB, cc.xy(3, 3));

		validateSgroupsAtCreationCB = new JCheckBox(RESOURCES.getString("validateSgroupsAtCreation"), settings.isvalidateSgroupsAtCreation());
		panel.add(validateSgroupsAtCreationCB, cc.xy(3, 5));

		JLabel viewTitle = compFactory.createTitle(RESOURCES.getString("MarvinView"));  
		panel.add(viewTitle, cc.xy(1, 7));
		viewValenceErrCB = new JCheckBox(RESOURCES.getString("ValenceErrorsView"), settings.isValenceErrorVisibleInView());
		panel.add(viewValenceErrCB, cc.xy(3, 7));

		addCarbonLabelSettings(panel, cc);
		addLigandOrderLabelSettings(panel, cc);
        
		return panel;
	}

	/**
	 * The panel is built on the first call only: it reads the user's dot file when it exists and
	 * the bundled default.xml otherwise. If the user file exists but cannot be opened, the factory
	 * receives a null reader.
	 */
	private CheckerConfigurationPanel getCheckersPanel() {
		if (checkerConfigurationPanel == null) {
			XMLBasedConfigurationReader reader = null;
			InputStream inputStream = null;
			File userFile = DotfileUtil.getDotFile("/" + molPanel.getUserSettings().getCheckerConfigFileName());
			if (userFile.exists()) {
				try {
					inputStream = new FileInputStream(userFile);
				} catch (FileNotFoundException e) {
					//ignore
				}				
			} else {
				inputStream = getClass().getResourceAsStream("/beldetia/marvin/sketch/swing/modules/checker/resources/default.xml");				
			}
			if (inputStream != null) {
				reader = new XMLBasedConfigurationReader(inputStream);
			}
			// The panel's accept action is the dialog's OK action, so accepting inside the checker
			// panel runs the same OK path.
			checkerConfigurationPanel = 
				CheckerConfigurationPanelFactory.createDefaultCheckerConfigPanel(reader);
			checkerConfigurationPanel.readCheckers();
			checkerConfigurationPanel.setName("checkers");
			checkerConfigurationPanel.setPreferredSize(new Dimension(100, 100));
			
			//Add default accept action.
			checkerConfigurationPanel.setAcceptAction(okAction);
		}
		// Re-evaluated on every call: only the property value "false", in any letter case,
		// disables the panel.
		checkerConfigurationPanel.setPanelEnabled(!("false".equalsIgnoreCase(molPanel.getUserSettings().getProperty("CheckerConfigurationPanelEnabled"))));
		return checkerConfigurationPanel;
	}
	
	private ServicePreferencesPanel getServiceConfigurationPanel() {
		if (serviceConfigurationPanel == null) {
			// Built once from the panel's service descriptor reader and writer plus the
			// configuration stream for the current settings.
			serviceConfigurationPanel = new ServicePreferencesPanel(molPanel.getServiceDescriptorReader(), molPanel.getServiceDescriptorWriter(), ServiceDescriptorTools.getServiceDescriptorConfigurationAsStream(molPanel.getUserSettings()));
			// The editor panel gets the UserSettings as a client property; showDialog removes it
			// again on OK, before the configuration is saved.
			serviceConfigurationPanel.getEditorPanel().putClientProperty("UserSettings", molPanel.getUserSettings());
			serviceConfigurationPanel.setName("services");
			serviceConfigurationPanel.setPreferredSize(new Dimension(100, 100));
		}
		return serviceConfigurationPanel;
	}

	/**
	 * Only rows 5 and 7 receive controls. Each check box mirrors a numeric registry value, where
	 * any nonzero value shows as checked.
	 */
	private JPanel createOLEServerPanel() {
		final ResourceBundle rc = RESOURCES;
		CellConstraints cc = new CellConstraints();
		JPanel panel = new JPanel();
		panel.setName("oleserver");
		panel.setBorder(Borders.TABBED_DIALOG_BORDER);		
		panel.setLayout(new FormLayout(
			new ColumnSpec[] {
				new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				FormFactory.DEFAULT_COLSPEC					
			},
			new RowSpec[] {
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC				
			}));
		
		oleEditNeedConfirmation = new JCheckBox(rc.getString("OLEEditNeedConfirmation")); //$NON-NLS$
		oleEditNeedConfirmation.setToolTipText(rc.getString("OLEEditNeedConfirmationHelp")); //$NON-NLS$
		boolean registryval;
		RegistryUtil util = Jacob.getInstance().getRegistryUtil();
		// -2147483647 is the HKEY_CURRENT_USER root key handle
		util.open(-2147483647, OLE_SETTINGS_REGKEY, false);
		// The key is opened read-only, read and closed before the next value, so the two reads use
		// separate open and close pairs on the same RegistryUtil.
		registryval = util.getLongValue(OLE_NEED_CONFIRMATION_REGVALNAME) != 0;
		util.close();
		// The confirmation box is disabled when Environment.UNTRUSTED is set; the standalone box
		// is enabled only when HKEY_CLASSES_ROOT is accessible, the same condition that lets
		// showDialog write the standalone keys.
		oleEditNeedConfirmation.setEnabled(!Environment.UNTRUSTED);
		oleEditNeedConfirmation.setSelected(registryval);
		
		oleStandaloneModeOn = new JCheckBox(rc.getString("OLEStandaloneMode")); //$NON-NLS$
		oleStandaloneModeOn.setToolTipText(rc.getString("OLEStandaloneModeHelp")); //$NON-NLS$
		util.open(-2147483647, OLE_SETTINGS_REGKEY, false);
		registryval = util.getLongValue(OLE_STANDALONE_MODE_REGVALNAME) != 0;
		util.close();
		oleStandaloneModeOn.setEnabled(util.isHKCRAccessible());
		oleStandaloneModeOn.setSelected(registryval);
		
		panel.add(oleEditNeedConfirmation, cc.xy(1, 5));
		panel.add(oleStandaloneModeOn, cc.xy(1, 7));
		return panel;
	}

	/**
	 * Events whose source is an Action are the dialog commands ok, cancel, restoreDefaults and
	 * help; all other events come from components on which this object registered itself, told
	 * apart by their action command strings.
	 */
	public void actionPerformed(ActionEvent ev) {
	    Object t = ev.getSource();
		if (t instanceof Action) {
			String cmd = ev.getActionCommand();
			if (cmd.equals("ok")) { //$NON-NLS$
				// OK is ignored while badvalue is set, so the dialog stays open until the rejected
				// field is fixed. Only the default save format is written here; everything else is
				// applied by showDialog after the modal call returns.
				if (!badvalue) {
					if (mff != null) {
						int x = defaultSaveFormatCombo.getSelectedIndex();
						String newformat = mff[x].getFormat();
						if (!newformat.equals(molPanel.getUserSettings().getDefaultSaveFormat())) {
							molPanel.getUserSettings().setDefaultSaveFormat(newformat);		
						}
					}
					dialog.setVisible(false);
					// Cleared in the same event that hides the dialog, before showDialog continues
					// past its blocking setVisible call.
					canceled = false;
				}
			} else if (cmd.equals("cancel")) { //$NON-NLS$
				dialog.setVisible(false);
			} else if (cmd.equals("restoreDefaults")) { //$NON-NLS$
				// Only the visible tab is reset, chosen by the name its builder gave it; a tab
				// without a name matches no branch and nothing changes.
				Component tab = tabbedPane.getSelectedComponent();
				String s = tab != null ? tab.getName() : "";
				if (s == null) {
					s = "";
				}
				if (s.equals("bonds")) {
					bondsDownWedgeMDLRB.setSelected(true);
					bondsDownWedgeDaylightRB.setSelected(false);
	// any bond
					bondsSketchAnyBondRB[0].setSelected(true);
					bondsViewAnyBondRB[0].setSelected(true);
		
					//bonddeletionstyle
					withAtomTerminalBondDeletionStyleRB.setSelected(true);
					withoutAtomTerminalBondDeletionStyleRB.setSelected(false);
					
	//coord style default is hashed
					bondsCoordMulticentHashedRB.setSelected(true);
					bondsCoordMulticentSolidRB.setSelected(false);
					bondsCoordArrowRB.setSelected(true);
					bondsCoordSolidRB.setSelected(false);
				} else if (s.equals("display")) {
					if (Environment.isSkinEnabled()) {
						// The default look and feel is the one captured at class load; selecting
						// it in the combo only changes the dialog preview until OK applies it.
						appearanceSkinCombo.setSelectedItem(DEFAULT_LOOKANDFEEL.getName());
						setLookAndFeelForDialog();		
					}
					atomFontPanel.setSelectedFontFamily(MolPainterCommon.DEFAULT_BASE_FONT.getFamily());
					// 12 points is the size that showDialog converts back to an atom size of 0.4 *
					// 12 / 12 = 0.4.
					atomFontPanel.setSelectedSize(12.0);
					
					// The *Val fields are reset along with the text because OK reads the fields,
					// not the text.
					bondSpacingVal = 0.18;
					bondSpacingTF.setText(String.valueOf(bondSpacingVal));
		
					wireThicknessVal = 0.064;
					wireThicknessTF.setText(String.valueOf(wireThicknessVal));
		
					threedimStickwVal = 0.1;
					threedimStickwTF.setText(String.valueOf(threedimStickwVal));
		
					threedimRadiusVal = 0.5;
					threedimRadiusTF.setText(String.valueOf(threedimRadiusVal));
					
					// The check box and fog defaults come from the UserSettings default
					// properties; the numeric defaults above are fixed in this code.
					sketchBondDraggedAlongCB.setSelected(Boolean.parseBoolean(molPanel.getUserSettings().getDefaultProperty("bondDraggedAlong")));
					
					fogSlider.setValue(Integer.parseInt(molPanel.getUserSettings().getDefaultProperty("fogFactor")));
				} else if (s.equals("save")) {
					// Re-selects the combo entry that matches the currently stored default save
					// format, and returns at the first match, leaving actionPerformed.
					String deffmt = molPanel.getUserSettings().getDefaultSaveFormat();
				 	for (int i = 0; i < mff.length; i++) {
						if (mff[i].getFormat().equals(deffmt)) {
							defaultSaveFormatCombo.setSelectedIndex(i);
							return;
						}
					}
				} else if (s.equals("structure")) {
					sketchValenceErrCB.setSelected(DEFAULT_SKETCH_VALENCEERR);
					viewValenceErrCB.setSelected(DEFAULT_VIEW_VALENCEERR);
					validateSgroupsAtCreationCB.setSelected(DEFAULT_VALIDATE_SGROUPS_ON_CREATION);
					lonePairAutoCalcCB.setSelected(Boolean.parseBoolean(molPanel.getUserSettings().getDefaultProperty("lonePairsAutoCalc")));

					// The carbon and ligand order defaults are read from view properties for a
					// ViewPanel and from sketch properties otherwise; any value other than "on" or
					// "off" selects the third option.
					String cv = null;
					if (molPanel instanceof ViewPanel) {
						cv = molPanel.getUserSettings().getDefaultProperty("viewCarbonVisibility");
					} else {
						cv = molPanel.getUserSettings().getDefaultProperty("sketchCarbonVisibility");
					}
					if (cv.equals("on")) {
						carbonAlwaysRB.setSelected(true);
					} else if (cv.equals("off")) {
						carbonNeverRB.setSelected(true);
					} else {
						carbonVisibleRB.setSelected(true);
					}
				
					String lo = null;
					if (molPanel instanceof ViewPanel) {
						lo = molPanel.getUserSettings().getDefaultProperty("viewLigandOrderVisibility");
					} else {
						lo = molPanel.getUserSettings().getDefaultProperty("sketchLigandOrderVisibility");
					}

					if (lo.equals("on")) {
						ligandOrderAlwaysRB.setSelected(true);
					} else if (lo.equals("off")) {
						ligandOrderNeverRB.setSelected(true);				
					} else {
						ligandOrderWithDefinitionRB.setSelected(true);
					}
				} else if (s.equals("checkers")) {
					// When the checker panel is enabled, it reloads the bundled default
					// configuration; the user's file is only overwritten if OK is pressed
					// afterwards.
					if (!"false".equalsIgnoreCase(molPanel.getUserSettings().getProperty("CheckerConfigurationPanelEnabled"))) {
						getCheckersPanel().readCheckers(getClass().getResourceAsStream("/beldetia/marvin/sketch/swing/modules/checker/resources/default.xml"));
					}
				} else if (s.equals("services")) {
					// With a reader, the services panel reloads the bundled default configuration;
					// without one, it is cleared.
					final ServiceDescriptorReader reader = molPanel.getServiceDescriptorReader();
					if (reader != null) {
						getServiceConfigurationPanel().loadConfiguration(reader, getClass().getResourceAsStream("/beldetia/marvin/services/config/resources/default.xml"));
					}
					else {
						getServiceConfigurationPanel().clear();
					}
				}
			} else if (cmd.equals("help")) { //$NON-NLS$
				molPanel.doHelp(0);
			}
		}	else {
			String cmd = ev.getActionCommand();
			// The other commands below act at once on the panel or the settings, not when OK is
			// pressed.
			if (cmd.equals("appearanceSkin")) { //$NON-NLS$
				if(Environment.isSkinEnabled()) {
					setLookAndFeelForDialog();
				}
			} else if (cmd.equals("sketchBondDraggedAlong")) { //$NON-NLS$
				boolean s = ((JCheckBox) t).isSelected();
				setSketchBondDraggedAlong(s);
			} else if (cmd.equals("saveLoadGUISettings")) { //$NON-NLS$
				molPanel.setSaveGlobalGUIProperties(((JCheckBox) t).isSelected());
			}  else if (cmd.equals("saveLoadZoomFactor")) { //$NON-NLS$
				UserSettings settings = molPanel.getUserSettings();
				if (settings != null) {	
					settings.setSaveLoadZoomFactorToMRV(((JCheckBox) t).isSelected());
				}
			} else if (cmd.equals("copyHelp")) { //$NON-NLS$
				molPanel.showPage("help/datatransfer.html");
			} else if (cmd.equals("saveStartupLocation") || cmd.equals("saveLastLocation")) {
				locationTextField.setEditable(false);
				locationTextField.setEnabled(false);
				locationTextField.setText("");
				saveBrowseButton.setEnabled(false);
			} else if (cmd.equals("saveCustomLocation")) {
				UserSettings settings = molPanel.getUserSettings();
				locationTextField.setEditable(true);
				locationTextField.setEnabled(true);
				// Restores the stored working directory when switching back to the custom choice,
				// or an empty field when there is none.
				if (settings != null && settings.getLoadWorkingDir() != null) {
					locationTextField.setText(settings.getLoadWorkingDir().getAbsolutePath());
				} else {
					locationTextField.setText("");
				}
				saveBrowseButton.setEnabled(true);
			} else if (cmd.equals("saveBrowseButton")) {
				UserSettings settings = molPanel.getUserSettings();
				
				if (settings != null) {	
					JFileChooser fc = new JFileChooser();
					fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					// A null working directory makes JFileChooser start in the user's default
					// directory.
					fc.setCurrentDirectory(settings.getLoadWorkingDir());
					int fcRetVal = fc.showDialog(dialog, RESOURCES.getString("Save.fileChooserOkButtonText"));
					if (fcRetVal == JFileChooser.APPROVE_OPTION) {
						locationTextField.setText(fc.getSelectedFile().getAbsolutePath());
						// An approved directory is stored in the settings immediately, even if the
						// dialog is later canceled.
						settings.setLoadWorkingDir(fc.getSelectedFile().getAbsolutePath());
					}
				}
			} else if (cmd.equals("marvinViewLayout")) {
				molPanel.getUserSettings().setViewLayout(((JComboBox)t).getSelectedIndex());
			}
			// Every component command clears badvalue; the rejected field was already reset to its
			// last accepted value by focusLost, so OK then applies that value.
			badvalue = false;		
			}
	}

	/**
	 * Must run after init(): it records the running look and feel, blocks while the modal dialog
	 * is open, then always reapplies the recorded look and feel. Only when OK closed the dialog
	 * does it apply the chosen skin and copy every control into the panel and settings, in the
	 * order below.
	 */
	private void showDialog() {
		canceled = true;
		String prevSkin = null;
		if (Environment.isSkinEnabled()) {
			prevSkin = UIManager.getLookAndFeel().getName();
		}
			
		dialog.setVisible(true);			// waits for input
		String cl;
		String skin = null;
		if (Environment.isSkinEnabled()) {
			skin = (String)appearanceSkinCombo.getSelectedItem();
			// A null recorded name, which happens when skins are disabled, finds no class and
			// leaves the look and feel alone.
			cl = skinClassNames.get(prevSkin);
			if (cl != null) {
				setLookandFeel(cl);
			}			
		}
		if (!canceled) {
			if (Environment.isSkinEnabled()) {
				String skincl = skinClassNames.get(skin);
				// The chosen skin is handed to the panel only if its class differs from the look
				// and feel that is running after the restore above.
				if (skincl != null && !skincl.equals(UIManager.getLookAndFeel().getClass().getName())) {
					molPanel.setSkin(skincl);		
				}			
			}
			molPanel.setDownWedge(bondsDownWedgeMDLRB.isSelected() ? "mdl" : "daylight");
			// Stores the style for the first selected button; if none is selected, the stored
			// sketcher style stays as it was.
			for (int i = 0; i < bondsSketchAnyBondRB.length; i++) {
				if (bondsSketchAnyBondRB[i].isSelected()) {
					molPanel.setSketchAnyBond(ANYBOND_STYLES[i]);
					break;
				}
			}
			for (int i = 0; i < bondsViewAnyBondRB.length; i++) {
				if (bondsViewAnyBondRB[i].isSelected()) {
					molPanel.setViewAnyBond(ANYBOND_STYLES[i]);
					break;
				}
			}
			// Runs after both per-mode styles have been stored.
			molPanel.setAnyBond(molPanel.getDefaultAnyBond());
			
			if(withAtomTerminalBondDeletionStyleRB.isSelected()){
				molPanel.getUserSettings().setTerminalBondDeletionStyle("withAtom");
			}else{
				molPanel.getUserSettings().setTerminalBondDeletionStyle("withoutAtom");
			}

			molPanel.setCoordinateBondStyle(bondsCoordSolidRB.isSelected() ? "solid" : "arrow");
			molPanel.setCoordinateBondStyleAtMulticenter(bondsCoordMulticentSolidRB.isSelected() ? "solid" : "hashed");
			
			// The font is always created at 12 points; the size chosen by the user travels
			// separately as the atom size.
			molPanel.setAtomFont(new Font(atomFontPanel.getSelectedFontFamily(), Font.PLAIN, 12));
			// The inverse of the display mapping: a chosen 15-point size gives 0.4 * 15 / 12 =
			// 0.5.
			molPanel.setAtomsize(0.4 * atomFontPanel.getSelectedSize()/12.0);
	        
			String cv = 
			    (carbonAlwaysRB.isSelected() ? "on"
			     : (carbonNeverRB.isSelected() ? "off"
				: "inChain"));	        
			// Starts as "off", which is what is saved when no ligand order button is selected.
			String ligandSettings = "off";
	        if(ligandOrderAlwaysRB.isSelected()){
	        	ligandSettings = "on";
	        }else if(ligandOrderNeverRB.isSelected()) {
	        	ligandSettings = "off";
	        }else if(ligandOrderWithDefinitionRB.isSelected()) {
	        	ligandSettings = "showOnlyWithDefinition";
	        }
	        UserSettings settings = molPanel.getUserSettings();
	        
	        molPanel.setLigandOrderVisibility(ligandSettings);
			molPanel.setCarbonVisibility(cv);

			// The same four values go both to the panel, for the current display, and to the
			// settings, for storage.
			molPanel.setBondSpacing(bondSpacingVal);
			molPanel.setWireThickness(wireThicknessVal);
			molPanel.setStickThickness(threedimStickwVal);
			molPanel.setBallRadius(threedimRadiusVal);
			settings.setBondSpacing(bondSpacingVal);
			settings.setWireThickness(wireThicknessVal);
			settings.setStickThickness(threedimStickwVal);
			settings.setBallRadius(threedimRadiusVal);

			molPanel.setValenceErrorVisible(sketchValenceErrCB.isSelected());
			settings.setvalidateSgroupsAtCreation(validateSgroupsAtCreationCB.isSelected());
			molPanel.setValenceErrorVisibleInView(viewValenceErrCB.isSelected());
			molPanel.setLonePairsAutoCalc(lonePairAutoCalcCB.isSelected());

			molPanel.setBondDraggedAlong(sketchBondDraggedAlongCB.isSelected());
			
			molPanel.setFogFactor(fogSlider.getValue());
			
	        // The selected radio button's action command is stored as the location choice; only
	        // the custom choice keeps the typed path, and the other two store an empty working
	        // directory.
	        settings.setLoadSaveLocation(locationRBGroup.getSelection().getActionCommand());
	        if ("saveCustomLocation".equals(locationRBGroup.getSelection().getActionCommand())) {
	        	settings.setLoadWorkingDir(locationTextField.getText());
	        } else {
	        	settings.setLoadWorkingDir("");
	        }
	        
	        if (molPanel instanceof ViewPanel) {
	        	// The spinner's value is a number, so its text form parses back to the chosen
	        	// count, for example 10.
	        	settings.setViewRecentFileListSize(Integer.parseInt(recentFileEntriesSpinner.getValue().toString()));
	        	((ViewPanel)molPanel).updateRecentFileListMenu();
				((ViewPanel)molPanel).getTableSupport().getTableOptions()
						.setViewHandlerType(marvinViewLayoutCombo.getSelectedIndex());
				// The table update is queued with invokeLater so it runs after this event's
				// processing has finished and the new layout type is already set.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						((ViewPanel)molPanel).getTableSupport().enqueueUpdate(); 						
					}	
				});
	        } else {
	        	settings.setSketchRecentFileListSize(Integer.parseInt(recentFileEntriesSpinner.getValue().toString()));
	        }
	        
			// The same "false" test as getCheckersPanel: a disabled checker panel is neither saved
			// nor reported to the container.
			if (!"false".equalsIgnoreCase(molPanel.getUserSettings().getProperty("CheckerConfigurationPanelEnabled"))) {
				try {		
					File file = DotfileUtil.getDotFile("/" + molPanel.getUserSettings().getCheckerConfigFileName());
					// Parent directories are created first so that opening the output stream does
					// not fail for a missing directory.
					if (file.getParentFile() != null) {
						file.getParentFile().mkdirs();
					}
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					getCheckersPanel().writeCheckers(fileOutputStream);
					// The container is told to update only after writeCheckers has returned
					// without a caught exception.
					if (checkerContainer != null) {
						checkerContainer.updateCheckers();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					//ignore
				}
			}

			// Removed before the configuration is written, undoing the property set when the panel
			// was built.
			getServiceConfigurationPanel().getEditorPanel().putClientProperty("UserSettings", null);
			final ServiceDescriptorWriter writer = molPanel.getServiceDescriptorWriter();
			if (writer != null) {

				// A file URL with a nonempty path, for example file:/home/u/svc.xml, names the
				// target file. Any URL that cannot be turned into a File, such as an http URL,
				// throws inside the try and leaves file null.
				String path = molPanel.getUserSettings().getServicesConfigURL();
				File file = null;
				if (path != null && !"".equals(path)) {
					try {
						URL url = new URL(path);
						if (!"".equals(url.getPath())) {
							file = new File(url.toURI());
						}
					} catch (Exception e) {}
				}
				// Without a usable configured path, the configuration goes to servicesconfig.xml
				// in the dot directory.
				if (file == null) {
					file = DotfileUtil.getDotFile("servicesconfig.xml");
				}
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				
				try {
					// A write failure is reported on standard error and the service container is
					// not notified.
					getServiceConfigurationPanel().saveConfiguration(writer, new FileOutputStream(file));
					if (serviceContainer != null) {
						serviceContainer.updateServices();
					}
				} catch (IOException e) {
					System.err.println("Can not save service configuration: " + e.getMessage());
				}
			}
			
			// Same condition as the one that added the OLE tab in init, so the OLE check boxes
			// exist whenever this block runs.
			if (Environment.MSWINDOWS && Jacob.getInstance().isSupported() && Jacob.getInstance().getOLEDocument().isUsable()) {
				RegistryUtil util = Jacob.getInstance().getRegistryUtil();
				util.open(-2147483647, OLE_SETTINGS_REGKEY, true); // open for writing
				// The confirmation value is written as 1 or 0 whenever this block runs, before the
				// HKEY_CLASSES_ROOT check.
				util.putLongValue(OLE_NEED_CONFIRMATION_REGVALNAME, oleEditNeedConfirmation.isSelected() ? 1 : 0);
				util.close();
				// Without HKEY_CLASSES_ROOT access the standalone setting is not stored at all,
				// matching its disabled check box; this is the last step of showDialog, so
				// returning skips nothing else.
				if (!util.isHKCRAccessible()) {
					return;
				}

				util.open(-2147483647, OLE_SETTINGS_REGKEY, true); // open for writing
				util.putLongValue(OLE_STANDALONE_MODE_REGVALNAME, oleStandaloneModeOn.isSelected() ? 1 : 0);
				util.close();
				// Integer.MIN_VALUE is the HKEY_CLASSES_ROOT root key handle
				if (oleStandaloneModeOn.isSelected()) {
					// Writes the verb value as the key's default value and then removes the
					// opposite key, so only one of the two verb keys remains.
					util.open(Integer.MIN_VALUE, OLE_STANDALONE_MODE_ON_KEY, true);
					util.putStringValue("", OLE_STANDALONE_MODE_VERB_VALUE);
					util.close();
					util.deleteKey(Integer.MIN_VALUE, OLE_STANDALONE_MODE_OFF_KEY);
				} else {
					util.open(Integer.MIN_VALUE, OLE_STANDALONE_MODE_OFF_KEY, true);
					util.putStringValue("", OLE_STANDALONE_MODE_VERB_VALUE);
					util.close();
					util.deleteKey(Integer.MIN_VALUE, OLE_STANDALONE_MODE_ON_KEY);
				}
				// This key is removed whichever mode was chosen.
				util.deleteKey(Integer.MIN_VALUE, OLE_STANDALONE_MODE_DISTURBING_KEY);
			}
		}
	}

	/**
	 * Does nothing for null or for the class that is already running; any failure is reported on
	 * standard error and leaves the current look and feel in place.
	 */
	private static void setLookandFeel(String cl) {
		if (cl != null && !cl.equals(UIManager.getLookAndFeel().getClass().getName())) {	
	        try { 
		        UIManager.setLookAndFeel(cl); 
		        
		    } 
	        catch (final ClassNotFoundException e) {
	            System.err.println("The LookAndFeel class could not be found: " + cl); 
	        }
	        catch (final InstantiationException e) {
	            System.err.println("A new instance of the class couldn't be created: " + cl); 
	        }
	        catch (final IllegalAccessException e) {
	            System.err.println("The class or initializer isn't accessible: " + cl); 
	        }
	        catch (final UnsupportedLookAndFeelException e) {
	            System.err.println("The Look & Feel depends on special resources or legal agreements that aren't defined for the current platform: " + cl); 
	        }     
		}
	}

	// Initialize the bond dragging style checkbox in sketch mode
	private void setSketchBondDraggedAlong(boolean v) {
		sketchBondDraggedAlongCB.setSelected(v);
	}

	/**
	 * Called from the skin combo and from the Display tab's Restore Defaults; it looks up the
	 * selected skin's class and repacks the dialog, which must already exist.
	 */
	private void setLookAndFeelForDialog() {
		String s = (String)appearanceSkinCombo.getSelectedItem();
		String cn = skinClassNames.get(s);
		if (cn != null) {
		}
		dialog.pack();
	}
	
	/**
	 * Nothing happens on focus gain; the fields are checked only when they lose focus.
	 */
	public void focusGained(FocusEvent ev) {
	}

	/**
	 * badvalue is cleared first, so a valid edit of any of the four fields lifts an earlier
	 * rejection. Text that does not parse keeps x at -1 and is handled like a non-positive number.
	 */
	public void focusLost(FocusEvent ev) {
		Object src = ev.getSource();
		badvalue = false;
		if (src instanceof JTextField) {
			JTextField t = (JTextField) src;
			double x = -1;
			try {
				x = Double.valueOf(t.getText());
			} catch (NumberFormatException ex) {
			}
			// Only the four numeric fields are checked; focus loss on any other text field changes
			// nothing but clears badvalue.
			if (t == bondSpacingTF || t == wireThicknessTF || t == threedimStickwTF || t == threedimRadiusTF) {
				if (x > 0) {
					if (t == bondSpacingTF) {
						bondSpacingVal = x;
						// An accepted value is written back in its canonical form, so typing 0.20
						// shows 0.2 and 1e-1 shows 0.1.
						bondSpacingTF.setText(String.valueOf(x));
					} else if (t == wireThicknessTF) {
						wireThicknessVal = x;
						wireThicknessTF.setText(String.valueOf(x));
					} else if (t == threedimStickwTF) {
						threedimStickwVal = x;
						threedimStickwTF.setText(String.valueOf(x));
					} else if (t == threedimRadiusTF) {
						threedimRadiusVal = x;
						threedimRadiusTF.setText(String.valueOf(x));
					}
				} else {
					// A rejected entry, such as 0, -3 or abc, is replaced by the field's last
					// accepted value before the error message is shown.
					if (t == bondSpacingTF) {
						x = bondSpacingVal;
						bondSpacingTF.setText(String.valueOf(x));
					} else if (t == wireThicknessTF) {
						x = wireThicknessVal;
						wireThicknessTF.setText(String.valueOf(x));
					} else if (t == threedimStickwTF) {
						x = threedimStickwVal;
						threedimStickwTF.setText(String.valueOf(x));
					} else if (t == threedimRadiusTF) {
						x = threedimRadiusVal;
						threedimRadiusTF.setText(String.valueOf(x));
					}	
					// Set before the message dialog so that an OK pressed during this focus change
					// still finds the flag raised.
					badvalue = true;
					JOptionPane.showMessageDialog(dialog, "Positive number expected.",
							  "Invalid value", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}


}
