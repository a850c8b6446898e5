/*
 * Builds the display-option toggle actions for one MolPanel, registers each with the Collaction
 * base through add, and keeps their selection in step with a packed integer options word.
 * Radio-style groups are collected in rbPropActions and single on/off toggles in flagPropActions.
 * setDispOpts decodes bit fields of the main word into selections for both arrays, and
 * setDispOptsExt decodes a second word for four more toggles. The menu builders place these same
 * action objects into hydrogen, stereo and misc menus. A static initializer pairs each
 * COLOR_SCHEMES key with a localized label from the resource bundle.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.action.AbsLabelVisibleAction;
import beldetia.marvin.common.swing.action.AtomMappingVisibleAction;
import beldetia.marvin.common.swing.action.AtomNumbersVisibleAction;
import beldetia.marvin.common.swing.action.AtomPropertiesVisibleAction;
import beldetia.marvin.common.swing.action.AtomSymbolsVisibleAction;
import beldetia.marvin.common.swing.action.BondLengthVisibleAction;
import beldetia.marvin.common.swing.action.ChiralitySupportActions;
import beldetia.marvin.common.swing.action.ColorSchemeActions;
import beldetia.marvin.common.swing.action.DispQualityActions;
import beldetia.marvin.common.swing.action.EzVisibleAction;
import beldetia.marvin.common.swing.action.GrinvVisibleAction;
import beldetia.marvin.common.swing.action.ImplicitHActions;
import beldetia.marvin.common.swing.action.LigandErrorVisibleAction;
import beldetia.marvin.common.swing.action.LonePairsAutoCalc;
import beldetia.marvin.common.swing.action.LonePairsVisibleAction;
import beldetia.marvin.common.swing.action.NavmodeActions;
import beldetia.marvin.common.swing.action.RLogicVisibleAction;
import beldetia.marvin.common.swing.action.RenderingActions;
import beldetia.marvin.common.swing.action.RgroupsVisibleAction;
import beldetia.marvin.common.swing.action.SetColoringEnabledAction;
import beldetia.marvin.common.swing.action.ValencePropertiesVisibleAction;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.Collaction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.MStringTokenizer;

import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JSeparator;

public class DispOptsActions extends Collaction implements DispOptConsts {
    /**
     * Maps each color scheme key to its display label; filled once in the static block and only
     * read afterwards through getColorSchemeName.
     */
    private static final Hashtable COLOR_SCHEME_NAMES;
    private static final ResourceBundle RESOURCES;

    /**
     * Groups decoded by index in setDispOpts; the order of this array must match the mask and
     * shift pairs in maskoff there.
     */
    private ToggleButtonActionGroup[] rbPropActions;
    private ToggleButtonActionGroup implicitHactions;
    private ToggleButtonActionGroup navmodeActions;
    private ToggleButtonActionGroup colorSchemeActions;
    private ToggleButtonActionGroup renderingActions;
    private ToggleButtonActionGroup dispQualityActions;
    private ToggleButtonActionGroup chiralitySupportActions;

    /**
     * Toggles decoded by index in setDispOpts; entry i is paired with flags[i].
     */
    private ToggleButtonAction[] flagPropActions;
    private ToggleButtonAction absLabelVisibleAction;
    private ToggleButtonAction setColoringEnabledAction;
    private ToggleButtonAction atomSymbolsVisibleAction;
    private ToggleButtonAction grinvVisibleAction;
    private ToggleButtonAction atomNumbersVisibleAction;
    private ToggleButtonAction atomPropertiesVisibleAction;
    private ToggleButtonAction atomMappingVisibleAction;
    private ToggleButtonAction lonePairsVisibleAction;
	private ToggleButtonAction lonePairsAutoCalcAction;
    private ToggleButtonAction valencePropertiesVisibleAction;
    private ToggleButtonAction ligandErrorVisibleAction;
    private ToggleButtonAction bondLengthVisibleAction;
    private ToggleButtonAction rgroupsVisibleAction;
    private ToggleButtonAction rlogicVisibleAcion;
    private ToggleButtonAction ezVisibleAction;


    static {
    	RESOURCES = BasicActions.getResourceBundle(DispOptsActions.class.getName());

		COLOR_SCHEME_NAMES = new Hashtable();
		// Labels are paired with keys by position, so the resource must list at least
		// COLOR_SCHEMES.length labels in the same order, or class initialization fails with an
		// ArrayIndexOutOfBoundsException.
		String[] cs = MStringTokenizer.getStringArrayRC("colorSchemeLabels", RESOURCES);
		for (int i = 0;  i < COLOR_SCHEMES.length;  i++)
			COLOR_SCHEME_NAMES.put(COLOR_SCHEMES[i], cs[i]);
    }
    

    /**
     * Every action is bound to the panel p; map and navnonelabel are passed only to the
     * navigation-mode group.
     */
    public DispOptsActions(MolPanel p, int[] map, String navnonelabel) {
	add(navmodeActions = 
	    new NavmodeActions(RESOURCES, p, navnonelabel, map));
	add(implicitHactions = 
		new ImplicitHActions(RESOURCES, p));
	add(colorSchemeActions =
	    new ColorSchemeActions(RESOURCES, p));
	add(renderingActions =
	    new RenderingActions(RESOURCES, p));
	add(dispQualityActions =
	    new DispQualityActions(RESOURCES, p));
	add(chiralitySupportActions =
	    new ChiralitySupportActions(RESOURCES, p));

	// Reordering this array shifts which mask and shift pair in setDispOpts applies to each group.
	rbPropActions =
	    new ToggleButtonActionGroup[] {
	    implicitHactions,
	    navmodeActions,
	    colorSchemeActions,
	    renderingActions,
	    dispQualityActions,
	    chiralitySupportActions,
	};

	add(setColoringEnabledAction =
	    new SetColoringEnabledAction(RESOURCES, p));
	add(atomSymbolsVisibleAction =
	    new AtomSymbolsVisibleAction(RESOURCES, p));
	add(grinvVisibleAction =
	    new GrinvVisibleAction(RESOURCES, p));
	add(atomNumbersVisibleAction =
	    new AtomNumbersVisibleAction(RESOURCES, p));
	add(atomPropertiesVisibleAction =
	    new AtomPropertiesVisibleAction(RESOURCES, p));
	add(atomMappingVisibleAction =
	    new AtomMappingVisibleAction(RESOURCES, p));
	add(lonePairsVisibleAction =
	    new LonePairsVisibleAction(RESOURCES, p));
	add(valencePropertiesVisibleAction =
	    new ValencePropertiesVisibleAction(RESOURCES, p));
	add(ligandErrorVisibleAction =
	    new LigandErrorVisibleAction(RESOURCES, p));
	add(bondLengthVisibleAction = 
	    new BondLengthVisibleAction(RESOURCES, p));
	add(rgroupsVisibleAction =
		new RgroupsVisibleAction(RESOURCES, p));
	add(ezVisibleAction =
		new EzVisibleAction(RESOURCES, p));
	add(absLabelVisibleAction =
	    new AbsLabelVisibleAction(RESOURCES, p));
	add(lonePairsAutoCalcAction =
		new LonePairsAutoCalc(RESOURCES, p));
	add(rlogicVisibleAcion =
		new RLogicVisibleAction(RESOURCES, p));

	// Entry i is driven by flags[i] in setDispOpts; add and reorder both arrays together. The
	// value, ligand, atom properties, R-logic and valence actions are not listed because
	// setDispOptsExt drives them.
	flagPropActions =
	    new ToggleButtonAction[] {
	    setColoringEnabledAction,
	    atomSymbolsVisibleAction,
	    grinvVisibleAction,
	    atomNumbersVisibleAction,
	    atomMappingVisibleAction,
	    lonePairsVisibleAction,
	    bondLengthVisibleAction,
	    rgroupsVisibleAction,
	    ezVisibleAction,
	    absLabelVisibleAction,
	    lonePairsAutoCalcAction,
	};
    }


	/**
	 * Besides the base bindings, the navigation-mode keys are registered for the whole focused
	 * window, so they fire even when c itself lacks focus.
	 */
	public void initAccelerators(JComponent c) {
		super.initAccelerators(c);
		navmodeActions.initInputMap(c,
			JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

    public void setDispOpts(int opts) {
	// mask and shift pairs, one pair per rbPropActions entry
	int[] maskoff =
		new int[] {
		3,		0,
		0,		3,
		192,		6,
		917504,		17,
		8388608,	23,
		49152,		14,
	};

		// For example opts = 0x80 gives the color scheme group v = (0x80 & 192) >> 6 = 2. The
		// navigation-mode pair has mask 0, so it is skipped here and set by value below.
		for (int i = 0;  i < rbPropActions.length;  i++) {
			int mask = maskoff[2 * i];
			int off = maskoff[2 * i + 1];
			int v = (opts & mask) >> off;
			if (mask != 0) // the chirality support group lists its options in reverse order
				rbPropActions[i].setSelectedIndex(rbPropActions[i] == chiralitySupportActions ? 2 - v : v);
		}
	try {
	    // Navigation mode is chosen by value, not index: bits 0x18 give index 3 and so
	    // MM_MODES[3]. If setValue rejects the value, the exception is swallowed and the previous
	    // selection stays.
	    navmodeActions.setValue(DispOptConsts.MM_MODES[(opts & 0x38) >> 3]);
	} catch (IllegalArgumentException ex) {
	}

	// one flag bit per flagPropActions entry
	int[] flags =
	    new int[] {
	    256,
	    1024,
	    512,
	    2048,
	    4096,
	    16777216,
	    8192,
	    67108864,
	    65536,
	    33554432,
	    134217728,
	};
	// Every toggle is set, so a bit missing from opts deselects it: opts = 0x500 selects only
	// coloring (256) and atom symbols (1024) and clears the other nine.
	for (int i = 0;  i < flags.length;  i++) {
	    boolean v = (opts & flags[i]) != 0;
	    flagPropActions[i].setSelected(v);
	}

    }

	/**
	 * Covers the toggles stored in a second, extended options word: 0x08 atom properties,
	 * 0x10 R-logic, 0x40 valence, 0x80 ligand error.
	 */
	public void setDispOptsExt(int f) {
		// All four toggles are written on each call, so f = 0 deselects all of them; the other
		// bits of f are ignored.
		boolean v;
		v = (f & 0x08) != 0;
		atomPropertiesVisibleAction.setSelected(v);
		v = (f & 0x10) != 0;
		rlogicVisibleAcion.setSelected(v);
		v = (f & 0x40) != 0;
		valencePropertiesVisibleAction.setSelected(v);
		v = (f & 0x80) != 0;
		ligandErrorVisibleAction.setSelected(v);
	}

	// ---------- static methods ----------
	public static String getColorSchemeName(String key) {
		// Hashtable.get gives null for an unknown key and throws NullPointerException for a null
		// key.
		return (String)COLOR_SCHEME_NAMES.get(key);
	}

    // ---------- bean methods ---------- 
    
    public ToggleButtonActionGroup getNavmodeActions() {
	return navmodeActions;
    }

    public ToggleButtonActionGroup getImplicitHActions() {
	return implicitHactions;
    }

    public ToggleButtonActionGroup getColorSchemeActions() {
	return colorSchemeActions;
    }

    public ToggleButtonActionGroup getRenderingActions() {
	return renderingActions;
    }

    public ToggleButtonActionGroup getDispQualityActions() {
	return dispQualityActions;
    }

    public ToggleButtonActionGroup getChiralitySupportActions() {
        return chiralitySupportActions;
    }

    public ToggleButtonAction getAbsLabelVisibleAction() {
	return absLabelVisibleAction;
    }

    public ToggleButtonAction getSetColoringEnabledAction() {
	return setColoringEnabledAction;
    }

    public ToggleButtonAction getAtomSymbolsVisibleAction() {
	return atomSymbolsVisibleAction;
    }

    public ToggleButtonAction getGrinvVisibleAction() {
	return grinvVisibleAction;
    }

    public ToggleButtonAction getAtomNumbersVisibleAction() {
	return atomNumbersVisibleAction;
    }

    public ToggleButtonAction getAtomPropertiesVisibleAction() {
	return atomPropertiesVisibleAction;
    }
    
    public ToggleButtonAction getAtomMappingVisibleAction() {
	return atomMappingVisibleAction;
    }

    public ToggleButtonAction getLonePairsVisibleAction() {
	return lonePairsVisibleAction;
    }


    public ToggleButtonAction getValencePropertiesVisibleAction() {
		return valencePropertiesVisibleAction;
	}

	public ToggleButtonAction getLigandErrorVisibleAction() {
		return ligandErrorVisibleAction;
	}

	public ToggleButtonAction getLonePairsAutoCalcAction() {
		return lonePairsAutoCalcAction;
	}


    // ---------- menus ---------- 

	public JMenu createHydrogenMenu(boolean inPopup) {
		// In a popup, f is 44 and createMenu gets false; otherwise f is 0 and createMenu gets
		// true. The same f reaches every addTo call in the menu.
		int f = inPopup ? 44 : 0;
		JMenu menu = SwingUtil.createMenu(RESOURCES, "hydrogens", !inPopup);
		// The component name is set separately from the resource key used to build the menu.
		menu.setName("hydrogens.view");
		implicitHactions.addTo(menu, 0, f);
		return menu;
	}

	public JMenu createStereoMenu(boolean inPopup) {
		int f = inPopup ? 44 : 0;
		JMenu menu = SwingUtil.createMenu(RESOURCES, "stereo", !inPopup);
		menu.setName("stereo.view");

		JMenu submenu = SwingUtil.createMenu(RESOURCES, "chirality", !inPopup);
		menu.add(submenu);
		submenu.setName("chirality.stereo.view");

		// The chirality group goes into its own submenu, while the E/Z and absolute label toggles
		// follow it directly in the stereo menu.
		chiralitySupportActions.addTo(submenu, 0, f);
		ezVisibleAction.addTo(menu, f);
		absLabelVisibleAction.addTo(menu, f);
		return menu;
	}

	public JMenu createMiscMenu(boolean inPopup) {
		int f = inPopup ? 44 : 0;
		JMenu menu = SwingUtil.createMenu(RESOURCES, "misc", !inPopup);
		menu.setName("misc.view");
		atomNumbersVisibleAction.addTo(menu, f);
		atomPropertiesVisibleAction.addTo(menu, f);
		atomMappingVisibleAction.addTo(menu, f);
		grinvVisibleAction.addTo(menu, f);
		bondLengthVisibleAction.addTo(menu, f);
		// Separators split the menu into three blocks: atom and bond labels, lone pairs, then
		// R-group and error displays.
		menu.add(new JSeparator());
		lonePairsVisibleAction.addTo(menu, f);
		menu.add(new JSeparator());
		rgroupsVisibleAction.addTo(menu, f);
		rlogicVisibleAcion.addTo(menu, f);
		valencePropertiesVisibleAction.addTo(menu, f);
		ligandErrorVisibleAction.addTo(menu, f);
		return menu;
	}

	/**
	 * Same as createMenu(false), the non-popup form.
	 */
	public JMenu createMenu() {
		return createMenu(false);
	}

	public JMenu createMenu(boolean inPopup) {
		// Builds the "pages" menu from resources only; no actions are added to it here.
		return SwingUtil.createMenu(RESOURCES, "pages", !inPopup);
	}
}
